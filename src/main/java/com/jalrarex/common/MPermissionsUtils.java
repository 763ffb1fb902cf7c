package com.jalrarex.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: asks for the missing ones and answers the listener once the activity
 * forwards its onRequestPermissionsResult here.
 */
public class MPermissionsUtils {

	public interface OnPermissionListener {
		void onPermissionGranted();

		void onPermissionDenied();
	}

	private static MPermissionsUtils instance;
	private final SparseArray<OnPermissionListener> listeners = new SparseArray<OnPermissionListener>();

	public static MPermissionsUtils getInstance() {
		if (instance == null) {
			instance = new MPermissionsUtils();
		}
		return instance;
	}

	/** requestCode must fit in 16 bits (FragmentActivity). */
	public void requestPermissions(Activity activity, int requestCode, String[] permissions, OnPermissionListener listener) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			listener.onPermissionGranted();
			return;
		}
		listeners.put(requestCode, listener);
		ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		OnPermissionListener listener = listeners.get(requestCode);
		if (listener == null) {
			return;
		}
		listeners.remove(requestCode);
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			listener.onPermissionGranted();
		} else {
			listener.onPermissionDenied();
		}
	}
}
