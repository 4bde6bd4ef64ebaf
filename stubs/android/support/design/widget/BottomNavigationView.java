// Stand-in for the design library's BottomNavigationView: a row of item views made from the menu
// named by the layout's "menu" attribute (each view has its menu item's id); a click asks the
// listener and shows the item as selected when it agrees.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomNavigationView extends LinearLayout {

	public interface OnNavigationItemSelectedListener {
		boolean onNavigationItemSelected(MenuItem item);
	}

	private final Menu menu;
	private OnNavigationItemSelectedListener listener;

	public BottomNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Items go into a PopupMenu's menu, which accepts any number of them, unlike the design
		// library's own menu, which throws when a sixth item is added.
		menu = new PopupMenu(context, this).getMenu();
		for (int n = 0; n < attrs.getAttributeCount(); n++)
			if ("menu".equals(attrs.getAttributeName(n)))
				new MenuInflater(context).inflate(attrs.getAttributeResourceValue(n, 0), menu);
		for (int n = 0; n < menu.size(); n++) {
			final MenuItem item = menu.getItem(n);
			TextView itemView = new TextView(context);
			itemView.setId(item.getItemId());
			itemView.setText(item.getTitle());
			itemView.setGravity(Gravity.CENTER);
			itemView.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener == null || listener.onNavigationItemSelected(item))
						showSelected(item);
				}
			});
			addView(itemView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		if (menu.size() > 0)
			showSelected(menu.getItem(0));
	}

	public Menu getMenu() {
		return menu;
	}

	public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
		this.listener = listener;
	}

	private void showSelected(MenuItem selected) {
		for (int n = 0; n < menu.size(); n++) {
			MenuItem item = menu.getItem(n);
			item.setChecked(item == selected);
			View itemView = getChildAt(n);
			itemView.setSelected(item == selected);
			itemView.setAlpha(item == selected ? 1f : 0.6f);
		}
	}
}
