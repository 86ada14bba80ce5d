/*
 * Three flows share this screen's state. On start, the form is filled from the profile that
 * AccountUtils stores, and a local receiver is registered for the upload result. Tapping the
 * avatar offers camera or gallery, and either choice leads to cropAvatar. The cropped bitmap comes
 * back to setAvatar, which saves it as a PNG file and records its path in m_AvatarFilePath. The
 * photo Uri and that path pass between these steps through fields, and onSaveInstanceState keeps
 * both. Save checks the nickname and gender, locks the form and starts UserService; the receiver
 * then unlocks the form, and either closes the screen or shows the error.
 */
package com.selveria.lt.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selveria.lt.R;
import com.selveria.lt.account.AccountUtils;
import com.selveria.lt.service.UserService;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.CropOption;
import com.selveria.lt.util.CropOptionAdapter;
import com.selveria.lt.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Edits the signed-in user's nickname, gender, memo and avatar, and asks UserService to upload
 * them; the result comes back as an UP_PROFILE_DONE or UP_PROFILE_ERROR broadcast.
 */
public class EditProfileActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Holds 1 for male and 2 for female, as selectGender sets it; a value below 1 means no choice
	 * yet, and saveProfile refuses to send it.
	 */
	private int m_gender;
	private View m_loading;
	private EditText m_editNickname;
	private EditText m_editMemo;
	private Button m_buttonGender;
	private Button m_buttonSave;
	private ImageView m_imageAvatar;
	/**
	 * The picture to crop: the camera's output file named in startCapture, or the Uri a gallery
	 * pick returns; cropAvatar reads it.
	 */
	private Uri m_PhotoCaptureUri;
	/** Set only once a new avatar has been cropped; the upload sends no avatar otherwise. */
	private String m_AvatarFilePath;
	/**
	 * Built on the first avatar tap and reused for every later tap.
	 */
	private AlertDialog m_TwoChoicePhotoDialog;

	private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		// Must run before setupView, which decides between the cropped file and the stored avatar
		// URL by m_AvatarFilePath.
		restore(savedInstanceState);
		setupView();
		// Registered here and removed in onDestroy, so a result that arrives while the screen is
		// in the background is still handled.
		setupBroadcast();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera or crop app may run while this activity is destroyed.
		outState.putParcelable("com.selveria.lt.extra.origin_photo_uri", m_PhotoCaptureUri);
		outState.putString("com.selveria.lt.extra.photo_file_path", m_AvatarFilePath);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, gallery or crop step changes nothing, and the current avatar stays.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		// The camera wrote the photo into the file that m_PhotoCaptureUri already names, so the
		// result intent is not read.
		case Constants.CODE.CODE_PICK_FROM_CAMERA:
			cropAvatar();
			break;
		case Constants.CODE.CODE_PICK_FROM_GALLERY:
			// A gallery pick without a data Uri is dropped; otherwise its Uri replaces
			// m_PhotoCaptureUri as the source to crop.
			if (data == null || data.getData() == null)
				return;
			m_PhotoCaptureUri = data.getData();
			cropAvatar();
			break;
		case Constants.CODE.CODE_CROP_FROM_CAMERA:
			// cropAvatar asked for return-data, so the cropped image arrives as a Bitmap in the
			// extras under "data".
			Bundle extras = data.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				setAvatar(photo);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setupView() {
		findViewById(R.id.button_goback).setOnClickListener(this);
		m_buttonSave = (Button) findViewById(R.id.button_save);
		m_buttonSave.setOnClickListener(this);
		m_imageAvatar = (ImageView) findViewById(R.id.image_user_avatar);
		m_imageAvatar.setOnClickListener(this);
		m_editNickname = (EditText) findViewById(R.id.edit_nickname);
		m_editMemo = (EditText) findViewById(R.id.edit_memo);
		m_buttonGender = (Button) findViewById(R.id.button_edit_gender);
		m_buttonGender.setOnClickListener(this);
		m_loading = findViewById(R.id.loading);

		// The fields start from the locally saved profile, not from the server.
		m_editNickname.setText(AccountUtils.getUserNickname(this));
		m_editMemo.setText(AccountUtils.getUserMemo(this));
		m_gender = AccountUtils.getUserGender(this);
		changeGenderText();

		// After a recreation that followed a crop not yet uploaded, the local file is shown
		// instead of the old avatar URL.
		if (TextUtils.isEmpty(m_AvatarFilePath)) {
			// The user drawable stands in while loading, for an empty avatar URL and on a failed
			// load.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.user)
					.showImageForEmptyUri(R.drawable.user)
					.showImageOnFail(R.drawable.user)
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.build();
			ImageLoader.getInstance().displayImage(AccountUtils.getUserAvatar(this), m_imageAvatar, options);
		} else {
			m_imageAvatar.setImageURI(Uri.fromFile(new File(m_AvatarFilePath)));
		}
	}

	private void setupBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selveria.lt.action.ACTION_UP_PROFILE_DONE");
		filter.addAction("com.selveria.lt.action.ACTION_UP_PROFILE_ERROR");
		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Either result ends the wait, so the form is unlocked before the screen closes or
				// the alert is shown.
				setProcessingFeedback(false);
				if (intent.getAction().equals("com.selveria.lt.action.ACTION_UP_PROFILE_DONE")) {
					// MeFragment re-reads the saved profile in onStart.
					finish();
				} else {
					// An ERROR broadcast carries its text in the message extra.
					showAlertDialog(intent.getStringExtra("com.selveria.lt.extra.message"));
				}
			}
		};
		m_LocalBroadcastManager.registerReceiver(m_Receiver, filter);
	}

	private void changeGenderText() {
		if (m_gender == 1)
			m_buttonGender.setText("性别: 男");
		else if (m_gender == 2)
			m_buttonGender.setText("性别: 女");
		else
			m_buttonGender.setText("性别: 请选择");
	}

	protected void saveProfile() {
		String nickname = m_editNickname.getText().toString().trim();
		if (!Utils.ValidationUtils.isUserNameValid(nickname)) {
			showAlertDialog("昵称须在2-20个字之间");
			return;
		}
		// m_gender comes from the saved profile, so a user who never set a gender must pick one
		// here before saving.
		if (m_gender < 1) {
			showAlertDialog("请选择你的性别");
			return;
		}

		// The form stays locked until the DONE or ERROR broadcast, so a second save cannot start
		// while one is pending.
		setProcessingFeedback(true);

		Intent intent = new Intent(this, UserService.class);
		intent.setAction("com.selveria.lt.action.ACTION_UP_PROFILE");
		intent.putExtra("com.selveria.lt.extra.name", nickname);
		intent.putExtra("com.selveria.lt.extra.user_gender", m_gender);
		intent.putExtra("com.selveria.lt.extra.user_memo", m_editMemo.getText().toString().trim());
		// The avatar extra is the path of the PNG that setAvatar wrote into the local cache
		// directory.
		if (!TextUtils.isEmpty(m_AvatarFilePath)) {
			intent.putExtra("com.selveria.lt.extra.avatar", m_AvatarFilePath);
		}
		startService(intent);
	}

	private void setProcessingFeedback(boolean isProcessing) {
		// Locks every control that can change the request, including the avatar tap, and shows the
		// loading view while locked.
		m_loading.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
		m_editNickname.setEnabled(!isProcessing);
		m_editMemo.setEnabled(!isProcessing);
		m_buttonGender.setEnabled(!isProcessing);
		m_buttonSave.setEnabled(!isProcessing);
		m_imageAvatar.setEnabled(!isProcessing);
	}

	private void showAlertDialog(String message) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create()
				.show();
	}

	/**
	 * On a first start the bundle is null, and both fields stay null.
	 */
	private void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			m_PhotoCaptureUri = savedInstanceState.getParcelable("com.selveria.lt.extra.origin_photo_uri");
			m_AvatarFilePath = savedInstanceState.getString("com.selveria.lt.extra.photo_file_path");
		}
	}

	/**
	 * Item 0 opens the camera and item 1 the gallery, in the order of items.
	 */
	protected void setupTwoChoicePhotoDialog() {
		final CharSequence[] items = { "手机拍照", "手机相册" };
		m_TwoChoicePhotoDialog = new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0)
							startCapture();
						else if (item == 1)
							startGallery();
					}
				})
				.create();
	}

	protected void startCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name uses the current time in millis, so each capture gets its own file in the local
		// cache directory.
		String tempPhoto = Constants.DIR.LOCAL_CACHE + String.valueOf(System.currentTimeMillis()) + ".jpg";
		m_PhotoCaptureUri = Uri.fromFile(new File(tempPhoto));
		// EXTRA_OUTPUT makes the camera write the full photo to that file, which onActivityResult
		// then sends to cropAvatar.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, m_PhotoCaptureUri);
		startActivityForResult(intent, Constants.CODE.CODE_PICK_FROM_CAMERA);
	}

	protected void startGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, Constants.CODE.CODE_PICK_FROM_GALLERY);
	}

	/**
	 * Sends the picture at m_PhotoCaptureUri to a crop app for a square 192x192 image, as
	 * SignupWeiboActivity does.
	 */
	private void cropAvatar() {
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		// The image type is set before the query, so only apps that take this crop action for
		// images are found.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		// With no crop app installed, a toast is shown and the avatar stays unchanged.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		int size = list.size();
		if (size == 0) {
			Toast.makeText(this, "找不到图像裁切程序", Toast.LENGTH_SHORT).show();
			return;
		}

		intent.setData(m_PhotoCaptureUri);
		intent.putExtra("outputX", Constants.PROFILE_AVATAR_SIZE);
		intent.putExtra("outputY", Constants.PROFILE_AVATAR_SIZE);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		// return-data makes the crop app put the bitmap itself into the result, which
		// onActivityResult reads.
		intent.putExtra("return-data", true);

		// A single crop app is started directly, with no chooser.
		if (size == 1) {
			Intent i = new Intent(intent);
			ResolveInfo res = list.get(0);
			i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			startActivityForResult(i, Constants.CODE.CODE_CROP_FROM_CAMERA);
			return;
		}

		// Each option gets its own copy of the crop intent, bound to one app by its component,
		// along with that app's label and icon for the chooser.
		for (ResolveInfo res : list) {
			CropOption co = new CropOption();
			co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
			co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
			co.appIntent = new Intent(intent);
			co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			cropOptions.add(co);
		}

		new AlertDialog.Builder(this)
				.setTitle("请选择图像裁切程序")
				.setAdapter(new CropOptionAdapter(getApplicationContext(), cropOptions),
						new DialogInterface.OnClickListener() {
							// The tapped index matches cropOptions, since the adapter is built
							// from the same list.
							public void onClick(DialogInterface dialog, int item) {
								startActivityForResult(cropOptions.get(item).appIntent,
										Constants.CODE.CODE_CROP_FROM_CAMERA);
							}
						})
				.create()
				.show();
	}

	/**
	 * The preview shows the bitmap at once, even when the write below fails.
	 */
	private void setAvatar(Bitmap avatarBitmap) {
		m_imageAvatar.setImageBitmap(avatarBitmap);
		try {
			String path = Constants.DIR.LOCAL_CACHE + String.valueOf(System.currentTimeMillis()) + ".png";
			FileOutputStream out = new FileOutputStream(path);
			avatarBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			// Set only after a full write, so a failed write sends no half-written avatar.
			m_AvatarFilePath = path;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a two-item chooser; the pick only updates m_gender and the button text, and nothing is
	 * sent until Save.
	 */
	private void selectGender() {
		final String[] items = { "男", "女" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		new AlertDialog.Builder(this)
				.setTitle("选择性别")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Item 0 is male (1), item 1 female (2).
						m_gender = item + 1;
						changeGenderText();
					}
				})
				.create()
				.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_goback:
			finish();
			break;
		case R.id.button_save:
			saveProfile();
			break;
		case R.id.button_edit_gender:
			selectGender();
			break;
		case R.id.image_user_avatar:
			// Built lazily on the first tap, then reused.
			if (m_TwoChoicePhotoDialog == null)
				setupTwoChoicePhotoDialog();
			m_TwoChoicePhotoDialog.show();
			break;
		}
	}
}
