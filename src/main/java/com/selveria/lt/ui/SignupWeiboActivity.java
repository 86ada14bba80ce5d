/*
 * Runs a sign-up form seeded from a Weibo profile and submits it through UserService: requests go
 * out by startService and replies come back as local broadcasts. onCreate registers the receiver
 * and, on a first create only, asks for the profile. The DONE reply fills nickname, avatar and
 * gender, and the ERROR reply leaves the fields for manual entry. The avatar can be replaced by a
 * camera or gallery pick, then a crop app, then setAvatar, which writes a PNG whose path is sent
 * with the sign-up. Controls stay disabled between a request and its reply, and a successful
 * sign-up hands off to SplashActivity.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.service.UserService;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.CropOption;
import com.selveria.lt.util.CropOptionAdapter;
import com.selveria.lt.util.ImageUtils;
import com.selveria.lt.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sign-up screen for an account that starts from a Weibo login: prefills nickname, gender and
 * avatar from the Weibo profile fetched by UserService, lets the user edit them, then asks
 * UserService to sign up with the Weibo account mode.
 */
public class SignupWeiboActivity extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = "SignupActivity";
	private static final Boolean LOG_ENABLED = true;

	/**
	 * Trimmed nickname, set only when signup runs; the live text stays in m_editNickname.
	 */
	private String m_nickname;
	/**
	 * Gender code: 0 before any profile or choice, -1 when the profile gave neither "m" nor "f",
	 * and 1 or 2 for the first or second row in selectGender. signup accepts only 1 or 2.
	 */
	private int m_gender = 0;
	private View m_loading;
	private EditText m_editNickname;
	private Button m_buttonGender;
	private ImageView m_imageAvatar;
    /**
     * Image to crop: a file URI that the camera writes to, or the content URI that a gallery
     * returns. Cancelling the crop chooser clears it.
     */
    private Uri m_PhotoCaptureUri;
    /**
     * Local PNG of the current avatar, written by setAvatar or after the profile image fetch. Null
     * means no avatar extra is sent with the sign-up.
     */
    private String m_AvatarFilePath;
    /**
     * Built on the first avatar tap and reused after that.
     */
    private AlertDialog m_TwoChoicePhotoDialog;
    private Button m_SignupButton;
    
    /**
     * UserService replies arrive through this manager; onDestroy unregisters m_Receiver from it.
     */
    private LocalBroadcastManager m_LocalBroadcastManager;
	private BroadcastReceiver m_Receiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_signup_weibo);
		
		restore(savedInstanceState);
		setupView();
		// The receiver is registered before the profile fetch starts so the DONE or ERROR
		// broadcast cannot be missed. A recreated activity keeps what the user has edited, so the
		// profile is fetched only on the first create.
		setupBroadcast();
		if (savedInstanceState == null) {
			startFetchWeiboProfile();
		}
	}
	
	private void startFetchWeiboProfile() {
		// The controls stay disabled until the receiver gets the profile DONE or ERROR broadcast,
		// which turns this state off again.
		setProcessingFeedback(true);
		
		Intent i = new Intent(this, UserService.class);
		i.setAction("com.selveria.lt.action.ACTION_WEIBO_PROFILE");
		startService(i);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// The capture URI, saved avatar path and gender are kept across recreation because the
			// camera or crop app may run while this activity is destroyed, and a recreated activity
			// does not fetch the profile again.
			outState.putParcelable("com.selveria.lt.extra.origin_photo_uri", m_PhotoCaptureUri);
			outState.putString("com.selveria.lt.extra.photo_file_path", m_AvatarFilePath);
			outState.putInt("com.selveria.lt.extra.user_gender", m_gender);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in setupBroadcast; without it the manager would keep holding
		// this activity's receiver after the activity is gone.
		m_LocalBroadcastManager.unregisterReceiver(m_Receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks and crops are ignored, so the avatar shown stays as it was.
		if (resultCode != RESULT_OK)
			return;
		
	    switch (requestCode) {
	        // The camera capture; the image was written to m_PhotoCaptureUri, which is what gets
	        // cropped.
	        case Constants.CODE.CODE_PICK_FROM_CAMERA:
	        	cropAvatar();
	        	
	            break;

	        case Constants.CODE.CODE_PICK_FROM_GALLERY:
	            
        		// A gallery app may return no URI; in that case nothing is cropped.
        		if (data == null || data.getData() == null){
        			return;
        		}
        		// The gallery URI replaces the capture URI, so cropAvatar reads the picked image.
        		m_PhotoCaptureUri = data.getData();
	            cropAvatar();
	            
	            break;

	        // The crop result; with return-data set, the cropped bitmap comes back in the "data"
	        // extra.
	        case Constants.CODE.CODE_CROP_FROM_CAMERA:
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

	/**
	 * Runs after restore, so the saved avatar path and gender are already in place. It also runs
	 * before any reply or setProcessingFeedback touches these views.
	 */
	private void setupView() {
		m_imageAvatar = (ImageView) findViewById(R.id.image_user_avatar);
		m_imageAvatar.setOnClickListener(this);
		// A recreated activity shows the avatar it had saved.
		if (m_AvatarFilePath != null) {
			m_imageAvatar.setImageBitmap(BitmapFactory.decodeFile(m_AvatarFilePath));
		}
		
		m_editNickname = (EditText) findViewById(R.id.edit_nickname);
		m_buttonGender = (Button) findViewById(R.id.button_edit_gender);
		m_buttonGender.setOnClickListener(this);
		// Shows the restored gender, or the "-" text for 0 on a first create.
		changeGenderText();
		
		m_SignupButton = (Button)findViewById(R.id.button_signup);
		m_SignupButton.setOnClickListener(this);

		m_loading = findViewById(R.id.loading);
	}

	/**
	 * One receiver handles both the profile replies and the sign-up replies.
	 */
	private void setupBroadcast() {
		m_LocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("com.selveria.lt.action.ACTION_WEIBO_PROFILE_DONE");
		myFilter.addAction("com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR");
		myFilter.addAction("com.selveria.lt.action.ACTION_SIGNUP_DONE");
		myFilter.addAction("com.selveria.lt.action.ACTION_SIGNUP_ERROR");

		m_Receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		    	String intentAction = intent.getAction();
		    	// Each of the four actions ends a request, so the controls are re-enabled before
		    	// branching.
		    	setProcessingFeedback(false);
		    	
		    	if (intentAction.equals("com.selveria.lt.action.ACTION_SIGNUP_DONE")) {
		    		// Success goes back through SplashActivity, which checks the stored session
		    		// before routing on. This screen is finished so that Back does not return to
		    		// it.
		    		Intent i = new Intent(SignupWeiboActivity.this, SplashActivity.class);
		    		startActivity(i);
		    		finish();
		    		
		    	} else if (intentAction.equals("com.selveria.lt.action.ACTION_SIGNUP_ERROR")) {
		    		// The service's error text is shown as is, and the form stays filled so the
		    		// user can retry.
		    		String message = intent.getStringExtra("com.selveria.lt.extra.message");
		    		showAlertDialog(message);
		    		
		    	} else if(intentAction.equals("com.selveria.lt.action.ACTION_WEIBO_PROFILE_DONE")) {
		    		setProfile(
		    			intent.getStringExtra("com.selveria.lt.extra.user_nickname"),
		    			intent.getStringExtra("com.selveria.lt.extra.user_gender"), 
		    			intent.getStringExtra("com.selveria.lt.extra.user_avatar")
		    		);
		    		
		    	} else if (intentAction.equals("com.selveria.lt.action.ACTION_WEIBO_PROFILE_ERROR")) {
		    		// On a profile failure the gender keeps its current value (0 on a first
		    		// create), so signup still asks for a choice.
		    		showAlertDialog("暂时无法获取你的微博个人资料，请手工输入");
		    	}
			}
		};

		m_LocalBroadcastManager.registerReceiver(m_Receiver, myFilter);
	}

	/**
	 * The nickname is set at once. The avatar arrives later through the callback given to
	 * ImageUtils.fetchImage, so m_AvatarFilePath stays unset from this path until that callback
	 * has saved the file.
	 */
	private void setProfile(
		String nickname, 
		String gender, 
		String profileAvatar) {
		
		m_editNickname.setText(nickname);
		
		ImageUtils.fetchImage(this, profileAvatar, new ImageUtils.OnFetchCompleteListener(){
			public void onFetchComplete(Object cookie, Bitmap result) {
				if (result != null) {
					m_imageAvatar.setImageBitmap(result);
					
					// 把微博头像保存到本地
					Bitmap bitmap = ((BitmapDrawable)m_imageAvatar.getDrawable()).getBitmap();
					try {
						// The name is the current millisecond count, giving IMAGE_CACHE followed
						// by that number and ".png".
						String outputPath = Constants.DIR.IMAGE_CACHE + System.currentTimeMillis() + ".png";
						FileOutputStream out = new FileOutputStream(outputPath);
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
						// The path is set only after the write and close succeed, so an exception
						// leaves the previous path in place.
						m_AvatarFilePath = outputPath;
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		    			
    	// The match ignores case, so "M" gives 1 and "F" gives 2. Any other value gives -1, so the
    	// button asks for a choice and signup refuses until one is made.
    	if (gender.equalsIgnoreCase("m"))
    		m_gender = 1;
    	else if(gender.equalsIgnoreCase("f"))
    		m_gender = 2;
    	else
    		m_gender = -1;
    	
    	changeGenderText();
	}

	private void changeGenderText() {
		// A code outside -1 to 2 leaves the button text unchanged.
		switch (m_gender) {

		case -1:
			m_buttonGender.setText("性别: 请选择");
			break;

		case 0:
			m_buttonGender.setText("性别: -");
			break;

		case 1:
			m_buttonGender.setText("性别: 男");
			break;

		case 2:
			m_buttonGender.setText("性别: 女");
			break;
		}
	}
	
    protected void setupTwoChoicePhotoDialog(){
    	final CharSequence[] items = { "手机拍照", "手机相册" }; 
    	m_TwoChoicePhotoDialog = new AlertDialog.Builder(this)
    		.setTitle("设置头像")
		    .setItems(items, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		            // Index 0 opens the camera and index 1 the gallery; both return through
		            // onActivityResult.
		            if (item == 0) {
		            	startCapture();
		            
			        } else if (item == 1){
			        	startGallery();
			        }
		        }
		    })
		    .create();
    }
	
	protected void startCapture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to a local-cache file named by the current millisecond count. The URI
        // is kept so that the crop step, and a recreated activity, can find that file.
        String tempPhoto = Constants.DIR.LOCAL_CACHE + String.valueOf(System.currentTimeMillis()) + ".jpg";
        m_PhotoCaptureUri = Uri.fromFile(new File(tempPhoto));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_PhotoCaptureUri);
        startActivityForResult(intent, Constants.CODE.CODE_PICK_FROM_CAMERA);
	}
	
    protected void startGallery() {
		// ACTION_GET_CONTENT with an image type lets a picker app return a content URI, which is
		// read back as data.getData().
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, Constants.CODE.CODE_PICK_FROM_GALLERY);
	}
	
	/**
	 * Validates first: the trimmed nickname must pass isUserNameValid, and the gender must be 1 or
	 * 2, so 0 and -1 both fail. Only then are the controls disabled and the request sent. The
	 * reply comes back to the receiver as SIGNUP_DONE or SIGNUP_ERROR.
	 */
	protected void signup() {
		m_nickname = m_editNickname.getText().toString().trim();
		
		// 检查用户昵称合法性
		if (!Utils.ValidationUtils.isUserNameValid(m_nickname)) {
			showAlertDialog("昵称须在2-20个字之间");
			return;
		}
		
		if (m_gender < 1) {
			showAlertDialog("请选择你的性别");
			return;
		}

		setProcessingFeedback(true);
		
		Intent intent = new Intent(this, UserService.class);
		intent.setAction("com.selveria.lt.action.ACTION_SIGNUP");
		intent.putExtra("com.selveria.lt.extra.account_mode", Constants.ACCOUNT_MODE_WEIBO);
		intent.putExtra("com.selveria.lt.extra.name", m_nickname);
		intent.putExtra("com.selveria.lt.extra.user_gender", m_gender);
		// The avatar extra is left out when no file was saved, for example when the profile image
		// fetch failed and no photo was picked.
		if (!TextUtils.isEmpty(m_AvatarFilePath)) {
			intent.putExtra("com.selveria.lt.extra.avatar", m_AvatarFilePath);
		}
		startService(intent);
	}

	/**
	 * Turned on for each request and off by every broadcast the receiver gets. The avatar is
	 * disabled too, so no photo pick can start during a request.
	 */
	private void setProcessingFeedback(boolean isProcessing) {
		m_loading.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
		m_editNickname.setEnabled(!isProcessing);
		m_buttonGender.setEnabled(!isProcessing);
		m_SignupButton.setEnabled(!isProcessing);
		m_imageAvatar.setEnabled(!isProcessing);
	}

    private void showAlertDialog(String message){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
		     });

    	AlertDialog alert = builder.create();
		alert.show();	
    }
    
	/**
	 * Runs before setupView. With no bundle the fields keep their defaults: gender 0, no URI and
	 * no path.
	 */
	private void restore(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			m_PhotoCaptureUri = savedInstanceState.getParcelable("com.selveria.lt.extra.origin_photo_uri");
			m_AvatarFilePath = savedInstanceState.getString("com.selveria.lt.extra.photo_file_path");
			m_gender = savedInstanceState.getInt("com.selveria.lt.extra.user_gender");
		}
	}

    /**
     * Sends the picture at m_PhotoCaptureUri to a crop app for a square 192x192 image, returned as
     * request CODE_CROP_FROM_CAMERA.
     */
    private void cropAvatar() {
		// Installed crop activities are found by querying the CROP intent. If none is found, a
		// toast is shown and the method stops; one app is started directly; several get a chooser.
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		
		int size = list.size();
		
		if (size == 0) {
			Toast.makeText(this, "找不到图像裁切程序", Toast.LENGTH_SHORT).show();
			return;
			
		} else {
			// The source image is attached only once a crop app is known, and each option copies
			// this fully filled intent.
			intent.setData(m_PhotoCaptureUri);
			// Equal output sides with a 1:1 aspect ratio give a square image. return-data asks for
			// the bitmap in the result extras rather than in a file.
			intent.putExtra("outputX", Constants.PROFILE_AVATAR_SIZE);
			intent.putExtra("outputY", Constants.PROFILE_AVATAR_SIZE);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			
			// 显示裁切程序选择
			if (size != 1) {
				for (ResolveInfo res : list) {
					final CropOption co = new CropOption();
				
					co.title  = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
					co.icon  = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
					// Each app gets its own copy, pinned to its activity with setComponent, so
					// choosing a row launches exactly that app.
					co.appIntent= new Intent(intent);
					co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					cropOptions.add(co);
				}
		
				CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
		
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("请选择图像裁切程序");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The row index matches the option's place in cropOptions, which was built
						// in query order.
						startActivityForResult(cropOptions.get(item).appIntent, Constants.CODE.CODE_CROP_FROM_CAMERA);
					}
				});
		
				// 取消裁切时，删除拍照得到的原始头像文件；相册中的照片是用户的，不删除
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (m_PhotoCaptureUri != null) {
							if ("file".equals(m_PhotoCaptureUri.getScheme())) {
								new File(m_PhotoCaptureUri.getPath()).delete();
							}
							m_PhotoCaptureUri = null;
						}
					}
				} );
		
				AlertDialog alert = builder.create();
				alert.show();
				
			} else {
				// With only one crop app, it is launched at once without a chooser.
				Intent i = new Intent(intent);
				ResolveInfo res	= list.get(0);
			
				i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			
				startActivityForResult(i, Constants.CODE.CODE_CROP_FROM_CAMERA);
			}
		}
    }

    /**
     * Shows the cropped bitmap and saves it as a PNG in the local cache. The new path replaces any
     * earlier one, including the saved Weibo avatar, so the sign-up sends the latest pick.
     */
    private void setAvatar(Bitmap avatarBitmap) {
		m_imageAvatar.setImageBitmap(avatarBitmap);
		m_imageAvatar.setVisibility(View.VISIBLE);

		try {
			m_AvatarFilePath = Constants.DIR.LOCAL_CACHE + String.valueOf(System.currentTimeMillis()) + ".png";
            FileOutputStream out = new FileOutputStream(m_AvatarFilePath);
			avatarBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void onClick(View v) {
		// One handler serves the three views that setupView registers.
		switch(v.getId()) {
			case R.id.button_edit_gender:
				selectGender();
				break;
			
			case R.id.button_signup:
				signup();
				break;
			
			case R.id.image_user_avatar:
				if (m_TwoChoicePhotoDialog == null) {
		    		setupTwoChoicePhotoDialog();
		    	}
	    		m_TwoChoicePhotoDialog.show();
				break;
		}
	}

	private void selectGender() {
		final String[] items = { "男", "女" }; 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("选择性别");
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	
		    	// Row 0 sets 1 and row 1 sets 2, the same codes setProfile uses for "m" and "f".
		    	// The label updates right away.
		    	if (item == 0) {
		        	m_gender = 1;
		        	changeGenderText();

		        } else if (item == 1) {
		        	m_gender = 2;
		        	changeGenderText();
		        	
		        } else {
		        	Log.d(TAG, "选择错误");
		        }
		    }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
