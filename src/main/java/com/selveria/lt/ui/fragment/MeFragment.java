/*
 * Shows the signed-in user's profile summary and sends taps on its buttons to the matching
 * activities. Nickname, level, avatar and the check-in, route and draft counts all come from
 * AccountUtils. onCreate caches these values in fields. onCreateView inflates the layout, builds
 * the avatar image options and binds the views. onStart reads every value again and writes it into
 * the views, so edits made in other activities show each time the screen becomes visible. That
 * refresh needs onCreateView to have run first, because it uses the bound views and the options.
 */
package com.selveria.lt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.service.UserService;
import com.selveria.lt.ui.DraftActivity;
import com.selveria.lt.ui.EditProfileActivity;
import com.selveria.lt.ui.MyCheckinActivity;
import com.selveria.lt.ui.MyFavedRouteActivity;
import com.selveria.lt.ui.MyLikedCheckinActivity;
import com.selveria.lt.ui.MyRouteActivity;
import com.selveria.lt.ui.SettingActivity;
import com.selveria.lt.ui.UserVisitedPlaceActivity;
import com.selveria.lt.util.UserUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MeFragment extends Fragment implements View.OnClickListener {
	
	private static final String TAG = MeFragment.class.getSimpleName();

	/**
	 * The rank text from UserUtils.getRankText fills %s and the numeric level fills %d, so level 3
	 * renders as the rank text followed by "(3级)".
	 */
	private static final String FORMAT_LEVEL = "%s (%d级)";

	private String m_userName;

	private String m_userAvatar;

	private int m_userLevel;

	/**
	 * A shared loader instance. Its display options stay null until onCreateView builds them.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions m_optionsAvatar;
	
	private TextView m_txtName;
	private TextView m_txtLevel;
	private ImageView m_imageAvatar;
	private TextView m_txtCheckinCount;
	private TextView m_txtRouteCount;
	private TextView m_txtDraftCount;

	private int m_checkinCount;
	private int m_routeCount;
	private int m_draftCount;

	public MeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readUserProfile();
	}

	/**
	 * Fills only the cached fields and touches no views, since onCreate runs before onCreateView
	 * has bound them.
	 */
	private void readUserProfile() {
		Context context = getActivity();
        m_userName = AccountUtils.getUserNickname(context);
        m_userLevel = AccountUtils.getUserLevel(context);
        m_userAvatar = AccountUtils.getProfileAvatar(context);
        m_checkinCount = AccountUtils.getCheckinCount(context);
        m_routeCount = AccountUtils.getRouteCount(context);
        m_draftCount = AccountUtils.getDraftCount(context);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		refreshUserProfile();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_me, container, false);

		// The default user drawable stands in while loading, when the URI is empty and when
		// loading fails. Images are cached in memory and on disk. Resetting the view before
		// loading keeps an earlier avatar from showing while a new one loads. RGB_565 stores two
		// bytes per pixel instead of the four used by ARGB_8888.
		m_optionsAvatar = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.user)
		.showImageForEmptyUri(R.drawable.user)
		.showImageOnFail(R.drawable.user)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.resetViewBeforeLoading(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Each of these eight buttons is handled by onClick in this fragment. A button registered
		// here without a matching case there does nothing when tapped.
		v.findViewById(R.id.button_setting_profile).setOnClickListener(this);
		v.findViewById(R.id.button_checkin).setOnClickListener(this);
		v.findViewById(R.id.button_route).setOnClickListener(this);
		v.findViewById(R.id.button_draft).setOnClickListener(this);
		v.findViewById(R.id.button_place_visited).setOnClickListener(this);
		v.findViewById(R.id.button_checkin_like).setOnClickListener(this);
		v.findViewById(R.id.button_route_fav).setOnClickListener(this);
		v.findViewById(R.id.button_action_setting).setOnClickListener(this);

		m_txtName = (TextView)v.findViewById(R.id.txt_user_name);
		m_txtLevel = (TextView)v.findViewById(R.id.txt_user_level);
		m_imageAvatar = (ImageView)v.findViewById(R.id.image_user_avatar);
		m_txtCheckinCount = (TextView)v.findViewById(R.id.txt_checkin_count);
		m_txtRouteCount = (TextView)v.findViewById(R.id.txt_route_count);
		m_txtDraftCount = (TextView)v.findViewById(R.id.txt_draft_count);

		return v;
	}

	/**
	 * Reads every value first, then stores each one in its field and shows it in its view. Every
	 * view used here stays null until onCreateView has run.
	 */
	private void refreshUserProfile() {
		String userName = AccountUtils.getUserNickname(getActivity());
        String userAvatar = AccountUtils.getProfileAvatar(getActivity());
        int checkinCount = AccountUtils.getCheckinCount(getActivity());
        int level = AccountUtils.getUserLevel(getActivity());
        int routeCount = AccountUtils.getRouteCount(getActivity());
        int draftCount = AccountUtils.getDraftCount(getActivity());

        m_userName = userName;
        m_txtName.setText(m_userName);

        m_userLevel = level;
        m_txtLevel.setText(String.format(FORMAT_LEVEL, UserUtils.getRankText(m_userLevel), m_userLevel));

        m_userAvatar = userAvatar;
        // No listener is passed. Empty or failed avatar URIs fall back to the default drawable set
        // in the options.
        imageLoader.displayImage(m_userAvatar, m_imageAvatar, m_optionsAvatar, null);

        m_checkinCount = checkinCount;
        m_txtCheckinCount.setText(String.valueOf(m_checkinCount));

        m_routeCount = routeCount;
        m_txtRouteCount.setText(String.valueOf(m_routeCount));
        
        m_draftCount = draftCount;
        m_txtDraftCount.setText(String.valueOf(m_draftCount));
	}

	/**
	 * Asks UserService to download the user's activity for the given page. Nothing is sent while
	 * the fragment has no host activity, because getActivity then returns null.
	 */
	protected void doFetchUserAct(int page) {
		Context context = getActivity();
		if(context != null) {
			Intent intent = new Intent(getActivity(), UserService.class);
			intent.setAction("com.selveria.lt.action.ACTION_DOWN_MY_ACT");
			intent.putExtra("com.selveria.lt.extra.page", page);
			context.startService(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the tapped view's id. An id with no case falls through and has no effect.
		switch(v.getId()) {
		case R.id.button_checkin:
			startMyCheckinActivity();
			break;
		case R.id.button_route:
			startMyRouteActivity();
			break;
		case R.id.button_draft:
			startMyDraftActivity();
			break;
		case R.id.button_checkin_like:
			startActivity(new Intent(getActivity(), MyLikedCheckinActivity.class));
			break;
		case R.id.button_action_setting:
			startSettingActivity();
			break;
		case R.id.button_setting_profile:
			startActivity(new Intent(getActivity(), EditProfileActivity.class));
			break;

		case R.id.button_route_fav:
			startActivity(new Intent(getActivity(), MyFavedRouteActivity.class));
			break;
			
		// The user id, nickname and visited-place count are read from AccountUtils at tap time and
		// passed as extras. The braces limit the local intent to this case.
		case R.id.button_place_visited: {
			Intent intent = new Intent(getActivity(), UserVisitedPlaceActivity.class);
			intent.putExtra("com.selveria.lt.extra.uid", AccountUtils.getUserId(getActivity()));
			intent.putExtra("com.selveria.lt.extra.user_nickname", AccountUtils.getUserNickname(getActivity()));
			intent.putExtra("com.selveria.lt.extra.visited_place_count", AccountUtils.getPlaceVisitedCount(getActivity()));
			startActivity(intent);
		}
		break;

		}
	}

	private void startSettingActivity() {
		startActivity(new Intent(getActivity(), SettingActivity.class));
	}

	private void startMyDraftActivity() {
		startActivity(new Intent(getActivity(), DraftActivity.class));
	}

	private void startMyRouteActivity() {
		startActivity(new Intent(getActivity(), MyRouteActivity.class));
	}

	private void startMyCheckinActivity() {
		startActivity(new Intent(getActivity(), MyCheckinActivity.class));
	}

	/**
	 * Shows the text as a short toast on the host activity.
	 */
	private void showMessage(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}
}
