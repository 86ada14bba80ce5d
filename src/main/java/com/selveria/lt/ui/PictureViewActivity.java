/*
 * Shows one full-size check-in photo. onCreate builds a URL from a file name passed in the intent
 * and hands it to ImageUtils.fetchImage, and every later step happens in the fetch callback. On
 * success the loading view is replaced by the picture: a tap closes the screen, and a long press
 * offers a one-item dialog that saves the same URL through ImageUtils.saveImage. On failure the
 * loading view is hidden and a toast is shown.
 */
package com.selveria.lt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selveria.lt.R;
import com.selveria.lt.util.Constants;
import com.selveria.lt.util.ImageUtils;

public class PictureViewActivity extends Activity {
	private static final String TAG = "PictureViewActivity";
	private static Boolean LOG_ENABLED = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_view);
		final View loadingView = findViewById(R.id.loading);
		final ImageView pictureView = (ImageView) findViewById(R.id.image_checkin_photo);
		
		//get the picture file name which passed to this activity
		final String picFileName = getIntent().getStringExtra("com.selveria.lt.extra.checkin_image");
		// The URL is the large-image prefix from Constants followed directly by the extra; Java
		// string concatenation turns a missing extra into the text "null".
		final String picURL = Constants.URL.IMAGE_LARGE + picFileName;
		// The views are captured as final locals, so the callback updates the same views found
		// above however late it runs.
		ImageUtils.fetchImage(this, picURL, 
				new ImageUtils.OnFetchCompleteListener(){
					@Override
					public void onFetchComplete(Object cookie, Bitmap result) {
						// On a null bitmap the loading view is hidden and a message shown; no click
						// handlers are set, so there is no picture to tap to close.
						if(result != null){
							loadingView.setVisibility(View.GONE);
							pictureView.setImageBitmap(result);
							pictureView.setVisibility(View.VISIBLE);
							
							pictureView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									finish();
								}
							});
							
							pictureView.setOnLongClickListener(new View.OnLongClickListener(){
								@Override
								public boolean onLongClick(View v) {
									// The dialog has a single item, so the switch below only needs
									// to handle index 0.
									final CharSequence[] items = { "保存" };
									//弹出对话框
									AlertDialog pictureActionDialog = new AlertDialog.Builder(PictureViewActivity.this)
											.setTitle("图片操作")
											.setItems(items, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int item) {
													switch (item) {
														case 0:
															// The saved file is named from the current time in
															// milliseconds rather than from the picture's own
															// name.
															ImageUtils.saveImage(PictureViewActivity.this, picURL, String.valueOf(System.currentTimeMillis()), 
																	new ImageUtils.OnSaveCompleteListener(){
																		@Override
																		public void onSaveComplete(String savedPath) {
																			showMessage("图片已保存到" + savedPath);
																		}
																	});
															break;
													}
												}
											})
											.create();
									pictureActionDialog.show();
									// Returning true consumes the long press, so the click that
									// closes the screen does not follow.
									return true;
								}
							});
						} else {
							loadingView.setVisibility(View.GONE);
							showMessage("获取图片失败");
						}
					}
				}
			);
	}
	
	/**
	 * A short toast used both by the save callback and by the fetch failure branch.
	 */
	private void showMessage(String message){
		Toast.makeText(PictureViewActivity.this, message, Toast.LENGTH_SHORT).show();
	}
}
