// Stand-in for the support library's AlertDialog and its Builder: the dialog is a framework
// android.app.AlertDialog, so it shows (and test shadows see it) like one.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {

		/** The parameters the dialog is made from. */
		public static class AlertParams {
			CharSequence mTitle;
			public CharSequence mMessage;
			boolean mCancelable = true;
			CharSequence mPositiveButtonText;
			DialogInterface.OnClickListener mPositiveButtonListener;
		}

		private final Context context;
		public final AlertParams P = new AlertParams();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			P.mTitle = context.getText(titleId);
			return this;
		}

		public Builder setMessage(int messageId) {
			P.mMessage = context.getText(messageId);
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			P.mCancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			P.mPositiveButtonText = context.getText(textId);
			P.mPositiveButtonListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			if (P.mTitle != null)
				dialog.setTitle(P.mTitle);
			if (P.mMessage != null)
				dialog.setMessage(P.mMessage);
			dialog.setCancelable(P.mCancelable);
			if (P.mPositiveButtonText != null)
				dialog.setButton(BUTTON_POSITIVE, P.mPositiveButtonText, P.mPositiveButtonListener);
			return dialog;
		}

		/** Creates the dialog and shows it. */
		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
