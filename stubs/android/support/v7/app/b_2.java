// Stand-in for the support library's AlertDialog (obfuscated name b_2) and its Builder (b_2.a_2):
// the dialog is a framework android.app.AlertDialog, so it shows (and test shadows see it) like one.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class b_2 extends android.app.AlertDialog {

	protected b_2(Context context) {
		super(context);
	}

	/** setMessage(CharSequence) */
	public void a(CharSequence message) {
		setMessage(message);
	}

	/** setButton(int, CharSequence, OnClickListener) */
	public void a(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(whichButton, text, listener);
	}

	/** AlertDialog.Builder */
	public static class a_2 {

		/** The parameters the dialog is made from (AlertController.AlertParams); h is the message. */
		public static class Params {
			CharSequence title;
			public CharSequence h;
			boolean cancelable = true;
			CharSequence positiveText;
			DialogInterface.OnClickListener positiveListener;
		}

		private final Context context;
		public final Params a = new Params();

		public a_2(Context context) {
			this.context = context;
		}

		/** setTitle(int) */
		public a_2 a(int titleId) {
			a.title = context.getText(titleId);
			return this;
		}

		/** setMessage(int) */
		public a_2 b(int messageId) {
			a.h = context.getText(messageId);
			return this;
		}

		/** setCancelable(boolean) */
		public a_2 a(boolean cancelable) {
			a.cancelable = cancelable;
			return this;
		}

		/** setPositiveButton(int, OnClickListener) */
		public a_2 a(int textId, DialogInterface.OnClickListener listener) {
			a.positiveText = context.getText(textId);
			a.positiveListener = listener;
			return this;
		}

		/** create() */
		public b_2 a() {
			b_2 dialog = new b_2(context);
			if (a.title != null)
				dialog.setTitle(a.title);
			if (a.h != null)
				dialog.setMessage(a.h);
			dialog.setCancelable(a.cancelable);
			if (a.positiveText != null)
				dialog.setButton(BUTTON_POSITIVE, a.positiveText, a.positiveListener);
			return dialog;
		}

		/** show(): creates the dialog and shows it */
		public b_2 b() {
			b_2 dialog = a();
			dialog.show();
			return dialog;
		}
	}
}
