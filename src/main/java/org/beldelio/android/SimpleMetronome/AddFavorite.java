/*
 * An activity that saves the current tempo, and optionally the accent beat, as a named favorite,
 * and also lets the user delete saved favorites. It reads the "bpm" and "current_accent" extras
 * from the launching intent. Favorites come from SimpleMetronome preferences as a TreeMap, so they
 * are shown as "bpm: name" in sorted key order. A tapped row's position is turned back into a key
 * by walking that same sorted map. Add stores a JSON object with bpm and accent_beat under the
 * trimmed name and returns RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package org.beldelio.android.SimpleMetronome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFavorite extends Activity {
	private int mBPM;
	private ListView mFavoritesLV;
	private int mCurrentAccent;
	private EditText mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_favorite);
		setTitle(R.string.add_favorite_title);
		mName = (EditText)findViewById(R.id.favorite_name);
		// The intent must carry extras; a missing key reads as 0.
		mBPM = getIntent().getExtras().getInt("bpm");
		mCurrentAccent = getIntent().getExtras().getInt("current_accent");

		TextView bpmdisplay = (TextView)findViewById(R.id.bpm);
		bpmdisplay.setText("" + mBPM);

		setFavoritesList();
		setButtonActions();
		setCurrentAccentCheckbox();
	}
	
	private void setCurrentAccentCheckbox() {
		LinearLayout ll = (LinearLayout)findViewById(
				R.id.favorite_checkbox_container);
		CheckBox cb = (CheckBox)findViewById(R.id.save_accent_checkbox);
		
		// An accent of 0 means none is set, so the save-accent option is hidden. Otherwise it
		// starts checked.
		if(mCurrentAccent == 0)
			ll.setVisibility(View.GONE);
		else cb.setChecked(true);
	}

	private void setFavoritesList() {
		final TreeMap<String,JSONObject> favorites = 
			SimpleMetronome.getFavoritesFromPrefs( this );

		ArrayList<String> displayItems = new ArrayList<String>();

		// A JSONException on any entry ends the loop, and the rows built before it are still
		// shown.
		try {
			Iterator<Map.Entry<String, JSONObject>> it = favorites.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, JSONObject> pairs = it.next();
				String bpm = pairs.getValue().getInt("bpm") + "";
				String name = pairs.getKey();

				displayItems.add(bpm + ": " + name);
			}
		} catch (JSONException ex) {
			Toast.makeText(
					this.getApplicationContext(), 
					"Problem adding favorite: " + ex.toString(), 
					Toast.LENGTH_LONG
			).show();
		}

		mFavoritesLV = (ListView)findViewById(R.id.favorites_list);
		
		// A new adapter is built on every call, so after a removal the list matches the stored
		// preferences.
		ArrayAdapter<String> aa = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, displayItems);

		mFavoritesLV.setAdapter(aa);
		mFavoritesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int pos, long id) {
				confirmRemoveItem(pos);
			}
		});
	}

	private void confirmRemoveItem(final int idx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Really remove this favorite?")
		       .setCancelable(false)
		       .setPositiveButton(
		    		   "Yes", 
		    		   new DialogInterface.OnClickListener() {
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   removeFavoriteAtIndex(idx);
		    			   }
		    		   }
		       )
		       .setNegativeButton(
		    		   "No", 
		    		   new DialogInterface.OnClickListener() {
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   dialog.cancel();
		    			   }
		    		   }
		       );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Reloads preferences and walks them in the same sorted order used for display, so position
	 * idx names the same key. For example, with keys "Fast" and "slow", uppercase sorts first, so
	 * position 1 is "slow".
	 */
	private void removeFavoriteAtIndex(int idx) {
		TreeMap<String,JSONObject> favorites = 
			SimpleMetronome.getFavoritesFromPrefs( this );

		Iterator<Map.Entry<String, JSONObject>> it = favorites.entrySet().iterator();
		int i = 0;
		String remove = null;
		
		while (it.hasNext()) {
			Map.Entry<String, JSONObject> pairs = it.next();
			
			if( i == idx ) {
				remove = pairs.getKey();
				break;
			}
			++i;
		}
		
		// A position past the end leaves remove null, and nothing is changed.
		if( remove != null ) {
			favorites.remove( remove );
			SimpleMetronome.putFavoritesToPrefs(this, favorites);
			setFavoritesList();
		}
	}

	/**
	 * Runs after setContentView, which wires the empty view so it shows while there are no
	 * favorites.
	 */
	public void onContentChanged() {
		super.onContentChanged();

		View empty = findViewById(R.id.empty);
		ListView list = (ListView)findViewById(R.id.favorites_list);

		list.setEmptyView( empty );        
	}

	private void setButtonActions() {
		Button cancel = (Button)findViewById(R.id.cancel_button);

		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				setResult(RESULT_CANCELED);
				AddFavorite.this.finish();
			}
		});

		Button add = (Button)findViewById(R.id.add_button);

		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Surrounding spaces are removed. A blank name shows an error and keeps the
				// activity open.
				String name = mName.getText().toString().trim();
				
				if( name.length() == 0 ) {
					errorDialog("Please enter a name for this favorite.");
				} else {
				
					addNameToPreferences( name );
					
					setResult(RESULT_OK);
					AddFavorite.this.finish();
				
				}
			}
		});
	}

	private void addNameToPreferences(String name) {
		int accent_beat = mCurrentAccent;
    	
		JSONObject data = new JSONObject();
		
		try {
			data.put("bpm", mBPM);
			
			// The accent is kept only when the box is checked; otherwise, or when no accent was
			// set, 0 is stored.
			if( mCurrentAccent > 0 ) {
				CheckBox cb = (CheckBox)findViewById(R.id.save_accent_checkbox);

				accent_beat = 
					(cb.isChecked()) ? mCurrentAccent : 0 ;
			}  
			
			data.put("accent_beat", accent_beat);

		} catch (JSONException ex) {
			Toast.makeText(
					this.getApplicationContext(), 
					"Problem retrieving favorites: " + ex.toString(), 
					Toast.LENGTH_LONG
			).show();
		}
		
		TreeMap<String,JSONObject> favorites = 
			SimpleMetronome.getFavoritesFromPrefs( this );

		// A favorite with the same name is replaced, since names are the map keys.
		favorites.put(name, data);
		
		SimpleMetronome.putFavoritesToPrefs(this, favorites);
	}

	private void errorDialog( String message ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setNeutralButton(
		    		   "Dismiss", 
		    		   new DialogInterface.OnClickListener() {
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   dialog.cancel();
		    			   }
		    		   }
		       );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
