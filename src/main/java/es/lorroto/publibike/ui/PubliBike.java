/*
 * Shows a splash layout and, four seconds later, builds a five-tab screen whose tab switches are
 * recorded in a history kept by the object returned from Utils.getUtils(). onCreate posts a
 * delayed message to splashHandler, and its handler hides the splash and then calls initialDialog
 * and initControls, which runs initTabs. onCreate also registers the device for notifications when
 * the preference allows it and a connection is available. The back key moves through the recorded
 * tab history before leaving the activity, and tapping the tab that is already selected resets
 * that tab's content.
 */
package es.lorroto.publibike.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import es.lorroto.publibike.helper.Utils;

public class PubliBike extends TabActivity {
	/**
	 * These indices follow the order in which initTabs adds the tabs: map, search, favorites,
	 * news, info.
	 */
	public static final int TAB_MAIN = 0;
	public static final int TAB_SEARCH = 1;
	public static final int TAB_FAVS = 2;
	public static final int TAB_NEWS = 3;
	public static final int TAB_INFO = 4;
	
	/**
	 * Name of the preferences file and the key that initialDialog reads from it.
	 */
	public static String USER_PREFERENCES = "publibike_prefs";
	public static String SHOW_INIT_DIALOG = "show_init_dialog";

	TabHost tabHost;
	TabWidget tabWidget;
	
	private static final int STOPSPLASH = 0;
	/**
	 * Delay in milliseconds (4000, so four seconds) before the splash is hidden and the tabs are
	 * built.
	 */
	private static final long SPLASHTIME = 4000;

	private RelativeLayout rl_splash;
	SharedPreferences settings;
	boolean allow_notifications;
	Utils utils;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.publibike);
 
        utils = Utils.getUtils(); 
        
        rl_splash = (RelativeLayout) findViewById(R.id.rl_splashscreen);
        
		// The tabs are created only when this message is handled, so the splash layout stays on
		// screen for the first four seconds.
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);

		 settings = PreferenceManager.getDefaultSharedPreferences(this);
		 // The notification preference defaults to true when it has never been set, and
		 // registration happens only if a connection is also available.
		 allow_notifications = settings.getBoolean("allow_notifications", true);
		 if (allow_notifications && utils.isConnectivityAvailable(this)) {
			 utils.registerDevice(this);
		 }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void initControls() {
		initTabs();		
	}
	
	public void initialDialog() {
		boolean show;
		
		SharedPreferences settings = getSharedPreferences(USER_PREFERENCES, 0);
		show = settings.getBoolean(SHOW_INIT_DIALOG, true);
		
		show = false;
		if (show) {
			final DialogInterface.OnClickListener fncYes = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(PubliBike.this);
			        SharedPreferences.Editor editor = settings.edit();
			    	editor.putBoolean(SHOW_INIT_DIALOG, true);
			        editor.commit();
				}
			};
			
			final DialogInterface.OnClickListener fncNo =  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = getSharedPreferences(USER_PREFERENCES, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(SHOW_INIT_DIALOG, false);
					editor.commit();
				}
			};
			
			
			Resources res = getResources();
			String msg = res.getString(R.string.dlg_init_msg);
			String yes = res.getString(R.string.dlg_init_yes);
			String no = res.getString(R.string.dlg_init_no);
			
			AlertDialog dlg = utils.CreateYesNoDialog(this, msg, yes, no,
					fncYes, fncNo);
			dlg.show();
		 }
	}
	
	/**
	 * The first three tabs host TabGroup, which receives the fully qualified activity class name
	 * and an id through extras. The last two tabs launch News and Info directly.
	 */
	public void initTabs(){
		Intent intent;
		TabHost.TabSpec spec;
		Resources res = getResources();
		
		tabHost = getTabHost();
		tabWidget = getTabWidget();
				
		// Buscar
		intent = new Intent().setClass(this, TabGroup.class);
		intent.putExtra("class", "es.lorroto.publibike.ui.Map");
		intent.putExtra("activityId", "map");
		
		spec = tabHost.newTabSpec("map")
			.setIndicator(res.getString(R.string.tab_main), res.getDrawable(R.drawable.start))
			.setContent(intent);
		tabHost.addTab(spec);
		

		// Consultar
		intent = new Intent().setClass(this, TabGroup.class);
		intent.putExtra("class", "es.lorroto.publibike.ui.Search");
		intent.putExtra("activityId", "search");

		spec = tabHost.newTabSpec("search")
				.setIndicator(res.getString(R.string.tab_search), res.getDrawable(R.drawable.search))
				.setContent(intent);
		tabHost.addTab(spec);

		// Favoritos
		intent = new Intent().setClass(this, TabGroup.class);
		intent.putExtra("class", "es.lorroto.publibike.ui.Favorites");
		intent.putExtra("activityId", "favorites");

		spec = tabHost.newTabSpec("favorites")
				.setIndicator(res.getString(R.string.tab_favs), res.getDrawable(R.drawable.main))
				.setContent(intent);
		tabHost.addTab(spec);

		// Noticias
		intent = new Intent().setClass(this, News.class);
				
		spec = tabHost.newTabSpec("news")
				.setIndicator(res.getString(R.string.tab_news),	res.getDrawable(R.drawable.news))
				.setContent(intent);
		tabHost.addTab(spec);
		
		// Informacion
		intent = new Intent().setClass(this, Info.class);

		spec = tabHost.newTabSpec("info")
				.setIndicator(res.getString(R.string.tab_info), res.getDrawable(R.drawable.info))
				.setContent(intent);
		tabHost.addTab(spec);
		
		
		// The extra "start_tab" selects the first tab and falls back to 0, the map tab. It is
		// recorded in the history before being selected.
		int start_tab = getIntent().getIntExtra("start_tab", 0);
		
		utils.addTabToHistorial(start_tab);
		tabHost.setCurrentTab(start_tab);
		
		// Each later tab change is appended to the history by its tag string rather than by its
		// index.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {  
			  @Override
			  public void onTabChanged(String tabId) {
				  utils.addTabToHistorial(tabId);
			  }
			}); 
		
		final int numberOfTabs = tabHost.getTabWidget().getChildCount();

		for (int t = 0; t < numberOfTabs; t++) {
			// A final copy of the index is needed so that each touch listener captures its own tab
			// number.
			final int currentTab = t;

			tabHost.getTabWidget().getChildAt(t)
					.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The touch listener runs before the indicator handles the release, so
							// getCurrentTab still returns the tab that was selected before this
							// tap.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								// Tapping the already selected tab resets it to its default content
								int lastTab = tabHost.getCurrentTab();
								if(lastTab == currentTab) {
									
									// The match is on the exact class, so only a TabGroup, News or
									// Info activity that is currently showing is reset.
									if (TabGroup.class.equals(getCurrentActivity().getClass())) {
										TabGroup tg = ((TabGroup) getCurrentActivity());
										tg.startDefaultActivity();	
									}
									
									if (News.class.equals(getCurrentActivity().getClass())) {
										News tg = ((News) getCurrentActivity());
										tg.loadDefaultUrl();	
									}
									if (Info.class.equals(getCurrentActivity().getClass())) {
										Info tg = ((Info) getCurrentActivity());
										tg.loadDefaultUrl();	
									}
								}

							}
							// Returning false leaves the event unconsumed, so the normal tab
							// selection still happens.
							return false;
						}
					});
		}
	}     

	@Override
	public void onBackPressed() {
		// Takes an entry from the tab history. A non-negative index switches to that tab, and any
		// other value falls through to the default back action.
		int tab = utils.removeTabFromHistorial();
		
		if (tab >= 0)
			tabHost.setCurrentTab(tab);
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The menu_text item opens the Preferences screen. Every item is then passed on to the
			// superclass, whose result is returned.
			case R.id.menu_text:
				Intent i = new Intent(PubliBike.this, Preferences.class);
				startActivity(i);
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A Handler created without a Looper binds to the thread that builds the activity, so the
	 * splash message is handled on that thread.
	 */
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:

				if (rl_splash != null)
					rl_splash.setVisibility(View.GONE);
				
				// Any exception from the dialog or from tab setup is printed and swallowed, and
				// the activity stays open.
				try {
					initialDialog();
					initControls();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
