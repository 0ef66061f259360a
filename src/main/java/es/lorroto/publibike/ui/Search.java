/*
 * Activity shown inside a tab group that searches terminals and resellers around a typed place and
 * narrows the results with four toggles that behave like radio buttons. Each search runs on an
 * AsyncTask: it loads all lists through the shared Helper, merges resellers into the terminal
 * list, then filters by a distance read from settings; the UI thread then renders the list. A
 * filter click re-renders the loaded results when the query text is unchanged and searches again
 * when it changed. Each distinct filter is pushed onto a history that the back button unwinds.
 * While resumed, GPS updates keep Helper's current location fresh.
 */
package es.lorroto.publibike.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import es.lorroto.publibike.classes.Groups;
import es.lorroto.publibike.classes.Resellers;
import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.helper.Helper;
import es.lorroto.publibike.helper.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Search extends TabChildActivity implements LocationListener {
	
	/**
	 * Static, so the last loaded lists outlive this instance; reassigned from Helper on every
	 * background load.
	 */
	public static Terminals terminals;
	public static Resellers resellers;
	public static Groups groups;
	
	EditText et_search;
	
	
	//Buttons
	ToggleButton tb_rent;
	ToggleButton tb_return;
	ToggleButton tb_alle;
	ToggleButton tb_network;
	
	Button btn_ar;
	Button btn_map;
	
	ToggleButton btn_route;
	
	//Top
	LinearLayout ll_items;
	LinearLayout ll_buttons;
	LinearLayout ll_search;
	LinearLayout ll_refresh;
	
	ImageButton ib_search;
	ImageButton btn_refresh;
	
	TextView tv_empty;
	
	//Filters
	public final static int FILTER_ALL = 0;
	/**
	 * Together with FILTER_ALL, these codes go to applyFilters, deflateSearchList and the "filter"
	 * extra for the map and AR screens; FILTER_ALL is also the fallback when no toggle is checked.
	 */
	public final static int FILTER_RETURN = 1;
	public final static int FILTER_RENT = 2;
	public final static int FILTER_NETWORK = 3;

	
	//Group Filter
	public String group_filter;
	
	Helper helper = Helper.getHelper();
	Utils utils = Utils.getUtils();
	
	LocationManager lm;
	
	/**
	 * Time the last search finished; ShowItemsByFilter searches again once this is more than 15
	 * minutes old, except under the network filter.
	 */
	Date last_time;
	double distance;
	
	/**
	 * Query text the current results were filtered with; filter toggles compare it
	 * case-insensitively with the search field.
	 */
	public String last_search;
	SharedPreferences settings;
	
	/**
	 * Filters in the order chosen, never with two equal neighbours; starts with FILTER_NETWORK and
	 * is popped by onBackPressed.
	 */
	ArrayList<Integer> filter_history;
	
	boolean has_results = false;
	boolean googlesearch = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search);
		filter_history = new ArrayList<Integer>();
		
		// Set to now, so a re-render within 15 minutes of creation does not start another search.
		last_time = Calendar.getInstance().getTime();
		settings = utils.getSettings(this);
		
		//Top elements
		et_search = (EditText) findViewById(R.id.et_search);
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		tv_empty.setVisibility(View.GONE);
		
		//Lists and sections
		ll_items = (LinearLayout) findViewById(R.id.ll_items);
		ll_buttons = (LinearLayout) findViewById(R.id.ll_buttons);
		ll_search = (LinearLayout) findViewById(R.id.ll_search);
		
		ll_refresh = (LinearLayout) findViewById(R.id.ll_refresh);
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		
		
		
		//ToggleButtons
		tb_alle = (ToggleButton) findViewById(R.id.tb_alle);
		tb_rent = (ToggleButton) findViewById(R.id.tb_rent);
		tb_return = (ToggleButton) findViewById(R.id.tb_return);
		tb_network = (ToggleButton) findViewById(R.id.tb_network);
		
		//Nav route
		btn_route = (ToggleButton) findViewById(R.id.btn_route);
		// Unchecking drops the chosen route start, restoring its purple background, along with the
		// end; checking starts a fresh selection and shows dialog 2 unless it is turned off in
		// settings.
		btn_route.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked) {
					if(helper.startTerminal!=null) {
						helper.startTerminal.setSearchItemBackground(R.drawable.ll_purple);
						helper.startTerminal = null;
						helper.endTerminal = null;
					}
				} else {
					helper.startTerminal = null;
					helper.endTerminal = null;
					showABDialog();
				}
			}
		});
		
		
		
		//Listeners for ToggleButton
		tb_alle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ToggleButton flips its state before onClick runs, so this is the new state.
				// Clicking the active toggle unchecks it, and the else branch checks it again, so
				// one filter always stays on.
				boolean isChecked = tb_alle.isChecked();
				if(isChecked) {
					tb_rent.setChecked(false);
					tb_return.setChecked(false);
					tb_network.setChecked(false);
					
					// Same query as the last search reuses the loaded results; edited text needs a
					// new search. Example: last_search "Bern" and field "bern" only re-render.
					if(et_search.getText().toString().equalsIgnoreCase(last_search))
						ShowItemsByFilter();
					else 
						performSearch();
					
					// addFilterToHistory ignores a repeat of the filter already last in the
					// history.
					addFilterToHistory(FILTER_ALL);
				} else
					tb_alle.setChecked(true);
			}
		});
		
		tb_rent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = tb_rent.isChecked();
				if(isChecked) {
					tb_return.setChecked(false);
					tb_alle.setChecked(false);
					tb_network.setChecked(false);
					
					if(et_search.getText().toString().equalsIgnoreCase(last_search))
						ShowItemsByFilter();
					else 
						performSearch();
					
					addFilterToHistory(FILTER_RENT);
				} else
					tb_rent.setChecked(true);
			}
		});
		
		tb_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = tb_return.isChecked();
				if(isChecked) {
					tb_alle.setChecked(false);
					tb_rent.setChecked(false);
					tb_network.setChecked(false);
					if(et_search.getText().toString().equalsIgnoreCase(last_search))
						ShowItemsByFilter();
					else 
						performSearch();
					
					addFilterToHistory(FILTER_RETURN);
				} else
					tb_return.setChecked(true);
			}
		});
		
		tb_network.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = tb_network.isChecked();
				if(isChecked) {
					tb_alle.setChecked(false);
					tb_rent.setChecked(false);
					tb_return.setChecked(false);
					// Selecting network returns to the group overview rather than one group's
					// terminals.
					group_filter = null;
					
					if(et_search.getText().toString().equalsIgnoreCase(last_search))
						ShowItemsByFilter();
					else 
						performSearch();
					
					addFilterToHistory(FILTER_NETWORK);
				} else
					tb_network.setChecked(true);
			}
		});
		
		
		
		
		//Listener for Search button
		ib_search = (ImageButton) findViewById(R.id.ib_search);
		ib_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				performSearch();
			}
		});
		
		
		//Listener for enter in search field
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			      // Returning false leaves the editor's default handling of the action in place.
			      if (actionId==EditorInfo.IME_ACTION_SEARCH){
			    	  performSearch();
			     } return false;
			  }
		});
		
		//Set the filter to Network and add to the array 
		tb_network.setChecked(true);
		filter_history.add(FILTER_NETWORK);
		
		btn_map = (Button) findViewById(R.id.btn_map);
		btn_map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Route endpoints are cleared before the map opens with the active filter.
				helper.startTerminal = null;
				helper.endTerminal = null;
				Intent i = new Intent(Search.this, MapSearch.class);
				i.putExtra("filter", getFilterApplied());
				
				TabGroup parent = (TabGroup) getParent();
				if(parent!=null) {
					parent.replaceContentView("mapsearch", i);
				} else
					startActivity(i);
				
			}
		});
		
		btn_ar = (Button) findViewById(R.id.btn_ar);
		// Hidden, so this listener only runs if the button is made visible elsewhere.
		btn_ar.setVisibility(View.GONE);
		btn_ar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				helper.startTerminal = null;
				helper.endTerminal = null;
				Intent i = new Intent(Search.this, AR.class);
				i.putExtra("filter", getFilterApplied());
				
				TabGroup parent = (TabGroup) getParent();
				if(parent!=null) {
					parent.replaceContentView("ar", i);
				} else
					startActivity(i);
				
			}
		});
		
		
		//getting the location manager
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		helper.endTerminal = null;
		helper.startTerminal = null;
		
		// Asynchronous: results are rendered after onCreate has returned.
		performSearch();
		
		// If the button starts checked, this runs the listener's unchecked branch, which finds
		// startTerminal already null.
		btn_route.setChecked(false);
		
		
		
		//Listener for refresh button
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performSearch();
			}
		});

	}
	
	/**
	 * Appends only when the filter differs from the last entry. Example: with [3, 2], adding 2
	 * leaves [3, 2], and adding 0 gives [3, 2, 0].
	 */
	private void addFilterToHistory(int filter) {
		int size = filter_history.size();
		
		if(size > 0) {
			if(filter_history.get(size-1)!=filter)
				filter_history.add(filter);
		} else
			filter_history.add(filter);
		
	}

	/**
	 * Called on the background thread. Resellers are appended to the terminal list so both are
	 * filtered and rendered as one list.
	 */
	private void search() throws IOException {
		helper.getAllObjects(this);
		
		terminals = helper.terminals;
		resellers = helper.resellers;
		groups = helper.groups;
		
		terminals.terminals.addAll(resellers.resellers);
	}
	

	/**
	 * Saves the query as last_search before filtering, which the toggles rely on. The radius is
	 * the "search_distance" setting, stored as a string, or Helper's default; a non-numeric value
	 * makes parseDouble throw, and ActionSearch's catch absorbs it.
	 */
	private void filterByDistance(boolean googleSearch) {
		String query = et_search.getText().toString();
		last_search = query;
		
		SharedPreferences settings = utils.getSettings(this);
		distance = Double.parseDouble(settings.getString("search_distance", Helper.DEFAULT_SEARCH_DISTANCE));
		
		try {
			if(googleSearch)
				helper.filterByDistanceGoogle(terminals, query, distance);
			else
				helper.filterByDistancePublibike(this, terminals, query, distance);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	private int getFilterApplied() {
		// Checks rent, then return, then network; if none is checked the result is FILTER_ALL.
		return (tb_rent.isChecked())?FILTER_RENT: (tb_return.isChecked())?FILTER_RETURN: (tb_network.isChecked())?FILTER_NETWORK: FILTER_ALL;
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves an opened network group for the group overview. Otherwise it pops the
		// current filter and clicks the previous one. Example: [3, 2, 0] drops 0 and clicks rent;
		// that click adds nothing, since 2 is already last, leaving [3, 2]. With one entry left,
		// back goes to the parent.
		if(getFilterApplied()==FILTER_NETWORK && group_filter!=null) {
			group_filter = null;
			ShowItemsByFilter();
		} else {
			int size = filter_history.size();
			if(size > 1) {
				filter_history.remove(size-1);
				
				int index = filter_history.size()-1;
				int filter = filter_history.get(index);
				
				switch (filter) {
				case FILTER_RENT:
					tb_rent.performClick();
					break;
				case FILTER_RETURN:
					tb_return.performClick();
					break;
				case FILTER_NETWORK:
					tb_network.performClick();
					break;
				default:
					tb_alle.performClick();
					break;
				}
			} else
				getParent().onBackPressed();
		}
		
	}
	
	@Override
	protected void onResume() {
		
		// The network provider's last fix is used only when no location is known yet. GPS updates
		// are then requested with a minimum interval of 1000 ms and a minimum movement of 1 m.
		if(helper.currentLocation==null)
			helper.currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(isGPS)
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		
		//Show dialog
		showDialog();
		// performClick unchecks a checked route button, which cancels an unfinished route
		// selection when the screen returns.
		if(btn_route.isChecked())
			btn_route.performClick();
		
		super.onResume();
	}
	@Override
	protected void onPause() {
		
		// Stops the GPS updates requested in onResume.
		lm.removeUpdates(this);
		super.onPause();
	}
	public void showDialog() {
		// Shows the parent's dialog 1 unless "show_search_dialog" is false; the setting defaults
		// to showing it.
		boolean show_dialog = settings.getBoolean("show_search_dialog", true);
		if(show_dialog)
			getParent().showDialog(1);
	}
	
	public void showABDialog() {
		boolean show_dialog = settings.getBoolean("show_search_dialog_ab", true);
		if(show_dialog)
			getParent().showDialog(2);
	}
	
	public void performSearch() {
		ActionSearch search = new ActionSearch();
		search.execute();
	}
	
	/**
	 * Moves focus to the result list and hides the search bar. The refresh bar is shown only on
	 * request, which ShowItemsByFilter makes while a network group is open.
	 */
	public void hide_search(boolean show_refresh) {
		ll_items.setFocusable(true);
		ll_items.setFocusableInTouchMode(true);
		ll_items.requestFocus();
		if(show_refresh)
			ll_refresh.setVisibility(View.VISIBLE);
		else
			ll_refresh.setVisibility(View.GONE);
		ll_search.setVisibility(View.GONE);
	}
	
	public void show_search() {
		ll_items.setFocusable(false);
		ll_items.setFocusableInTouchMode(false);
		
		
		ll_refresh.setVisibility(View.GONE);
		ll_search.setVisibility(View.VISIBLE);
		ll_search.requestFocus();
	}
	
	/**
	 * Under the network filter this shows either the group list, when no group is chosen, or that
	 * group's terminals with the route buttons. Under other filters it shows terminals unless the
	 * last search finished over 15 minutes ago, for example 16 minutes, in which case a new search
	 * runs and renders when it finishes.
	 */
	public void ShowItemsByFilter() {
		int filter = getFilterApplied();
		terminals.applyFilters(filter, group_filter);
		// Distances are shown only when a query has been typed.
		boolean show_distance = !et_search.getText().toString().isEmpty();
		
		//Show groups or terminals depending on the filter
		if(filter == FILTER_NETWORK) {
			hide_search(group_filter!=null);
			
			if((terminals!=null) && (group_filter!=null)) {
				terminals.deflateSearchList(this, ll_items, filter, btn_route, show_distance);
				ll_buttons.setVisibility(View.VISIBLE);
			}
				
			if((groups!=null) && (group_filter==null)) {
				groups.deflateSearchList(this, ll_items);
				ll_buttons.setVisibility(View.GONE);
			}
			
		} else {
			// Results older than 15 minutes are fetched again
			Calendar cal = Calendar.getInstance();
			cal.setTime(last_time);
			cal.add(Calendar.MINUTE, 15);
			Date limit = cal.getTime();
			Date now = new Date();
			
			
			if(now.after(limit)) {
				performSearch();
			} else {
				if(terminals!=null) {
					terminals.deflateSearchList(this, ll_items, filter, btn_route, show_distance);
					ll_buttons.setVisibility(View.VISIBLE);
					show_search();
				}
			}
		}
		
	}
	
	
	/**
	 * Loading dialog 0 is shown before the work and removed afterwards. last_time is stamped on
	 * completion, so the 15-minute window counts from when results arrive.
	 */
	public class ActionSearch extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			
			tv_empty.setVisibility(View.GONE);
			getParent().showDialog(0);
			
			super.onPreExecute();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			
			// Exceptions from loading or filtering are logged and swallowed; onPostExecute then
			// decides only from the list contents.
			try {
				search();
				
				if(terminals!=null) {
					googlesearch = true;
					
					filterByDistance(googlesearch);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			has_results = false;
			// An empty or missing result shows the empty label and then loads the full list
			// without the distance filter, so terminals still appear.
			if(terminals!=null && terminals.terminals.size()>0) {
				tv_empty.setVisibility(View.GONE);
				ShowItemsByFilter();
			} else {
				tv_empty.setVisibility(View.VISIBLE);
				
				ActionShowAllTerminals showAll = new ActionShowAllTerminals();
				showAll.execute();
			}
	
			getParent().removeDialog(0);
			last_time = Calendar.getInstance().getTime();
			super.onPostExecute(result);
		}
	
	}
	
	/**
	 * Reloads all lists without filtering them by distance and renders them under the current
	 * toggle filter.
	 */
	public class ActionShowAllTerminals extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {	
			super.onPreExecute();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				search();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			has_results = false;
			if(terminals!=null) {
				boolean hasSearchText = !et_search.getText().toString().isEmpty();
				// Distances are shown only if the search field holds text.
				terminals.deflateSearchList(Search.this, ll_items, getFilterApplied(), btn_route, hasSearchText);
			}
			
			getParent().removeDialog(0);
			super.onPostExecute(result);
		}
	
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, so the previous location is kept.
		if(location!=null)
			helper.currentLocation = location;
	}

	/**
	 * Provider and status changes need no handling here.
	 */
	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }


}
