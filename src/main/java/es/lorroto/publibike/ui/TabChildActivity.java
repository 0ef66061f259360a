/*
 * Plain Activity base for tab children that builds a TabChild from the parent before
 * super.onCreate and applies tab visibility on each resume.
 */
package es.lorroto.publibike.ui;

import android.app.Activity;
import android.os.Bundle;

public class TabChildActivity extends Activity {
	TabChild tabChild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tabChild = new TabChild((TabGroup)getParent());
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		tabChild.onResume();
		
		super.onResume();
	}
	
	protected void showTabMenu(boolean visible) {
		tabChild.showTabMenu(visible);
	}
}
