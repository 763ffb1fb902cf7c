/*
 * Puts the two picture sources behind one callback. Each request starts an activity for result
 * with its own request code. The activity's onActivityResult must be forwarded to onResult, which
 * tells the two apart by that code. A camera photo is written to a path chosen beforehand and read
 * back from preferences. An album pick arrives as a Uri, which is used as a path directly or
 * copied into the cache first.
 */
package com.jalrarex.common.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalrarex.common.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera app or picks one from the album through Intents. The activity
 * passes its onActivityResult to onResult, which answers with the picture's file path.
 */
public class CameraCore {

	public interface CameraResult {
		void onCameraSuccess(String filePath);

		void onCameraFail(String message);
	}

	public static final int REQUEST_CAMERA = 0x3101;
	public static final int REQUEST_ALBUM = 0x3102;
	/** assist-preferences key of the camera's target file: it must outlive a recreated activity. */
	private static final String KEY_CAMERA_PATH = "camera_file_path";

	protected final CameraResult cameraResult;
	protected final Activity activity;

	public CameraCore(CameraResult cameraResult, Activity activity) {
		this.cameraResult = cameraResult;
		this.activity = activity;
	}

	/** The camera app writes the photo to path. */
	public void getPhoto2Camera(String path) {
		File file = new File(path);
		// Creating the folders first leaves the camera app only the file itself to write.
		file.getParentFile().mkdirs();
		AppUtil.putString(activity, path, KEY_CAMERA_PATH);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the photo goes to the file and the result Intent need not carry it,
		// which is why onResult reads the stored path instead of data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		start(intent, REQUEST_CAMERA);
	}

	public void getPhoto2Album() {
		start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_ALBUM);
	}

	private void start(Intent intent, int requestCode) {
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the Intent, the caller hears of it through onCameraFail
			// rather than an exception.
			cameraResult.onCameraFail("没有可用的相机或相册");
		}
	}

	/** A cancelled camera or album gives no answer. */
	public void onResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			// The stored path is reported as it is; the file's existence is not checked.
			cameraResult.onCameraSuccess(AppUtil.getString(activity, KEY_CAMERA_PATH, ""));
		} else if (requestCode == REQUEST_ALBUM) {
			Uri uri = data == null ? null : data.getData();
			if (uri == null) {
				cameraResult.onCameraFail("获取图片失败");
			} else if ("file".equals(uri.getScheme())) {
				cameraResult.onCameraSuccess(uri.getPath());
			} else {
				copyToFile(uri);
			}
		}
	}

	/** A content Uri is copied into the app's cache, so the caller gets a plain file path. */
	private void copyToFile(Uri uri) {
		// A timestamp in the name gives each pick its own file in the cache directory.
		File file = new File(activity.getCacheDir(), "album_" + System.currentTimeMillis() + ".jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = activity.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			cameraResult.onCameraFail("获取图片失败");
			// Returning here skips onCameraSuccess; the finally block still closes both streams.
			return;
		} finally {
			close(in);
			close(out);
		}
		// Success is reported only after both streams are closed, so the file is complete when the
		// caller reads it.
		cameraResult.onCameraSuccess(file.getAbsolutePath());
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing more to do
			}
		}
	}
}
