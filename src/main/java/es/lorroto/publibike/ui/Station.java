/*
 * Shows the detail screen for one rental terminal or one reseller, chosen by the "terminalid" or
 * "resellerid" intent extra. onCreate binds the views and starts LoadInfo. LoadInfo loads
 * terminals, groups and resellers in the background, then calls fillStationInfo on the main thread
 * to fill in the name, address, counts, image, distance and favourite toggle. The shared helper
 * holds the current location: onResume seeds it from the last network fix, and onLocationChanged
 * refreshes it from GPS while the screen is resumed. The location and route buttons open the map
 * screens through the parent TabGroup when there is one, otherwise as a new activity.
 */
package es.lorroto.publibike.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import es.lorroto.publibike.classes.Groups;
import es.lorroto.publibike.classes.Reseller;
import es.lorroto.publibike.classes.Resellers;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.classes.Terminals;
import es.lorroto.publibike.helper.Helper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * terminal and reseller stay null until fillStationInfo runs, and the button handlers check for
 * that; the view fields are all assigned in onCreate.
 */
public class Station extends TabChildActivity implements LocationListener {
	/**
	 * Shared Helper instance whose currentLocation, startTerminal and endTerminal fields carry
	 * state between this screen and the map screens.
	 */
	Helper helper = Helper.getHelper();
	Terminals terminals;
	Groups groups;
	Resellers resellers;
	Terminal terminal;
	Reseller reseller;
	
	TableLayout tbl_board1;
    TableLayout tbl_board2;
    LinearLayout rl_sv;
    RelativeLayout rl_location;
	TableRow tr_ebike_rent;
	TableRow tr_velo_rent;
	TableRow tr_ebike_slot;
	TableRow tr_velo_slot;
	TableRow tr_mix_slot;
	TextView tv_status_value; 
	TextView tv_name; 
	TextView tv_street; 
	TextView tv_location;
	TextView tv_status;
	TextView tv_network_value;
	TextView tv_network;
    TextView tv_nr_bike;
    TextView tv_nr_velo;
    TextView tv_nr_bike_soft;
    TextView tv_nr_velo_soft;
    TextView tv_nr_mix_soft;
    ImageView iv_station;
    TextView tv_infotext;
	Button btn_order;
	
	TextView tv_distance;
	TextView tv_distance_value;
	TextView tv_opentext;
    ImageButton ib_location;
    ToggleButton btn_fav;
    SharedPreferences sp;
    ScrollView sv_info;
    ImageView iv_scroll_down;
    ImageView iv_status;
	
	LocationManager lm;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.station);      
        
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Started before the views are bound, which works because onPostExecute runs on the main
        // thread, and that thread is busy until onCreate returns, so every findViewById below is
        // done before fillStationInfo uses the fields.
        LoadInfo loadinfo = new LoadInfo();
        loadinfo.execute();
                
        tbl_board1 = (TableLayout) findViewById(R.id.tbl_board1); 
        tbl_board2 = (TableLayout) findViewById(R.id.tbl_board2); 
        rl_sv = (LinearLayout) findViewById(R.id.rl_sv); 
        tr_ebike_rent = (TableRow) findViewById(R.id.tr_ebike_rent); 
        tr_velo_rent = (TableRow) findViewById(R.id.tr_velo_rent); 
        tr_ebike_slot = (TableRow) findViewById(R.id.tr_ebike_slot); 
        tr_velo_slot = (TableRow) findViewById(R.id.tr_velo_slot); 
        tr_mix_slot = (TableRow) findViewById(R.id.tr_mix_slot); 
        tv_name = (TextView) findViewById(R.id.tv_name); 
        tv_street = (TextView) findViewById(R.id.tv_street); 
        tv_location = (TextView) findViewById(R.id.tv_location); 
        tv_status = (TextView) findViewById(R.id.tv_status); 
        tv_status_value = (TextView) findViewById(R.id.tv_status_value);
        tv_network_value = (TextView) findViewById(R.id.tv_network_value);
        tv_network = (TextView) findViewById(R.id.tv_network);
        tv_nr_bike = (TextView) findViewById(R.id.tv_nr_bike);
        tv_nr_velo = (TextView) findViewById(R.id.tv_nr_velo); 
        tv_nr_bike_soft = (TextView) findViewById(R.id.tv_nr_bike_soft);
        tv_nr_velo_soft = (TextView) findViewById(R.id.tv_nr_velo_soft); 
        tv_nr_mix_soft = (TextView) findViewById(R.id.tv_nr_mix_soft); 
        iv_station = (ImageView) findViewById(R.id.iv_station);
        tv_infotext = (TextView) findViewById(R.id.tv_infotext);
        tv_opentext = (TextView) findViewById(R.id.tv_opentext);
        
        tv_distance = (TextView) findViewById(R.id.tv_distance);
        tv_distance_value = (TextView) findViewById(R.id.tv_distance_value);
        
        iv_scroll_down = (ImageView) findViewById(R.id.iv_scroll_down);
        
        sv_info = (ScrollView)findViewById(R.id.sv_info);
        sv_info.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Re-checks the scroll-down arrow on each move event; returning false leaves the event to
        // the ScrollView, so it still scrolls.
        sv_info.setOnTouchListener(new View.OnTouchListener() {
			   @Override
			   public boolean onTouch(View view, MotionEvent event) {
				   if (event.getAction() == MotionEvent.ACTION_MOVE)
				      setScrollDownVisible();
			     return false;
			    }
		});
        iv_status = (ImageView) findViewById(R.id.iv_status);
        // Before the first layout both heights read 0, so content_height > height is false and the
        // arrow starts hidden.
        setScrollDownVisible();
        
        /**
         * Reserve button
         */
        btn_order = (Button) findViewById(R.id.btn_order); 
        btn_order.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	   // terminal is still null while loading or when a reseller is shown, so a click then
        	   // does nothing.
        	   if (terminal != null) {
	        	   String lang = getResources().getString(R.string.lang);
	               // Fills the {lang} and {terminalid} placeholders of the order URL with the
	               // resource language string and this terminal's id.
	               String url = Helper.ORDER_URL.replace("{lang}", lang).replace("{terminalid}", terminal.terminalid);
	               Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	               startActivity(i);   
        	   }
           }
	    });
        
        /**
         * Location button
         */
        ib_location = (ImageButton) findViewById(R.id.ib_location); 
        ib_location.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
        	   // getParent() is null when this activity is not hosted in a TabGroup, which selects
        	   // the startActivity branch below.
        	   TabGroup parent = (TabGroup)getParent();
        	   Intent i = new Intent(Station.this, Map.class);         	   
        	   // A terminal id wins over a reseller id under the same "center_terminalid" key;
        	   // with neither loaded the map opens without the extra.
        	   if (terminal != null)
        		   i.putExtra("center_terminalid", terminal.terminalid);
        	   else if (reseller != null)
       			   i.putExtra("center_terminalid", reseller.id);
        	   if (parent != null) 
       			   parent.replaceContentView("map", i);
       		   else
       			   startActivity(i);        	   
        	   
           }
	    });
        
        btn_fav = (ToggleButton)findViewById(R.id.btn_fav);
		
		// Used by onResume and onPause to start and stop GPS updates that feed onLocationChanged.
		lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

    }
    
    /**
     * Shows the arrow only while the content is taller than the view and more than 2 px remain
     * below the current scroll. Example: content 800, view 500, y 100 gives diff 198, so the arrow
     * is visible; at y 298 diff is 0 and it is hidden.
     */
    public void setScrollDownVisible(){
  	  //check if scroll is possible
        int y = sv_info.getScrollY();
        int content_height = rl_sv.getHeight();
        
        int height = sv_info.getHeight();
        int diff = content_height - height - 2 - y;
        String debug = "sv_info current y:" 
      	  + String.valueOf(y) + " sv_height:" 
      	  + String.valueOf(height) 
      	  + " content_height:" 
      	  + String.valueOf(content_height)
      	  + " diff:"
      	  + String.valueOf(diff);
        Log.d("Scroll", debug);
        // When the content fits, diff would be negative anyway, but this branch hides the arrow
        // without relying on it.
        if (content_height > height) {        	
      	  if (diff <= 0)
      		  iv_scroll_down.setVisibility(View.GONE);
      	  else
      		  iv_scroll_down.setVisibility(View.VISIBLE);
        } else 
      	  iv_scroll_down.setVisibility(View.GONE);
    }
    
    /**
     * Called before window is displayed
     */
    protected void onResume(){
    	// Only fills a missing location, so a fix already stored in the shared helper by another
    	// screen is kept.
    	if (helper.currentLocation == null)
    		helper.currentLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	
    	boolean isGPS = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	// Updates come at most every 1000 ms and 1 m; without GPS the location stays at the seeded
    	// network fix.
    	if(isGPS)
    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 , 1, this); 
    	
    	super.onResume();
    }
  
    /**
     * Called when window is covered by another one
     */
    @Override
	protected void onPause(){
    	// Pairs with the request in onResume so this listener gets no fixes while the screen is
    	// covered.
    	lm.removeUpdates(this);
    	super.onPause();
    	
    }
    
    /**
     * Fills all information to the ui
     */
    public void fillStationInfo() {
    	// Both extras are read independently; if both are present, the reseller fill runs second
    	// and overwrites the shared name, address and favourite views.
    	String terminalid = this.getIntent().getStringExtra("terminalid");
    	if (terminalid != null) {
    		// If LoadInfo's IOException left terminals null, this throws, and the catch in
    		// onPostExecute skips the rest of the fill.
    		terminal = terminals.getTerminal(terminalid);
    		fillStationWithTerminalInfo();
    	}
    	String resellerid = this.getIntent().getStringExtra("resellerid");
    	if (resellerid != null) {
    		reseller = resellers.getReseller(resellerid);
    		fillStationWithResellerInfo();
    	}
    }
    

    /**
     * Fills the Station Ui with data of a given Terminal
     */
    public void fillStationWithTerminalInfo() {
    	// Counts, status and route use only this terminal; a terminalid not found in terminals
    	// leaves the screen as laid out.
    	if (terminal != null) {
    		if (terminal.spontannutzung)
        		btn_order.setVisibility(View.VISIBLE);
    		else
    			btn_order.setVisibility(View.GONE);
    		        	            
            /**
             * Route button
             */
            ImageButton ib_route = (ImageButton) findViewById(R.id.ib_route); 
    		// The listener is attached here, after loading, so it reads the loaded terminal field
    		// at click time.
    		ib_route.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            	   // Both route ends are cleared first, so a failed attempt without a location
            	   // never leaves a stale start from an earlier screen.
            	   helper.startTerminal = null;
		           helper.endTerminal = null;
		           
		           if (helper.currentLocation != null) {
		        	   helper.startTerminal = terminal;
		               Intent i = new Intent(Station.this, MapSearch.class);
		               i.putExtra("viewRoute", 2);
		               i.putExtra("filter", 0);
		               TabGroup parent = (TabGroup) getParent();
		        	   
		        	   if (parent != null) 
		        		   parent.replaceContentView("mapsearch", i);
		        	   else
		        		   startActivity(i); 
		           } else
		        	   Toast.makeText(Station.this, R.string.no_current_position, Toast.LENGTH_LONG).show();		              	         	   
                }
    	    });
	       
	        // Status icon, text and colour all come from the terminal's own status getters.
	        iv_status.setImageDrawable(terminal.getStatusIcon(this));
	        tv_name.setText(terminal.name);
	        tv_street.setText(terminal.street);
	        // Checked after trim because the setter may store whitespace, and is then hidden.
	        if (tv_street.getText().toString().trim().isEmpty())
	        	tv_street.setVisibility(View.GONE);
	        tv_location.setText(terminal.zip + " " + terminal.city);
	        // With empty zip and city the text is " ", which trims to empty and hides the line.
	        if (tv_location.getText().toString().trim().isEmpty())
	        	tv_location.setVisibility(View.GONE);
	        tv_status_value.setText(terminal.getStringStatus(this));
	        tv_status_value.setTextColor(terminal.getStatusTextColor(this));
	                
	        String group_names = terminal.getGroupNames(groups);
			// Only the value is hidden; the tv_network label is left as it is.
			if (group_names.isEmpty())
				tv_network_value.setVisibility(View.GONE);
			else
				tv_network_value.setText(group_names);
	        
	        // Type 1 feeds the velo rent row and type 2 the ebike rent row; each row is shown only
	        // when the terminal has info for that type.
	        if (terminal.hasBikesInfo(1)) {
	        	tr_velo_rent.setVisibility(View.VISIBLE);
	        	tv_nr_velo.setText(String.valueOf(terminal.getBikeAvailable(1)));
	        }
	        else
	        	tr_velo_rent.setVisibility(View.GONE);
	        	
	        if (terminal.hasBikesInfo(2)) {
	        	tr_ebike_rent.setVisibility(View.VISIBLE);
	        	tv_nr_bike.setText(String.valueOf(terminal.getBikeAvailable(2)));
	        }
	        else
	        	tr_ebike_rent.setVisibility(View.GONE);
	        
	        // For free holders, type 1 feeds the velo slot row, 2 the ebike slot row and 3 the
	        // mixed slot row.
	        if (terminal.hasBikeholdersInfo(1)) {
	        	tr_velo_slot.setVisibility(View.VISIBLE);
	        	tv_nr_velo_soft.setText(String.valueOf(terminal.getBikeHoldersFree(1)));
	        }
	        else
	        	tr_velo_slot.setVisibility(View.GONE);
	        	
	        if (terminal.hasBikeholdersInfo(2)) {
	        	tr_ebike_slot.setVisibility(View.VISIBLE);
	        	tv_nr_bike_soft.setText(String.valueOf(terminal.getBikeHoldersFree(2)));
	        }
	        else
	        	tr_ebike_slot.setVisibility(View.GONE);
	        
	        if (terminal.hasBikeholdersInfo(3)) {
	        	tr_mix_slot.setVisibility(View.VISIBLE);
	        	tv_nr_mix_soft.setText(String.valueOf(terminal.getBikeHoldersFree(3)));
	        }
	        else
	        	tr_mix_slot.setVisibility(View.GONE);
	        	         
	        String atext;
	        if (terminal.opentext.isEmpty())
	        	atext = "";
	        else
	        	atext = terminal.opentext;
	        tv_opentext.setText(atext);
	        tv_infotext.setText(terminal.infotext);
	        
	        // The image is fetched off the main thread; until it arrives, iv_station keeps its
	        // layout drawable.
	        LoadBitmap loadBitmap = new LoadBitmap(terminal);
	        loadBitmap.execute();
	        
	        //show Distance
	        if (helper.currentLocation != null) {
		        tv_distance.setVisibility(View.VISIBLE);
		        tv_distance_value.setVisibility(View.VISIBLE);
		        
		        // The distance is computed once per fill from the helper's location, so later
		        // fixes from onLocationChanged don't change the shown text.
		        float dist = terminal.getDistanceToPos(helper.currentLocation.getLatitude(), 
		     		   helper.currentLocation.getLongitude());
				   
				// The distance is divided by 1000 and formatted with up to two decimals, with
				// trailing zeros dropped: 1234.5 becomes "1.23" and 2000 becomes "2", each
				// followed by the km suffix resource.
				DecimalFormat df = new DecimalFormat("#.##");		
				String km = df.format(dist / 1000) + getResources().getString(R.string.distance_km);
				
				tv_distance_value.setText(km); 
	        } else {
	        	tv_distance.setVisibility(View.GONE);
		        tv_distance_value.setVisibility(View.GONE);
	        }
			        
	        // Favourite terminals are stored as one comma-separated string with a trailing comma,
	        // such as "12,34,".
	        String favorites = this.sp.getString("favorites", "");
	        // String.split drops trailing empty strings, so "12,34," gives [12, 34] and an exact
	        // id match sets the toggle.
	        this.btn_fav.setChecked(Arrays.asList(favorites.split(",")).contains(terminal.terminalid));
							
	        // Attached after setChecked so restoring the saved state on the first fill doesn't
	        // write the preference back.
	        this.btn_fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   @Override
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				   String favorites = sp.getString("favorites", "");
				   // The preference is re-read on each toggle, so ids saved from other screens
				   // since the fill are kept.
				   String[] set = favorites.split(",");
				   SharedPreferences.Editor editor = sp.edit();
				   
				   String new_favorites = "";
				   // Checking appends the id only if it is absent: "12,34," with id 56 becomes
				   // "12,34,56,"; a repeat check leaves it unchanged.
				   if (isChecked) {
					   new_favorites = favorites;
					   
					   boolean exists = false;				   
					   for (String fav : set) 
						   if (fav.equals(terminal.terminalid))
							   exists = true;
					   if (!exists)
						   new_favorites += terminal.terminalid + ",";
				   } else {				   
					   // Unchecking rebuilds the list without the id and without empty pieces:
					   // "12,34," minus 34 becomes "12,", and "" stays "".
					   for (String fav : set)
						   if (!fav.equals(terminal.terminalid) && !fav.isEmpty())
						   new_favorites += fav + ",";
				   }
				   editor.putString("favorites", new_favorites);						   	
				   // commit writes synchronously on the main thread, so the new list is stored
				   // before the handler returns.
				   editor.commit();
			   }	
	        });
	             	              
    	}
    }
    
    /**
     * Fills the same layout for a reseller, hiding the order button, status, network and bike
     * boards, and storing favourites under a separate key.
     */
    public void fillStationWithResellerInfo() {
    	if (reseller != null) {
    		
    		// Ordering is only offered for terminals that allow it, so resellers never show it.
    		btn_order.setVisibility(View.GONE);
    		
    		/**
             * Route button
             */
            ImageButton ib_route = (ImageButton) findViewById(R.id.ib_route); 
    		ib_route.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
            	   helper.startTerminal = null;
		           helper.endTerminal = null;
		           
		           if (helper.currentLocation != null) {

		        	   // A reseller is stored as the route start, so Reseller must be assignable
		        	   // to the helper's terminal field type.
		        	   helper.startTerminal = reseller;
		               
		               Intent i = new Intent(Station.this, MapSearch.class);
		               i.putExtra("viewRoute", 2);
		               i.putExtra("filter", 0);
		               TabGroup parent = (TabGroup) getParent(); 
		        	   if (parent != null) 
		        		   parent.replaceContentView("mapsearch", i);
		        	   else
		        		   startActivity(i); 
		           } else
		        	   Toast.makeText(Station.this, R.string.no_current_position, Toast.LENGTH_LONG).show();		              	         	   
                }
    	    });
	        	        
	        tv_name.setText(reseller.name);
	        tv_street.setText(reseller.street);
	        tv_location.setText(reseller.zip + " " + reseller.city);
	        // Status text and network are hidden, but the status icon is still set from the
	        // reseller below.
	        tv_status.setVisibility(View.GONE);
	        tv_status_value.setVisibility(View.GONE);
	        tv_network_value.setVisibility(View.GONE);
	        tv_network.setVisibility(View.GONE);
	        
	        //hide Board
	        tbl_board1.setVisibility(View.GONE);
	        // Both board tables hold the bike and slot counts, which are only filled for
	        // terminals.
	        tbl_board2.setVisibility(View.GONE);
		        
	        iv_status.setImageDrawable(reseller.getStatusIcon(this));
	        
	        String atext;
	        if (reseller.opentext.isEmpty())
	        	atext = "";
	        else
	        	atext = reseller.opentext;
	        tv_opentext.setText(atext);
	        tv_infotext.setText(reseller.infotext);
	        
	        // Passing a reseller to the Terminal constructor relies on the same type relation as
	        // the route start above.
	        LoadBitmap loadBitmap = new LoadBitmap(reseller);
	        loadBitmap.execute();
	                
	        //show Distance
	        if (helper.currentLocation != null) {
		        tv_distance.setVisibility(View.VISIBLE);
		        tv_distance_value.setVisibility(View.VISIBLE);
		        
		        float dist = reseller.getDistanceToPos(helper.currentLocation.getLatitude(), 
		     		   helper.currentLocation.getLongitude());
				   
				DecimalFormat df = new DecimalFormat("#.##");		
				String km = df.format(dist / 1000) + getResources().getString(R.string.distance_km);
				
				tv_distance_value.setText(km); 
	        } else {
	        	tv_distance.setVisibility(View.GONE);
		        tv_distance_value.setVisibility(View.GONE);
	        }
			        
	        // "favorites_r" keeps reseller ids apart from terminal ids, using the same
	        // comma-separated format with a trailing comma.
	        String favorites = this.sp.getString("favorites_r", "");
	        this.btn_fav.setChecked(Arrays.asList(favorites.split(",")).contains(reseller.id));
							
	        this.btn_fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			   @Override
	           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				   String favorites = sp.getString("favorites_r", "");
				   String[] set = favorites.split(",");
				   SharedPreferences.Editor editor = sp.edit();
				   
				   String new_favorites = "";
				   if (isChecked) {
					   new_favorites = favorites;
					   
					   boolean exists = false;				   
					   for (String fav : set) 
						   if (fav.equals(reseller.id))
							   exists = true;
					   if (!exists)
						   new_favorites += reseller.id + ",";
				   } else {				   
					   for (String fav : set)
						   if (!fav.equals(reseller.id) && !fav.isEmpty())
						   new_favorites += fav + ",";
				   }
				   editor.putString("favorites_r", new_favorites);						   	
				   editor.commit();
			   }	
	        });  
	       
    	}
    }
    
    
    //Async task loading terminals, groups and resellers
    public class LoadInfo extends AsyncTask<Void, Void, Void> {
       
    
           @Override
           protected void onPreExecute() {
        	   // Dialog 0 is shown on the parent before loading and dismissed in onPostExecute
        	   // after filling.
        	   showParentDialog(0);
               super.onPreExecute();
           }

           @Override
           protected Void doInBackground(Void... params) {

               try {
            	   // On IOException, the fields loaded before the failure keep their new values
            	   // and the rest keep their old ones, which are null on the first load.
            	   terminals = helper.getTerminals(Station.this);
            	   groups = helper.getGroups(Station.this);
            	   resellers = helper.getResellers(Station.this);
                   
               } catch (IOException ex) {
                   ex.printStackTrace();
               }
               return null;
           }

           @Override
           protected void onPostExecute(Void result) {
        	   super.onPostExecute(result);

				// Any exception from filling is printed, so the next line still runs and the
				// dialog is always dismissed.
				try {	
					fillStationInfo();	
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dismissParentDialog(0);

           }
    }
    
    /**
     * Loads a station image in the background for the given terminal or reseller, then sets it and
     * its content description on the main thread.
     */
    private class LoadBitmap extends AsyncTask<Void, Void, Void> {
    	Bitmap bm;
        Terminal terminal;
		
        public LoadBitmap(Terminal terminal) {
            this.terminal = terminal;
        }
        @Override
        protected void onPreExecute() {
     	   super.onPreExecute();
        }

		@Override
		protected Void doInBackground(Void... params) {
			 // getBitmap runs here, on a worker thread, and must not touch views.
			 bm = terminal.getBitmap();
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			// A null bitmap keeps the current image, but the content description is still set.
			if (bm != null)
				iv_station.setImageBitmap(bm);
			iv_station.setContentDescription(terminal.infotext);
	        super.onPostExecute(result);
		}
		
    }
    
    @Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored, so the last known location stays in the shared helper; this only
		// stores the fix and redraws nothing.
		if (location != null) {
			helper.currentLocation = location;
			}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Shows a dialog of the parent activity
	 */
	public void showParentDialog(int id) {
		// Dialog ids are created and managed by the parent activity, so this needs a parent to be
		// present.
		getParent().showDialog(id);
	}
	
	public void dismissParentDialog(int id) {
		getParent().dismissDialog(id);
	}
	
}
