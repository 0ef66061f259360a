/*
 * Lists the user's favourite terminals and resellers and rebuilds the list on every resume with a
 * background task. On the UI thread the task reads the favorites and favorites_r preference
 * strings and clears the list. In the background it resolves them through the Helper into the
 * activity's terminals and resellers fields. Back on the UI thread it adds one row per item and
 * shows the empty-state text when nothing was found. A progress dialog with id 0 is shown on the
 * parent activity while the task runs.
 */
package es.lorroto.publibike.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.lorroto.publibike.classes.Reseller;
import es.lorroto.publibike.classes.Terminal;
import es.lorroto.publibike.helper.Helper;

import java.io.IOException;
import java.util.List;

/**
 * Favorite terminals and resellers
 */
public class Favorites extends TabChildActivity {

	LinearLayout ll_items;
	TextView tv_nofavs;
	SharedPreferences sp;
	Helper helper = Helper.getHelper();
	String favorites, favorites_r;
	List<Terminal> terminals;
	List<Reseller> resellers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.favorites);

        ll_items = (LinearLayout)findViewById(R.id.ll_items);
        tv_nofavs = (TextView)findViewById(R.id.tv_nofavs);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		ListFavorites listFavorites = new ListFavorites();
		listFavorites.execute();
		
		super.onResume();
	}
	
	private class ListFavorites extends AsyncTask<Void, Void, Void> {

		/**
		 * Captured when the task is constructed; used both to show and to remove dialog 0.
		 */
		Activity parent = getParent();
		
		public ListFavorites() {}

		@Override
		protected void onPreExecute() {
			favorites = sp.getString("favorites", "");
			favorites_r = sp.getString("favorites_r", "");
			ll_items.removeAllViews();
			parent.showDialog(0);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// If a call throws IOException, the field it would have set keeps whatever an
				// earlier load left in it, or null on the first load.
				terminals = helper.getFavorites(Favorites.this, favorites);
				resellers = helper.getFavoriteResellers(Favorites.this, favorites_r);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Stays true only when every non-null list is empty, so two null lists also show the
			// empty text.
			boolean no_items = true;
			if (terminals != null){
				no_items = no_items && terminals.size() == 0;
				for (Terminal t : terminals){
					ViewGroup vg = t.getFavouriteItem(Favorites.this, t);
					ll_items.addView(vg);
				}
			}
			if (resellers != null){
				no_items = no_items && resellers.size() == 0;
				for (Reseller r : resellers){
					ViewGroup vg = r.getFavouriteItem(Favorites.this, r);
					ll_items.addView(vg);
				}
			}
			if (no_items){
				tv_nofavs.setVisibility(View.VISIBLE);
			}
			else {
				tv_nofavs.setVisibility(View.GONE);
			}
			parent.removeDialog(0);
			super.onPostExecute(result);
		}		
	}

	@Override
	public void onBackPressed() {
		// Back is passed to the parent activity.
		getParent().onBackPressed();
	}
}
