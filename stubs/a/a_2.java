// Stand-in for bolts' MeasurementEvent (bolts.MeasurementEvent, obfuscated a.a_2): an app-link
// event with its context (a), name (b) and arguments (c), which the caller broadcasts itself.
// a(context, name, appLinkData, intent) = getApplinkLogData, a(value) = objectToJSONString.
package a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class a_2 {

	public Context a;
	public String b;
	public Bundle c;

	public a_2(Context context, String eventName, Bundle eventArgs) {
		a = context;
		b = eventName;
		c = eventArgs;
	}

	/** The event arguments for an inbound app link: every app-link value as text, and the intent's data. */
	public static Bundle a(Context context, String eventName, Bundle appLinkData, Intent applinkIntent) {
		Bundle logData = new Bundle();
		for (String key : appLinkData.keySet()) {
			logData.putString(key, a(appLinkData.get(key)));
		}
		Uri data = applinkIntent.getData();
		if (data != null) {
			logData.putString("intentData", data.toString());
		}
		return logData;
	}

	/** A value as JSON text (a Bundle becomes a JSON object); null stays null. */
	public static String a(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Bundle) {
			Bundle bundle = (Bundle) value;
			JSONObject json = new JSONObject();
			try {
				for (String key : bundle.keySet()) {
					json.put(key, a(bundle.get(key)));
				}
			} catch (JSONException e) {
				return value.toString();
			}
			return json.toString();
		}
		Object wrapped = JSONObject.wrap(value);
		return wrapped == null ? value.toString() : wrapped.toString();
	}
}
