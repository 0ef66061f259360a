/*
 * Remembers whether a tab child wants the parent TabGroup's tab widget shown, defaulting to shown,
 * and applies it on resume.
 */
package es.lorroto.publibike.ui;

import android.view.View;

public class TabChild {
	TabGroup parent;
	boolean show_tabmenu;
		
	public TabChild(TabGroup parent) {
		this.parent = parent;
		show_tabmenu = true;
	}
	
	public void onResume() {
		if (show_tabmenu)
			parent.showTabWidget(View.VISIBLE);
		else
			parent.showTabWidget(View.GONE);
	}
	
	public void showTabMenu(boolean visible) {
		show_tabmenu = visible;
	}
}
