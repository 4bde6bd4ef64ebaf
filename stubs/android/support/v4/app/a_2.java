// Stand-in for the support library's ActivityCompat (obfuscated name a_2): hands on to the
// framework Context/Activity permission methods.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

public class a_2 {

	/** checkSelfPermission(Context, String) */
	public static int a(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	/** shouldShowRequestPermissionRationale(Activity, String) */
	public static boolean a(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/** requestPermissions(Activity, String[], int) */
	public static void a(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
