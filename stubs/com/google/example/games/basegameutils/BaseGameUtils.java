// Stand-in for BaseGameUtils of Google's games sample helper (BaseGameUtils), which is not
// published as a library. Only what this app uses.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {

	/**
	 * Starts the result's resolution when it has one, with requestCode for onActivityResult.
	 * Otherwise, or when the resolution can't be sent, shows fallbackErrorMessage in a dialog.
	 * Returns whether a resolution was started.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The resolution intent was cancelled; fall through to the message.
			}
		}
		// The sample helper prefers Play services' own error dialog and reconnects the client
		// after a failed send; this stub always shows the message.
		new AlertDialog.Builder(activity)
				.setMessage(fallbackErrorMessage)
				.setNeutralButton(android.R.string.ok, null)
				.show();
		return false;
	}
}
