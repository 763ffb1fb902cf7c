/*
 * Starts CameraCore's camera capture only after the CAMERA runtime permission is granted; a
 * refusal goes to the same CameraResult callback that a failed capture would use.
 */
package com.jalrarex.common.photo;

import android.Manifest;
import android.app.Activity;

import com.jalrarex.common.MPermissionsUtils;

/**
 * CameraCore behind the camera permission: getPhoto2Camera first asks for CAMERA through
 * MPermissionsUtils (the activity forwards onRequestPermissionsResult there).
 */
public class CameraProxy extends CameraCore {

	private static final int REQUEST_PERMISSION_CAMERA = 0x3103;

	public CameraProxy(CameraCore.CameraResult cameraResult, Activity activity) {
		super(cameraResult, activity);
	}

	@Override
	public void getPhoto2Camera(final String path) {
		MPermissionsUtils.getInstance().requestPermissions(activity, REQUEST_PERMISSION_CAMERA,
				new String[] { Manifest.permission.CAMERA }, new MPermissionsUtils.OnPermissionListener() {
					@Override
					public void onPermissionGranted() {
						// Calls the parent's capture directly; calling getPhoto2Camera here would
						// ask for the permission again and never start the camera.
						CameraProxy.super.getPhoto2Camera(path);
					}

					@Override
					public void onPermissionDenied() {
						cameraResult.onCameraFail("没有相机权限，无法拍照");
					}
				});
	}
}
