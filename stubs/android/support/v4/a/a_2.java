// Stand-in for the support library's ContextCompat under its obfuscated name (a_2); c(Context, int)
// is getColor, handed on to Context.getColor.
package android.support.v4.a;

import android.content.Context;

public class a_2 {

	/** getColor(Context, int) */
	public static int c(Context context, int id) {
		return context.getColor(id);
	}
}
