/*
 * Static helpers for decoding images, reading their size without decoding pixels, making
 * subsampled thumbnails, producing rotated copies and upload-sized JPEGs, and masking bitmaps to
 * rounded or circular shapes. The File overloads open a buffered stream through FileUtils and pass
 * it to the InputStream overloads, which close it when they finish. The file-rotating methods
 * decode the whole image and build a rotated copy with Bitmap.createBitmap and a Matrix. They then
 * write it as JPEG at quality 100, recycle both bitmaps and return true, or return false when
 * decoding fails or an IOException occurs. compressToFile is the shared writer, and
 * createScaledAndRotatedBitmap uses it for its output.
 */
package com.selveria.lt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtils {
	private static final String TAG = "BitmapUtils";

	/**
	 * 同步获得原始Bitmap
	 * @param imagePath 图片路径
	 */
	public static Bitmap getBitmap(String imagePath) {
		Bitmap bitmap = null;
		// A null or empty path, a missing file and an undecodable file all lead to a null result.
		if(!TextUtils.isEmpty(imagePath)) {
			File bitmapFile = new File(imagePath);
			if(bitmapFile != null && bitmapFile.exists()) {
				bitmap = BitmapFactory.decodeFile(bitmapFile.toString());
				if(bitmap != null) {
					return bitmap;
				}
			}
		}
		return bitmap;
	}

	/**
	 * 获得图片压缩比例
	 *
	 * @param viewWidth         展示View宽度
	 * @param viewHeight        展示View高度
	 * @param imageWidth  原始图片宽度
	 * @param imageHeight 原始图片高度
	 */
	public static int getScaleRatio(int viewWidth, int viewHeight,
									int imageWidth, int imageHeight) {

		// Integer division keeps whole ratios only. Both view sides must be nonzero, because
		// division by zero throws ArithmeticException. The method tries the image upright and
		// turned a quarter and takes the smaller ratio. For example, a 400x800 view and a
		// 1600x1200 image give max(4, 1) = 4 upright and max(3, 2) = 3 turned, so the result is 3.
		// An image smaller than the view gives 0.
		return Math.min(
				Math.max(imageWidth/viewWidth, imageHeight/viewHeight),
				Math.max(imageHeight/viewWidth, imageWidth/viewHeight)
		);
	}

	public static Boolean queryBitmapBound(File bitmapFile,
										   int sampleSize, Rect bound){
		InputStream stream = FileUtils.makeBufferedInputStream(bitmapFile);
		return queryBitmapBound(stream, sampleSize, bound);
	}

	public static Boolean queryBitmapBound(InputStream stream,
										   int sampleSize, Rect bound){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Sample sizes of 1 or less become 1. With inJustDecodeBounds set, only outWidth and
		// outHeight are filled in, already reduced by the sample size, and no pixel memory is
		// allocated.
		options.inSampleSize = (sampleSize > 1) ? sampleSize : 1;
		BitmapFactory.decodeStream(stream, null, options);
		// The stream is closed here, so the caller must not read from it again.
		CleanUtils.closeStream(stream);

		// 获得压缩后宽度和高度的截取矩形范围
		if (options.outWidth > 0 && options.outHeight > 0) {
			// When the header cannot be read, bound keeps whatever values the caller put in it.
			bound.set(0, 0, options.outWidth, options.outHeight);
		}

		return true;
	}

	public static Bitmap createThumbnailBitmap(File bitmapFile, int sampleSize){
		InputStream stream = FileUtils.makeBufferedInputStream(bitmapFile);
		return createThumbnailBitmap(stream, sampleSize);
	}

	/**
	 * sampleSize is used as-is as inSampleSize; the stream is closed after decoding.
	 */
	public static Bitmap createThumbnailBitmap(InputStream stream, int sampleSize){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Unlike queryBitmapBound, this does not clamp the value, but BitmapFactory treats any
		// inSampleSize of 1 or less as 1.
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
		CleanUtils.closeStream(stream);
		return bitmap;
	}

	/**
	 * Decodes the image subsampled, scales it to 800 pixels wide after rotation, rotates it by
	 * rotate degrees and saves it as a JPEG in the cache directory. Returns the new path, or ""
	 * when the source file does not exist or cannot be decoded.
	 */
	public static String createScaledAndRotatedBitmap(String originalFilePath, int rotate){
		File originalFile = new File(originalFilePath);
		String resultFilePath = "";

		try{

			float scale;
			int w, sampleSize = 1;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;

			// The first pass reads only the header to learn the source size. That stream is
			// closed, so the second pass opens a new one.
			InputStream stream = new FileInputStream(originalFile);
			BitmapFactory.decodeStream(stream, null, opt);
			CleanUtils.closeStream(stream);

			// At any quarter turn (90, 270, -90...) the source height becomes the output width, so
			// the height is used to pick the sample size.
			if(Math.abs(rotate) % 180 == 90){
				w = opt.outHeight;
			} else {
				w = opt.outWidth;
			}
			// 按2的倍数增大采样率，使采样后的宽度不低于800
			while((w / sampleSize / 2) >= Constants.UPLOAD_IMAGE_WIDTH){
				sampleSize *= 2;
			}
			// New Options clear inJustDecodeBounds, so this pass decodes pixels.
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sampleSize;
			stream = new FileInputStream(originalFile);
			Bitmap bitmap = BitmapFactory.decodeStream(stream,	null, opt);
			CleanUtils.closeStream(stream);
			// A source that cannot be decoded gives no bitmap, and so the empty path.
			if(bitmap == null){
				return resultFilePath;
			}

			Matrix matrix = new Matrix();

			w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if(Math.abs(rotate) % 180 == 90){
				w = h;
			}
			// The scale uses the decoded size, not the source size divided by the sample size,
			// because the decoder may round. Continuing the example, 3000 over 2 gives 1500, and
			// 800/1500 is about 0.533.
			scale = (float) Constants.UPLOAD_IMAGE_WIDTH / w;

			matrix.postScale(scale, scale);
			// The scale is applied before the rotation, and a quarter turn measured the height
			// as the width, so the result is 800 pixels wide.
			matrix.postRotate(rotate);
			// Passing true turns on filtering, which smooths the pixels while the image is scaled
			// down.
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			// The file name comes from the current time in milliseconds and sits in the local
			// cache directory.
			resultFilePath = Constants.DIR.LOCAL_CACHE + String.valueOf(System.currentTimeMillis()) + ".jpg";

			// Writes JPEG at quality 80 through the two-argument compressToFile.
			compressToFile(resultFilePath, resizedBitmap);
			bitmap.recycle();
			resizedBitmap.recycle();
			Log.d(TAG, "resultFilePath: " + resultFilePath);
		}catch (FileNotFoundException e){
			// 原始文件不存在时返回空路径
		}
		return  resultFilePath;
	}

	/**
	 * 创建旋转180度的新图片
	 * @param bitmap 原始图片
	 * @return 新图片
	 */
	public static Bitmap create180RotatedBitmap(Bitmap bitmap) {
		// Returns a new bitmap and leaves the input as it is, so the caller still owns and must
		// recycle the original.
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 创建旋转180度的新图片并覆盖原文件
	 * @param bitmapFile 原始文件
	 * @return 是否成功
	 */
	public static Boolean create180RotatedBitmap(File bitmapFile){
		try{
			InputStream stream = FileUtils.makeBufferedInputStream(bitmapFile);
			Bitmap originBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			if(originBitmap != null){
				Bitmap resultBitmap = create180RotatedBitmap(originBitmap);
				// The whole image is already decoded in memory before the file is recreated and
				// written over. If decoding fails, the method returns false and the original file
				// is left untouched.
				FileUtils.createNewFile(bitmapFile);
				OutputStream out = FileUtils.makeBufferedOutputStream(bitmapFile);
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				originBitmap.recycle();
				resultBitmap.recycle();
				return true;
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 创建旋转180度的新图片并保存到指定文件
	 * @param originBitmapFile 原始图片文件
	 * @param resultBitmapFile 生成的图片文件
	 * @return 是否成功
	 */
	public static Boolean create180RotatedBitmap(File originBitmapFile, File resultBitmapFile){
		try{
			// When the source does not exist, the method returns false and creates no result file.
			if(FileUtils.doesExisted(originBitmapFile)){
				InputStream stream = FileUtils.makeBufferedInputStream(originBitmapFile);
				Bitmap originBitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				if(originBitmap != null){
					Bitmap resultBitmap = create180RotatedBitmap(originBitmap);
					FileUtils.createNewFile(resultBitmapFile);
					OutputStream out = FileUtils.makeBufferedOutputStream(resultBitmapFile);
					resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					originBitmap.recycle();
					resultBitmap.recycle();
					return true;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 创建向左旋转90度的新图片
	 * @param bitmap 原始图片
	 * @return 新图片
	 */
	public static Bitmap createLeftRotatedBitmap(Bitmap bitmap) {
		Log.d(TAG,"左");
		Matrix matrix = new Matrix();
		// Rotating by -90 turns the image counter-clockwise. createBitmap swaps the width and
		// height of the result.
		matrix.postRotate(-90);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 创建向左旋转90度的新图片并覆盖原文件
	 * @param bitmapFile 原始文件
	 * @return 是否成功
	 */
	public static Boolean createLeftRotatedBitmap(File bitmapFile){
		try{
			// Runs the same decode, rotate, write and recycle steps as the 180-degree overwrite
			// method, with a left quarter turn.
			InputStream stream = FileUtils.makeBufferedInputStream(bitmapFile);
			Bitmap originBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			if(originBitmap != null){
				Bitmap resultBitmap = createLeftRotatedBitmap(originBitmap);
				FileUtils.createNewFile(bitmapFile);
				OutputStream out = FileUtils.makeBufferedOutputStream(bitmapFile);
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				originBitmap.recycle();
				resultBitmap.recycle();
				return true;
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 创建向左旋转90度的新图片并保存到指定文件
	 * @param originBitmapFile 原始图片文件
	 * @param resultBitmapFile 生成的图片文件
	 * @return 是否成功
	 */
	public static boolean createLeftRotatedBitmap(File originBitmapFile, File resultBitmapFile){
		try {
			if(FileUtils.doesExisted(originBitmapFile)){
				InputStream stream = FileUtils.makeBufferedInputStream(originBitmapFile);
				Bitmap originBitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				if(originBitmap != null){
					Bitmap resultBitmap = createLeftRotatedBitmap(originBitmap);
					FileUtils.createNewFile(resultBitmapFile);
					OutputStream out = FileUtils.makeBufferedOutputStream(resultBitmapFile);
					resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					originBitmap.recycle();
					resultBitmap.recycle();
					return true;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 创建向右旋转90度的新图片
	 * @param bitmap 原始图片
	 * @return 新图片
	 */
	public static Bitmap createRightRotatedBitmap(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		// Rotating by 90 turns the image clockwise, which swaps the output's width and height.
		matrix.postRotate(90);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}

	/**
	 * 创建向右旋转90度的新图片并覆盖原文件
	 * @param bitmapFile 原始文件
	 * @return 是否成功
	 */
	public static boolean createRightRotatedBitmap(File bitmapFile){
		try {
			InputStream stream = FileUtils.makeBufferedInputStream(bitmapFile);
			Bitmap originBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			if(originBitmap != null){
				Bitmap resultBitmap = createRightRotatedBitmap(originBitmap);
				FileUtils.createNewFile(bitmapFile);
				OutputStream out = FileUtils.makeBufferedOutputStream(bitmapFile);
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				originBitmap.recycle();
				resultBitmap.recycle();
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 创建向右旋转90度的新图片并保存到指定文件
	 * @param originBitmapFile 原始图片文件
	 * @param resultBitmapFile 生成的图片文件
	 * @return 是否成功
	 */
	public static boolean createRightRotatedBitmap(File originBitmapFile, File resultBitmapFile){
		try {
			if(FileUtils.doesExisted(originBitmapFile)){
				InputStream stream = FileUtils.makeBufferedInputStream(originBitmapFile);
				Bitmap originBitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				if(originBitmap != null){
					Bitmap resultBitmap = createRightRotatedBitmap(originBitmap);
					FileUtils.createNewFile(resultBitmapFile);
					OutputStream out = FileUtils.makeBufferedOutputStream(resultBitmapFile);
					resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					originBitmap.recycle();
					resultBitmap.recycle();
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 获得圆角图片的方法
	 *
	 * @param bitmap
	 *            需要转化成圆角的图片
	 * @return 带有圆角的图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// ARGB_8888 gives the output an alpha channel, so the cut-off corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, so only the shape drawn next is opaque.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The shape is drawn in an opaque colour with a 6-pixel corner radius. Only its alpha
		// matters, because SRC_IN below keeps source pixels only where this shape was drawn.
		canvas.drawRoundRect(rectF, 6.0f, 6.0f, paint);
		// SRC_IN draws the bitmap only where the canvas already has alpha, which crops it to the
		// rounded rectangle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect src = rect;
		final Rect dst = rect;
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 获得圆形图片的方法
	 *
	 * @param bitmap
	 * 			 需要转化成圆形的图片
	 * @return 圆形图片(方形转圆形)
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		// The radius is half the width, so a square input becomes a full circle. For an image
		// wider than it is tall, the circle is cut off by the top and bottom edges.
		canvas.drawCircle(rectF.centerX(), rectF.centerY(), rectF.width() / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		final Rect src = rect;
		final Rect dst = rect;
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	public static void compressToFile(File resultFile, Bitmap bitmap,
								Bitmap.CompressFormat outputFormat, int quality){
		// A null or recycled bitmap is skipped silently, and no file is created.
		if(bitmap != null && !bitmap.isRecycled()){
			// The target file is created before the output stream opens. compress then writes the
			// encoded bytes, and CleanUtils closes the stream.
			FileUtils.createNewFile(resultFile);
			BufferedOutputStream bufferedOutput
					= (BufferedOutputStream) FileUtils.makeBufferedOutputStream(resultFile);
			bitmap.compress(outputFormat, quality, bufferedOutput);
			CleanUtils.closeStream(bufferedOutput);
		}
	}

	public static void compressToFile(String resultFileName, Bitmap bitmap,
							   Bitmap.CompressFormat outputFormat, int quality){
		compressToFile(new File(resultFileName), bitmap, outputFormat, quality);
	}

	public static void compressToFile(String resultFileName, Bitmap bitmap){
		// This is the default used for uploads: JPEG at quality 80.
		compressToFile(new File(resultFileName), bitmap, Bitmap.CompressFormat.JPEG, 80);
	}

	public interface OnCompleteListenter {
		public void onComplete(Bitmap bitmap);
	}
}
