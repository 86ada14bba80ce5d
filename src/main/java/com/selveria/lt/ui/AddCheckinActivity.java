/*
 * Composes a check-in and hands it to CheckinService, either to post now or to save as a draft.
 * readCheckinData fills the m_ fields from the launching intent, and initView then draws the form
 * from those fields, so it must run second. Place, route and image choices are made in other
 * activities, and their results come back through onActivityResult, which overwrites the fields
 * and redraws the matching button. The time is set in a local dialog. On post or draft,
 * isInputValid reads the edit box into m_checkinText and checks it, then doAddCheckin copies every
 * field into a service intent and closes the screen.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.account.TQQToken;
import com.selveria.lt.account.TQQTokenKeeper;
import com.selveria.lt.account.WeiboToken;
import com.selveria.lt.account.WeiboTokenKeeper;
import com.selveria.lt.service.CheckinService;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.LocalImageEntry;
import com.selveria.lt.util.TimeUtils;
import com.selveria.lt.util.Utils;
import com.selveria.lt.widget.DateTimePicker;
import com.selveria.lt.widget.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Serves as the single click listener for all the fixed buttons. onClick dispatches by view id,
 * while dynamically created thumbnails and the add-image button get their own anonymous listeners.
 */
public class AddCheckinActivity extends FragmentActivity implements
		View.OnClickListener {

	private static final String TAG = "AddCheckinActivity";
	/**
	 * Limit shared by the live counter, which counts the raw edit-box length, and isInputValid,
	 * which counts the trimmed text. Text with trailing spaces can therefore show a negative
	 * counter and still pass validation.
	 */
	private static final int MAX_TEXT_LENGTH = 500;

	// data
	private long m_checkinId;
	/**
	 * Holds the intent's initial text until isInputValid copies the trimmed edit-box contents into
	 * it. doAddCheckin sends the value set there.
	 */
	private String m_checkinText;
	/**
	 * Coordinates are 0.0f whenever no place is set: intent default, result default, or after
	 * clearPlace.
	 */
	private float m_checkinLat;
	private float m_checkinLon;
	/**
	 * Defaults to the current moment when the intent carries no time, and is reset to now by
	 * clearTime.
	 */
	private Date m_checkinTime;
	private int m_checkinType;
	private int m_checkinSubtype;
	/**
	 * The share flags become true only after toggleShareWeibo or toggleShareTQQ finds a valid
	 * session token.
	 */
	private boolean m_shareWeibo = false;
	private boolean m_shareTQQ = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Must stay a mutable list, because the thumbnail delete action removes entries by index.
	 * onActivityResult replaces it with the picker's list, or with an empty list if none is
	 * returned.
	 */
	private ArrayList<LocalImageEntry> m_selectedImage = new ArrayList<LocalImageEntry>();

	/**
	 * 0 means no route, both for the intent default and for refreshSelectedRoute, which then shows
	 * the hint text.
	 */
	private int m_routeId = 0;
	private String m_routeTitle;
	/**
	 * Id 0 with an empty name means no place. Id 0 with a name is a custom place, which
	 * selectPlace opens for editing instead of searching.
	 */
	private int m_placeId = 0;
	private String m_placeName;
	private int m_isPlaceVisited = 0;

	// ui
	private ImageButton m_buttonPost;
	private Button m_buttonShareWeibo;
	private Button m_buttonShareTQQ;
	private Button m_buttonSelectPlace;
	private ImageButton m_buttonClearPlace;
	private Button m_buttonSelectRoute;
	private ImageButton m_buttonClearRoute;
	private Button m_buttonSelectTime;
	private ImageButton m_buttonClearTime;
	// add image grid
	private FlowLayout m_flowLayout;
	private TextView m_txtCounter;
	private EditText m_editText;
	private int m_imagesize;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Order matters: initView reads the fields filled here to set button texts, the time, the
		// images and the text.
		readCheckinData();
		initView();

	}

	private void readCheckinData() {
		Intent intent = getIntent();
		// When the intent carries no route id, the route falls back to the account's current
		// route. The title falls back separately, only when its own extra is empty.
		m_routeId = intent.getIntExtra("com.selveria.lt.extra.rid", 0);
		if (m_routeId == 0) {
			m_routeId = AccountUtils.getCurrentRouteId(this);
		}
		m_routeTitle = intent.getStringExtra("com.selveria.lt.extra.route_title");
		if (TextUtils.isEmpty(m_routeTitle)) {
			m_routeTitle = AccountUtils.getCurrentRouteTitle(this);
		}

		// -1L marks the absence of an existing check-in id, and it is passed through to the
		// service unchanged.
		m_checkinId = intent.getLongExtra("com.selveria.lt.extra.cid", -1L);
		m_placeId = intent.getIntExtra("com.selveria.lt.extra.pid", 0);
		m_placeName = intent.getStringExtra("com.selveria.lt.extra.place_name");
		m_isPlaceVisited = intent.getIntExtra("com.selveria.lt.extra.is_visited", 0);
		m_checkinType = intent.getIntExtra("com.selveria.lt.extra.checkin_type",
				2);
		m_checkinSubtype = intent.getIntExtra("com.selveria.lt.extra.checkin_subtype", 0);
		m_checkinLat = intent.getFloatExtra("com.selveria.lt.extra.lat", 0.0f);
		m_checkinLon = intent.getFloatExtra("com.selveria.lt.extra.lng", 0.0f);
		// An explicit time string is parsed by Utils.DateTimeUtils.buildDate; otherwise the
		// check-in is stamped with the time the screen opened.
		m_checkinTime = intent.hasExtra("com.selveria.lt.extra.checkin_time") ? Utils.DateTimeUtils
				.buildDate(intent.getStringExtra("com.selveria.lt.extra.checkin_time"))
				: new Date();
		m_checkinText = intent.getStringExtra("com.selveria.lt.extra.checkin_text");
		String checkinPhoto = intent
				.getStringExtra("com.selveria.lt.extra.checkin_image");
		// The extra holds a JSON array of image entries. It is copied into a new ArrayList because
		// Arrays.asList returns a fixed-size list, and that would make the later remove(index)
		// fail.
		if (!TextUtils.isEmpty(checkinPhoto)) {
			m_selectedImage = new ArrayList<LocalImageEntry>(
					Arrays.asList(LocalImageEntry.fromJson(checkinPhoto)));
		}
	}

	private void initView() {
		setContentView(R.layout.activity_add_checkin);

		m_flowLayout = (FlowLayout) findViewById(R.id.flowlayout);
		// Thumbnails use RGB_565 and EXACTLY scaling, and are cached in memory and on disc.
		// Missing or failing images show the photo_error drawable. resetViewBeforeLoading clears a
		// view before its new image loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.photo_error)
				.showImageOnFail(R.drawable.photo_error).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();
		refreshImageGrid();

		findViewById(R.id.button_goback).setOnClickListener(this);

		m_buttonSelectPlace = (Button) findViewById(R.id.button_select_place);
		m_buttonClearPlace = (ImageButton) findViewById(R.id.button_clear_place);
		m_buttonSelectRoute = (Button) findViewById(R.id.button_select_route);
		m_buttonClearRoute = (ImageButton) findViewById(R.id.button_clear_route);
		m_buttonSelectTime = (Button) findViewById(R.id.button_select_time);
		m_buttonClearTime = (ImageButton) findViewById(R.id.button_clear_time);

		m_txtCounter = (TextView) findViewById(R.id.txt_count_text);
		m_editText = (EditText) findViewById(R.id.edit_checkin_text);

		m_buttonPost = (ImageButton) findViewById(R.id.button_ok);
		m_buttonShareWeibo = (Button) findViewById(R.id.button_share_weibo);
		m_buttonShareTQQ = (Button) findViewById(R.id.button_share_tqq);

		m_buttonSelectPlace.setOnClickListener(this);
		m_buttonClearPlace.setOnClickListener(this);
		m_buttonSelectRoute.setOnClickListener(this);
		m_buttonClearRoute.setOnClickListener(this);
		// The time button starts with the initial check-in time, in the secondary colour default
		// set by the layout. Only a time chosen in the dialog switches it to the primary colour.
		m_buttonSelectTime.setText(TimeUtils.getFullTime(m_checkinTime));
		m_buttonSelectTime.setOnClickListener(this);
		m_buttonClearTime.setOnClickListener(this);
		m_buttonPost.setOnClickListener(this);
		m_buttonShareWeibo.setOnClickListener(this);
		m_buttonShareTQQ.setOnClickListener(this);
		// A short tap on the post button posts at once through onClick. A long press opens the
		// post-or-draft choice, and returning true stops the tap from firing too.
		m_buttonPost.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showAddOption();
				return true;
			}
		});

		m_editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The counter stays hidden while 50 or more characters remain. For example, at 460
				// characters it shows 40 in black, and at 520 it shows -20 in red.
				int restTextLength = MAX_TEXT_LENGTH - m_editText.length();
				if (restTextLength < 0) {
					m_txtCounter.setText(String.valueOf(restTextLength));
					m_txtCounter.setTextColor(Color.RED);
					m_txtCounter.setVisibility(View.VISIBLE);
				} else if (restTextLength < 50) {
					m_txtCounter.setText(String.valueOf(restTextLength));
					m_txtCounter.setVisibility(View.VISIBLE);
					m_txtCounter.setTextColor(Color.BLACK);
				} else {
					m_txtCounter.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Draws every part of the form from the state read by readCheckinData.
		refreshSelectedPlace();
		refreshSelectedRoute();
		refreshImageGrid();
		refreshText();
	}

	private void refreshText() {
		// An empty initial text leaves the edit box untouched, so its hint stays visible.
		if (!TextUtils.isEmpty(m_checkinText)) {
			m_editText.setText(m_checkinText);
		}
	}

	/**
	 * Lets the user choose between posting now and saving a draft.
	 */
	private void showAddOption() {
		// Item index 0 maps to postCheckin and index 1 to saveDraft in the listener below.
		// Reordering the array changes which action runs.
		final CharSequence[] items = { "立即发布", "保存草稿" };
		AlertDialog checkinOptionDialog = new AlertDialog.Builder(this)
				.setTitle("发布选项")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							postCheckin();
						} else if (item == 1) {
							saveDraft();
						}
					}
				}).create();
		checkinOptionDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, so backing out of a picker keeps the current
		// state. The connect-account request codes have no case here, so returning from those
		// screens leaves the share flags unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Constants.CODE.CODE_SELECT_PLACE:
				// Every place field is overwritten, using the same defaults as readCheckinData
				// when an extra is missing. This means a partial result clears the old coordinates
				// and type.
				m_placeId = data.getIntExtra("com.selveria.lt.extra.pid", 0);
				m_placeName = data.getStringExtra("com.selveria.lt.extra.place_name");
				m_isPlaceVisited = data.getIntExtra("com.selveria.lt.extra.is_visited", 0);
				m_checkinType = data.getIntExtra("com.selveria.lt.extra.checkin_type",
						2);
				m_checkinSubtype = data
						.getIntExtra("com.selveria.lt.extra.checkin_subtype", 0);
				m_checkinLat = data.getFloatExtra("com.selveria.lt.extra.lat", 0.0f);
				m_checkinLon = data.getFloatExtra("com.selveria.lt.extra.lng", 0.0f);
				refreshSelectedPlace();
				break;
			case Constants.CODE.CODE_SELECT_IMAGE:
				// The picker's list replaces the current selection outright; it is seeded from
				// this list in addImage. A result without a list leaves no image selected.
				m_selectedImage = data
						.getParcelableArrayListExtra("selected");
				if (m_selectedImage == null) {
					m_selectedImage = new ArrayList<LocalImageEntry>();
				}
				refreshImageGrid();
				break;
			case Constants.CODE.CODE_SELECT_ROUTE:
				m_routeId = data.getIntExtra("com.selveria.lt.extra.rid", 0);
				m_routeTitle = data.getStringExtra("com.selveria.lt.extra.route_title");
				refreshSelectedRoute();
				break;
			}
		}
	}

	private void refreshSelectedPlace() {
		// The hint is shown only when both the id and the name are empty. A named custom place
		// with id 0 still shows its name and the clear button.
		if (m_placeId == 0 && TextUtils.isEmpty(m_placeName)) {
			m_buttonSelectPlace.setText(R.string.form_hint_insert_place);
			m_buttonSelectPlace.setTextColor(getResources().getColor(
					R.color.textColorSecondary));
			m_buttonClearPlace.setVisibility(View.GONE);
		} else {
			m_buttonSelectPlace.setText(m_placeName);
			m_buttonSelectPlace.setTextColor(getResources().getColor(
					R.color.textColorPrimary));
			m_buttonClearPlace.setVisibility(View.VISIBLE);
		}
	}

	private void refreshSelectedRoute() {
		if (m_routeId == 0) {
			m_buttonSelectRoute.setText(R.string.form_hint_included_in_route);
			m_buttonSelectRoute.setTextColor(getResources().getColor(
					R.color.textColorSecondary));
			m_buttonClearRoute.setVisibility(View.GONE);
		} else {
			m_buttonSelectRoute.setText(m_routeTitle);
			m_buttonSelectRoute.setTextColor(getResources().getColor(
					R.color.textColorPrimary));
			m_buttonClearRoute.setVisibility(View.VISIBLE);
		}
	}

	private void refreshImageGrid() {
		// Rebuilds the whole grid on every call. It first removes all views, then adds one 180 by
		// 180 pixel thumbnail per entry in list order, then appends the add button.
		m_flowLayout.removeAllViews();
		// With no image selected only the add button is shown.
		if (m_selectedImage != null && m_selectedImage.size() > 0) {

			for (LocalImageEntry imageEntry : m_selectedImage) {
				ImageView image = new ImageView(this);
				image.setLayoutParams(new ViewGroup.LayoutParams(180, 180));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				m_flowLayout.addView(image);
				imageLoader
						.displayImage(
								"file://"
										+ (TextUtils
												.isEmpty(imageEntry.CachedPath) ? imageEntry.Path
												: imageEntry.CachedPath), image,
								options, null);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The index is looked up when the thumbnail is clicked. It matches the
						// list position because thumbnails are added in list order and the add
						// button always comes last.
						final int index = ((ViewGroup) view.getParent())
								.indexOfChild(view);
						final CharSequence[] items = { "删除" };
						AlertDialog dialog = new AlertDialog.Builder(
								AddCheckinActivity.this)
								.setItems(items,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int item) {
												if (item == 0) {
													m_selectedImage
															.remove(index);
													m_flowLayout
															.removeViewAt(index);
													// The grid is rebuilt after removal, so each
													// remaining thumbnail's position again matches its
													// list index.
													refreshImageGrid();
												}
											}
										}).create();
						dialog.show();
					}
				});
			}

			// Caps the selection at nine images: with 8 selected the add button is still appended,
			// and with 9 it is not.
			if (m_selectedImage.size() < 9) {
				appendAddImageButton();
			}
		} else {
			appendAddImageButton();
		}

	}

	/**
	 * Clicking the add button opens the image picker through addImage, and the result comes back
	 * under CODE_SELECT_IMAGE.
	 */
	private void appendAddImageButton() {
		ImageButton addImageButton = new ImageButton(this);
		ViewGroup.LayoutParams imageButtonLayoutParams = new ViewGroup.LayoutParams(m_imagesize,
				m_imagesize);
		addImageButton.setLayoutParams(imageButtonLayoutParams);
		addImageButton
				.setBackgroundResource(R.drawable.button_add_image_background);
		addImageButton.setImageResource(R.drawable.button_camera);
		addImageButton.setScaleType(ImageView.ScaleType.CENTER);
		addImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addImage();
			}
		});
		m_flowLayout.addView(addImageButton);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_share_weibo:
			toggleShareWeibo();
			break;
		case R.id.button_share_tqq:
			toggleShareTQQ();
			break;
		case R.id.button_ok:
			postCheckin();
			break;
		case R.id.button_select_place:
			selectPlace();
			break;
		case R.id.button_clear_place:
			clearPlace();
			break;
		case R.id.button_select_route:
			selectRoute();
			break;
		case R.id.button_clear_route:
			clearRoute();
			break;
		case R.id.button_select_time:
			selectTime();
			break;
		case R.id.button_clear_time:
			clearTime();
			break;

		}
	}

	/**
	 * Turning sharing on requires a valid session from WeiboTokenKeeper; otherwise a dialog offers
	 * ConnectWeiboActivity and the flag stays false. Turning it off needs no check and restores
	 * the default look.
	 */
	private void toggleShareWeibo() {
		if (!m_shareWeibo) {
			WeiboToken token = WeiboTokenKeeper.readToken(this);
			if (token.isSessionValid()) {
				m_shareWeibo = true;
				m_buttonShareWeibo.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.button_share_weibo_selected, 0, 0, 0);
				m_buttonShareWeibo
						.setBackgroundResource(R.drawable.social_weibo_background);
				m_buttonShareWeibo.setTextColor(getResources().getColor(
						R.color.white));
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("分享到新浪微博")
						.setMessage("新浪微博连接已过期")
						.setPositiveButton("去连接",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										startActivityForResult(
												new Intent(
														AddCheckinActivity.this,
														ConnectWeiboActivity.class),
												Constants.CODE.CODE_CONNECT_WEIBO);
										dialog.cancel();
									}
								})
						.setNegativeButton("下次吧",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			m_shareWeibo = false;
			m_buttonShareWeibo.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.button_share_weibo_default, 0, 0, 0);
			m_buttonShareWeibo.setBackgroundResource(R.drawable.clear);
			m_buttonShareWeibo.setTextColor(getResources().getColor(
					R.color.textColorSecondary));
		}
	}

	/**
	 * Follows the same rules as toggleShareWeibo, with an extra distinction in the dialog message
	 * between never connected and expired.
	 */
	private void toggleShareTQQ() {
		if (!m_shareTQQ) {
			TQQToken token = TQQTokenKeeper.readToken(this);
			if (token.isSessionValid()) {
				m_shareTQQ = true;
				m_buttonShareTQQ.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.button_share_tqq_selected, 0, 0, 0);
				m_buttonShareTQQ
						.setBackgroundResource(R.drawable.social_tqq_background);
				m_buttonShareTQQ.setTextColor(getResources().getColor(
						R.color.white));
			} else {
				String message = "";
				// The first message is used when isNotConnected is true, and the expiry message
				// covers every other invalid-session case.
				if (token.isNotConnected())
					message = "你还没有连接腾讯微博";
				else
					message = "你的腾讯微博连接已过期";
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("分享到腾讯微博").setMessage(message)
						.setPositiveButton("去连接",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										startActivityForResult(
												new Intent(
														AddCheckinActivity.this,
														ConnectTQQActivity.class),
												Constants.CODE.CODE_CONNECT_TQQ);
										dialog.cancel();
									}
								})
						.setNegativeButton("下次吧",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});

				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			m_shareTQQ = false;
			m_buttonShareTQQ.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.button_share_tqq_default, 0, 0, 0);
			m_buttonShareTQQ.setBackgroundResource(R.drawable.clear);
			m_buttonShareTQQ.setTextColor(getResources().getColor(
					R.color.textColorSecondary));
		}
	}

	private void postCheckin() {
		doAddCheckin(true);
	}

	private void saveDraft() {
		doAddCheckin(false);
	}

	/**
	 * Validation runs first, and a failure only shows a toast and keeps the screen open. On
	 * success every field, including the share flags and the image list, is sent to
	 * CheckinService, and the action string alone decides post versus draft. The screen finishes
	 * right after startService in both cases.
	 */
	private void doAddCheckin(boolean postNow) {
		if (!isInputValid()) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("com.selveria.lt.extra.cid", m_checkinId)
				.putExtra("com.selveria.lt.extra.lat", m_checkinLat)
				.putExtra("com.selveria.lt.extra.lng", m_checkinLon)
				.putExtra("com.selveria.lt.extra.pid", m_placeId)
				.putExtra("com.selveria.lt.extra.place_name", m_placeName)
				.putExtra("com.selveria.lt.extra.rid", m_routeId)
				.putExtra("com.selveria.lt.extra.route_title", m_routeTitle)
				.putExtra("com.selveria.lt.extra.checkin_text", m_checkinText)
				.putExtra(
						"com.selveria.lt.extra.checkin_time",
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(m_checkinTime))
				.putExtra("com.selveria.lt.extra.checkin_type", m_checkinType)
				.putExtra("com.selveria.lt.extra.checkin_subtype", m_checkinSubtype)
				.putExtra("com.selveria.lt.extra.upload_photo", m_selectedImage)
				.putExtra("com.selveria.lt.extra.share_weibo", m_shareWeibo)
				.putExtra("com.selveria.lt.extra.share_tqq", m_shareTQQ)
				.putExtra("com.selveria.lt.extra.is_visited", m_isPlaceVisited)
				.setAction(
						postNow ? "com.selveria.lt.action.ACTION_UP_CHECKIN"
								: "com.selveria.lt.action.ACTION_DRAFT_CHECKIN").setClass(this,
						CheckinService.class);
		startService(intent);
		finish();
	}

	/**
	 * This has side effects: it hides the soft keyboard and stores the trimmed text in
	 * m_checkinText. The checks run in order: over-length, then nothing to post, then more than
	 * nine images. For example, 503 trimmed characters report 3 too many.
	 */
	private boolean isInputValid() {
		boolean r = false;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
		m_checkinText = m_editText.getText().toString().trim();
		int length = m_checkinText.length();
		if (length > MAX_TEXT_LENGTH) {
			showMessage("写的也太多了吧，已经超过"
					+ String.valueOf(length - MAX_TEXT_LENGTH) + "字了。");
		} else if (length == 0 && m_selectedImage.size() == 0) {
			showMessage("写些文字，或是上传几幅照片吧。");
		} else if (m_selectedImage.size() > 9) {
			showMessage("最多只能上传9张图片");
		} else {
			// A post made of images only gets a fixed default caption, so the service never
			// receives empty text.
			if (length == 0 && m_selectedImage.size() > 0) {
				m_checkinText = "分享照片";
			}
			r = true;
		}
		return r;
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void clearTime() {
		// Resets to the current moment, not to the time the intent supplied, and shows it in the
		// secondary colour with the clear button hidden.
		m_checkinTime = new Date();
		m_buttonSelectTime.setText(TimeUtils.getFullTime(m_checkinTime));
		m_buttonSelectTime.setTextColor(getResources().getColor(
				R.color.textColorSecondary));
		m_buttonClearTime.setVisibility(View.GONE);
	}

	private void selectTime() {
		changeCheckinTime(m_checkinTime);
	}

	private void clearRoute() {
		m_routeId = 0;
		m_routeTitle = "";
		// Also clears the account's stored current route, which readCheckinData uses as its
		// fallback when the intent has no route.
		AccountUtils.clearCurrentRoute(this);
		refreshSelectedRoute();
	}

	private void selectRoute() {
		// The route list is opened with a mode extra, and its choice returns under
		// CODE_SELECT_ROUTE to the route branch of onActivityResult.
		startActivityForResult(
				new Intent(AddCheckinActivity.this, MyRouteActivity.class)
						.putExtra("mode", 2), Constants.CODE.CODE_SELECT_ROUTE);
	}

	private void clearPlace() {
		// Sets the same defaults readCheckinData uses for missing extras, so a cleared place
		// matches a check-in that never had one.
		m_placeId = 0;
		m_placeName = "";
		m_checkinType = 2;
		m_checkinSubtype = 0;
		m_checkinLat = 0.0f;
		m_checkinLon = 0.0f;
		refreshSelectedPlace();
	}

	private void selectPlace() {
		// A place with an id, or no place at all, opens the place search. Only a named place
		// without an id goes to the editor.
		if (m_placeId != 0 || TextUtils.isEmpty(m_placeName)) {
			startActivityForResult(new Intent(AddCheckinActivity.this,
					SelectPlaceActivity.class),
					Constants.CODE.CODE_SELECT_PLACE);
		} else {
			// a named place without an id is edited as a custom POI
			Intent i = new Intent(AddCheckinActivity.this,
					AddPOIActivity.class);
			i.putExtra("com.selveria.lt.extra.place_name", m_placeName);
			i.putExtra("com.selveria.lt.extra.lat", m_checkinLat);
			i.putExtra("com.selveria.lt.extra.lng", m_checkinLon);
			// Both branches use request code CODE_SELECT_PLACE so their result is handled by the
			// same place branch.
			i.putExtra("com.selveria.lt.extra.mode", Constants.MODE_MODIFY_PLACE);
			startActivityForResult(i, Constants.CODE.CODE_SELECT_PLACE);

		}
	}

	private void addImage() {
		Intent i = new Intent(AddCheckinActivity.this, BucketListActivity.class);
		// Passes the current selection so the picker can show it. Its returned list then replaces
		// m_selectedImage as a whole.
		if (m_selectedImage != null && m_selectedImage.size() > 0) {
			i.putExtra("selected", m_selectedImage);
		}
		startActivityForResult(i, Constants.CODE.CODE_SELECT_IMAGE);
	}

	/**
	 * Shows a custom date-time dialog seeded from m_checkinTime. Set copies the picker's date,
	 * shows it in the primary colour and reveals the clear button. Cancel leaves the time
	 * untouched.
	 */
	private void changeCheckinTime(Date defaultDate) {
		final Dialog dateTimeDialog = new Dialog(this);
		RelativeLayout dateTimeDialogView = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.widget_datetime_dialog, null);
		final DateTimePicker dateTimePicker = (DateTimePicker) dateTimeDialogView
				.findViewById(R.id.DateTimePicker);
		dateTimePicker.initDate(m_checkinTime);
		String timeS = Settings.System.getString(
				getContentResolver(),
				Settings.System.TIME_12_24);
		// A null setting or "12" selects the 12-hour view, and any other value selects 24-hour.
		boolean is24H = !(timeS == null || timeS.equals("12"));
		Button set = (Button) dateTimeDialogView.findViewById(R.id.SetDateTime);

		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateTimePicker.clearFocus();
				m_checkinTime = dateTimePicker.getDate();
				m_buttonSelectTime
						.setText(TimeUtils.getFullTime(m_checkinTime));
				m_buttonSelectTime.setTextColor(getResources().getColor(
						R.color.textColorPrimary));
				m_buttonClearTime.setVisibility(View.VISIBLE);
				dateTimeDialog.dismiss();
			}
		});

		Button cancel = (Button) dateTimeDialogView
				.findViewById(R.id.CancelDialog);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dateTimeDialog.cancel();
			}
		});

		dateTimePicker.setIs24HourView(is24H);
		// The no-title feature is requested before setContentView, because Android rejects window
		// feature requests after content is added.
		dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dateTimeDialog.setContentView(dateTimeDialogView);
		dateTimeDialog.show();
	}
}
