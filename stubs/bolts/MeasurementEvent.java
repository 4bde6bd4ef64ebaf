// Stand-in for bolts' MeasurementEvent: an app-link event with its context, name and arguments,
// which the caller broadcasts itself.
package bolts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public final class MeasurementEvent {

	public Context appContext;
	public String name;
	public Bundle args;

	public MeasurementEvent(Context context, String eventName, Bundle eventArgs) {
		appContext = context;
		name = eventName;
		args = eventArgs;
	}

	/** The event arguments for an inbound app link: every app-link value as text, and the intent's data. */
	public static Bundle getApplinkLogData(Context context, String eventName, Bundle appLinkData, Intent applinkIntent) {
		Bundle logData = new Bundle();
		for (String key : appLinkData.keySet()) {
			logData.putString(key, objectToJSONString(appLinkData.get(key)));
		}
		Uri data = applinkIntent.getData();
		if (data != null) {
			logData.putString("intentData", data.toString());
		}
		return logData;
	}

	/** A value as JSON text (a Bundle becomes a JSON object); null stays null. */
	public static String objectToJSONString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Bundle) {
			Bundle bundle = (Bundle) value;
			JSONObject json = new JSONObject();
			try {
				for (String key : bundle.keySet()) {
					json.put(key, objectToJSONString(bundle.get(key)));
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
