/*
 * Places a phone call to the given number. It uses a direct ACTION_CALL when the CALL_PHONE
 * permission is held. When the permission is missing, or that launch throws, it falls back to
 * opening the dialer with the number filled in.
 */
package za.co.melrilor.sos.tools;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import za.co.melrilor.sos.SOS;

public class CallHelper {
	
	private final static String TAG = CallHelper.class.getSimpleName();
	
	public static void call(Context context, String aString) {
		if (TextUtils.isEmpty(aString)) {
			Logger.w(TAG, "No number to call.");
			return;
		}
		
		Uri u = Uri.parse("tel:" + aString);
		Logger.d(TAG, "call: string=" + aString + "; uri=" + u);

		// The permission is checked with the context from SOS.getContext(), not the caller's
		// context. The successful return skips the dialer fallback below.
		if (ActivityCompat.checkSelfPermission(SOS.getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			try {
				Intent i;
				
				i = new Intent(Intent.ACTION_CALL, u);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				context.startActivity(i);
				return;
	
			} catch (Exception ex) {
				Logger.e(TAG, "call (ACTION_CALL)", ex);
			}
		}

		try {
			Intent i;

			i = new Intent(Intent.ACTION_DIAL, u);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(i);

		} catch (Exception ex) {
			Logger.e(TAG, "call (ACTION_DIAL)", ex);
		}
	}
	
}
