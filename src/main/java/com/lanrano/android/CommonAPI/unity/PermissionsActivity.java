/*
 * Asks the user for a set of Android runtime permissions and reports the outcome to the platform
 * layer. startActivity packs the permission names and a custom-UI flag into the launch intent, and
 * onCreate either requests them at once or first shows a dialog listing them. The system's answer
 * arrives in onRequestPermissionsResult, which counts the grants and sends an all, some or none
 * JSON message as "OnGrantPermission" before the activity finishes.
 */
package com.lanrano.android.CommonAPI.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.Common.Platform.PlatformManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionsActivity extends FragmentActivity {
	private static final String EXTRA_PERMISSIONS = "Use Permission";
	private static final String EXTRA_USEPERMISSIONVIEW = "Permission View";
	private static final int PERMISSION_REQUEST_CODE = 0;

	public static final int PERMISSIONS_GRANTED = 0;
	public static final int PERMISSIONS_DENIED = 1;

	/**
	 * The two extras written here are the only input onCreate reads, under the same keys.
	 */
	public static void startActivity(Activity activity, String[] permissions, Boolean isUseCustomUI) {
		Intent intent = new Intent(activity, PermissionsActivity.class);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		intent.putExtra(EXTRA_USEPERMISSIONVIEW, isUseCustomUI);
		activity.startActivity(intent, null);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no permission array there is nothing to request, so any other way of launching this
		// activity fails at once.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
			throw new RuntimeException("This Activity needs to be launched using the static startActivityForResult() method.");
		}

		// A missing flag reads as false, which skips the dialog and goes straight to the system
		// prompt.
		Boolean usePermissionView = getIntent().getBooleanExtra(EXTRA_USEPERMISSIONVIEW, false);
		if (usePermissionView)
			showPermissionView(getPermissions());
		else
			requestPermissions(getPermissions());
	}

	public void requestPermissions(String[] permissions) {
		for (String permission : permissions)
		{
			Debug.Log("PermissionActivity", permission);
		}
		ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
	}

	/**
	 * Lists the permissions about to be requested; the request follows once the user confirms.
	 */
	private void showPermissionView(String... permissions) {
		// The dialog cannot be cancelled, so pressing OK is the only way on to the system prompt.
		new AlertDialog.Builder(this)
				.setItems(permissions, null)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(permissions))
				.show();
	}

	private String[] getPermissions() {
		return getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				int count = 0;
				// Anything other than PERMISSION_DENIED counts as granted. An empty result array, from
				// an interrupted request, is reported as "none".
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_DENIED) {
						++count;
					}
				}
				JSONObject msg = new JSONObject();
				try {
					msg.put("success", "true");
					JSONObject extra = new JSONObject();
					// With three results, three grants give "all", one grant gives "some" and no
					// grants give "none"; "success" is "true" in every case.
					if (count > 0 && count == grantResults.length) {
						msg.put("msg", "all permission granted");
						extra.put("grant", "all");
					} else if(count > 0) {
						msg.put("msg", "some permission rejected");
						extra.put("grant", "some");
					} else {
						msg.put("msg", "all permission rejected");
						extra.put("grant", "none");
					}
					msg.put("data", extra);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The message is sent even when a put above failed, carrying whatever fields were
				// set before the failure.
				PlatformManager.invokeMethod("OnGrantPermission", msg);
				break;
			// Any other request code returns here and skips finish, so the activity stays open.
			default:
				return;
		}
		finish();
	}
}
