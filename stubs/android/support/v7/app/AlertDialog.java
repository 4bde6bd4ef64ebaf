// Stand-in for the support library's AlertDialog under its plain name (the same class as the
// obfuscated b_2, whose members it inherits); Builder.a() is create().
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends b_2 {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/** create() */
		public AlertDialog a() {
			return new AlertDialog(context);
		}
	}
}
