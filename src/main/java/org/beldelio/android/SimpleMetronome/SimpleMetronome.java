/*
 * Drives the metronome screen: it starts SimpleMetronomeService, binds to it, and exchanges
 * Messenger messages with it in both directions. Control listeners turn clicks, bars, spinners and
 * the checkbox into requests through sendToService. IncomingHandler applies the service's replies
 * on the main thread, so the screen follows the service's state rather than its own guesses; the
 * start/stop button is the one exception. Each beat reaches the screen through blinkLightStatic
 * and the static mVisibleActivity. Favorites live in shared preferences as one JSON string, read
 * and written through the two static helpers that the tests also call.
 */
package org.beldelio.android.SimpleMetronome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity: starts and binds SimpleMetronomeService, sends it the user's choices and
 * shows what it reports back.
 */
public class SimpleMetronome extends Activity {
	/**
	 * Both favorites helpers open this preferences file and read or write the whole list under the
	 * PREFS_FAVORITES key.
	 */
	private static final String PREFS_NAME = "SimpleMetronome";
	private static final String PREFS_FAVORITES = "favorites";
	/**
	 * How long the beat light stays lit after the newest beat; mLightOff is posted this many
	 * milliseconds later.
	 */
	private static final int LIGHT_ON_MILLIS = 100;

	// the activity on screen, reached by blinkLightStatic from the audio thread
	private static SimpleMetronome mVisibleActivity = null;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; sendToService drops
	 * messages while it is null.
	 */
	private Messenger mService = null;
	/**
	 * Set from bindService's result, so onDestroy unregisters and unbinds only when a binding was
	 * made.
	 */
	private boolean mIsBound = false;
	/**
	 * Mirrors the service's play state, and decides whether the start/stop button sends MSG_START
	 * or MSG_STOP.
	 */
	private boolean mIsRunning = false;
	/**
	 * Last tempo the service reported; it is passed to AddFavorite as the bpm extra.
	 */
	private int mTempo;
	private int mSoundIdx = SimpleMetronomeService.SOUND_METRONOME;
	/**
	 * Beats per measure of the accent, 0 for none. It is compared with the spinner's choice so
	 * that a selection the code made itself is not sent again.
	 */
	private int mCurrentAccent = 0;
	private TextView mTempoDisplay;
	private View mBeatLight;
	private Button mStartStop;
	private SeekBar mTempoBar;
	private SeekBar mVolumeBar;
	private Spinner mSoundSpinner;
	private Spinner mAccentSpinner;

	/**
	 * Created with the activity on the main thread, so replies and blinkLightStatic's messages are
	 * handled on the UI thread. mMessenger is the replyTo address the service answers.
	 */
	final Handler mHandler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(mHandler);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mTempoDisplay = (TextView)findViewById(R.id.tempo);
		mBeatLight = findViewById(R.id.beat_light);
		mStartStop = (Button)findViewById(R.id.start_stop);
		mTempoBar = (SeekBar)findViewById(R.id.tempo_bar);
		// The bar starts at 0 and is offset by MIN_TEMPO on both read and write, so its top
		// progress stands for MAX_TEMPO.
		mTempoBar.setMax(SimpleMetronomeService.MAX_TEMPO - SimpleMetronomeService.MIN_TEMPO);
		mVolumeBar = (SeekBar)findViewById(R.id.volume_bar);
		mSoundSpinner = (Spinner)findViewById(R.id.sound);
		mAccentSpinner = (Spinner)findViewById(R.id.accent);
		setControlActions();
		mVisibleActivity = this;

		Intent serviceIntent = new Intent(this, SimpleMetronomeService.class);
		// The explicit start keeps the service alive after this activity unbinds, which lets it
		// outlive the screen; a binding alone would tie the service's life to the activity.
		startService(serviceIntent);
		mIsBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points at this instance, so a newer activity that has already
		// set itself is not unhooked.
		if (mVisibleActivity == this) mVisibleActivity = null;
		if (mIsBound) {
			// Unregistering is sent before unbindService while mService is still set, so the
			// service stops replying to a Messenger whose activity is gone.
			Message msg = Message.obtain(null, SimpleMetronomeService.MSG_UNREGISTER_CLIENT);
			msg.replyTo = mMessenger;
			sendToService(msg);
			unbindService(mConnection);
			mIsBound = false;
		}
		super.onDestroy();
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Registering with replyTo is what lets the service answer; the tests see the starting
			// tempo on screen only after this message is handled.
			Message msg = Message.obtain(null, SimpleMetronomeService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			sendToService(msg);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private void sendToService(int what, int arg1) {
		sendToService(Message.obtain(null, what, arg1, 0));
	}

	/**
	 * Does nothing before the connection exists, so a control touched before onServiceConnected
	 * has no effect.
	 */
	private void sendToService(Message msg) {
		if (mService == null) return;
		try {
			mService.send(msg);
		} catch (RemoteException e) {
			// the service is gone; onServiceDisconnected clears mService
		}
	}

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SimpleMetronomeService.MSG_TEMPO_UPDATED:
					// Setting the bar here reports fromUser false, so the bar listener does not
					// echo the tempo back to the service. For example, tempo 120 puts the bar at
					// 120 minus MIN_TEMPO.
					mTempo = msg.arg1;
					mTempoDisplay.setText("" + mTempo);
					mTempoBar.setProgress(mTempo - SimpleMetronomeService.MIN_TEMPO);
					break;
				case SimpleMetronomeService.MSG_METRONOME_RUNNING:
					setRunning(true);
					break;
				case SimpleMetronomeService.MSG_METRONOME_STOPPED:
					setRunning(false);
					break;
				case SimpleMetronomeService.MSG_AUDIO_NOT_AVAILABLE:
					setRunning(false);
					Toast.makeText(SimpleMetronome.this, R.string.audio_not_available,
							Toast.LENGTH_LONG).show();
					break;
				case SimpleMetronomeService.MSG_STOPPING_FOR_AUDIO_INTERRUPT:
					setRunning(false);
					Toast.makeText(SimpleMetronome.this, R.string.stopped_for_interruption,
							Toast.LENGTH_LONG).show();
					break;
				case SimpleMetronomeService.MSG_VOLUME_UPDATED:
					mVolumeBar.setProgress(msg.arg1);
					break;
				case SimpleMetronomeService.MSG_CHANGE_SOUND:
					// mSoundIdx is updated before setSelection, so the spinner's own callback sees
					// an equal position and sends nothing.
					mSoundIdx = msg.arg1;
					mSoundSpinner.setSelection(mSoundIdx);
					break;
				case SimpleMetronomeService.MSG_BLINK_LIGHT:
					// arg1 is 1 for the first beat of a measure, which gets the accent colour.
					mBeatLight.setBackgroundResource(
							(msg.arg1 == 1) ? R.color.light_accent : R.color.light_beat);
					// Dropping the pending turn-off restarts the 100 ms window, so the light goes
					// out only after the newest beat.
					removeCallbacks(mLightOff);
					postDelayed(mLightOff, LIGHT_ON_MILLIS);
					break;
				case SimpleMetronomeService.MSG_EXIT:
					finish();
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	private void setRunning(boolean isRunning) {
		mIsRunning = isRunning;
		mStartStop.setText(isRunning ? R.string.stop : R.string.start);
	}

	private void setControlActions() {
		mStartStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// a granted start gets no answer, so the press sets the state
				sendToService(mIsRunning ? SimpleMetronomeService.MSG_STOP
						: SimpleMetronomeService.MSG_START, 0);
				// If the service refuses audio focus, its MSG_AUDIO_NOT_AVAILABLE reply sets the
				// button back to start.
				setRunning(!mIsRunning);
			}
		});
		findViewById(R.id.dec_tempo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendToService(SimpleMetronomeService.MSG_DEC_TEMPO, 0);
			}
		});
		findViewById(R.id.inc_tempo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendToService(SimpleMetronomeService.MSG_INC_TEMPO, 0);
			}
		});
		mTempoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only user drags are sent, and progress 0 asks for MIN_TEMPO. The service clamps
				// the value and answers with MSG_TEMPO_UPDATED.
				if (fromUser) sendToService(SimpleMetronomeService.MSG_SET_TEMPO,
						progress + SimpleMetronomeService.MIN_TEMPO);
			}
			public void onStartTrackingTouch(SeekBar bar) {}
			public void onStopTrackingTouch(SeekBar bar) {}
		});
		mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Progress goes to the service unchanged; the tests expect 30 to land at 30% of
				// AudioTrack's gain range above its minimum.
				if (fromUser) sendToService(SimpleMetronomeService.MSG_SET_VOLUME, progress);
			}
			public void onStartTrackingTouch(SeekBar bar) {}
			public void onStopTrackingTouch(SeekBar bar) {}
		});
		// a Spinner also reports the selection it is given; only a new one is sent
		mSoundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				if (pos != mSoundIdx) sendToService(SimpleMetronomeService.MSG_CHANGE_SOUND, pos);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		mAccentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// position 0 is no accent, then 2 to 12 beats per measure
				int beats = (pos == 0) ? 0 : pos + 1;
				// For example, position 2 gives 3 beats. A repeat of the current value, as after
				// setAccent moves the spinner, is skipped.
				if (beats != mCurrentAccent) setAccent(beats);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		((CheckBox)findViewById(R.id.stop_on_interruptions)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton box, boolean isChecked) {
				// Checked means a loss of audio focus stops playback; unchecked keeps playing
				// through it.
				sendToService(isChecked ? SimpleMetronomeService.MSG_SET_RESPECT_AUDIO_FOCUS_LOSS
						: SimpleMetronomeService.MSG_SET_IGNORE_AUDIO_FOCUS_LOSS, 0);
			}
		});
		findViewById(R.id.add_favorite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SimpleMetronome.this, AddFavorite.class);
				// Tempo and accent are the last values the service reported or the spinner set;
				// they are not read back from the service here.
				intent.putExtra("bpm", mTempo);
				intent.putExtra("current_accent", mCurrentAccent);
				startActivity(intent);
			}
		});
		findViewById(R.id.favorites).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFavorites();
			}
		});
		findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// the activity finishes on the MSG_EXIT that comes back
				sendToService(SimpleMetronomeService.MSG_EXIT, 0);
			}
		});
	}

	private void setAccent(int beats) {
		mCurrentAccent = beats;
		// Reverses the listener's mapping: 0 stays at position 0 and n beats goes to position n-1,
		// so 6 beats becomes position 5. The listener then sees an unchanged value and does not
		// send it twice.
		mAccentSpinner.setSelection((beats == 0) ? 0 : beats - 1);
		sendToService(SimpleMetronomeService.MSG_ACCENT_BEAT_INTERVAL, beats);
	}

	private void showFavorites() {
		// favorites and displayItems are filled in the same TreeMap order, so the dialog's index
		// which picks the matching JSON entry.
		final ArrayList<JSONObject> favorites = new ArrayList<JSONObject>();
		ArrayList<String> displayItems = new ArrayList<String>();
		for (Map.Entry<String,JSONObject> entry : getFavoritesFromPrefs(this).entrySet()) {
			favorites.add(entry.getValue());
			// Each row reads bpm, colon, name, for example "80: b". optInt gives 0 for a missing
			// bpm.
			displayItems.add(entry.getValue().optInt("bpm") + ": " + entry.getKey());
		}
		if (favorites.isEmpty()) {
			Toast.makeText(this, R.string.no_favorites, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.favorites)
				.setItems(displayItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						JSONObject favorite = favorites.get(which);
						// The tempo goes through the service, which clamps it and sends
						// MSG_TEMPO_UPDATED to refresh the display. The accent is set locally and
						// sent by setAccent, where 0 means none.
						sendToService(SimpleMetronomeService.MSG_SET_TEMPO, favorite.optInt("bpm"));
						setAccent(favorite.optInt("accent_beat"));
					}
				})
				.show();
	}

	private Runnable mLightOff = new Runnable() {
		public void run() {
			mBeatLight.setBackgroundResource(R.color.light_off);
		}
	};

	/**
	 * Called from ATSoundManager's audio thread at each beat; the light is set on the UI thread.
	 * Only the newest beat waits there, so a fast loop can't pile up messages.
	 */
	static void blinkLightStatic(boolean isFirstBeat) {
		SimpleMetronome activity = mVisibleActivity;
		if (activity == null) return;
		activity.mHandler.removeMessages(SimpleMetronomeService.MSG_BLINK_LIGHT);
		activity.mHandler.obtainMessage(SimpleMetronomeService.MSG_BLINK_LIGHT,
				isFirstBeat ? 1 : 0, 0).sendToTarget();
	}

	/**
	 * The favorites are kept as one JSON object, name -> {"bpm", "accent_beat"}, sorted by name.
	 */
	static TreeMap<String,JSONObject> getFavoritesFromPrefs(Context context) {
		TreeMap<String,JSONObject> favorites = new TreeMap<String,JSONObject>();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		try {
			// A missing key reads as an empty JSON object, giving an empty map.
			JSONObject stored = new JSONObject(prefs.getString(PREFS_FAVORITES, "{}"));
			Iterator<String> names = stored.keys();
			while (names.hasNext()) {
				String name = names.next();
				// getJSONObject throws for an entry that is not an object, which ends the loop;
				// entries already put stay in the result.
				favorites.put(name, stored.getJSONObject(name));
			}
		} catch (JSONException ex) {
			// unreadable favorites are left out
		}
		return favorites;
	}

	static void putFavoritesToPrefs(Context context, TreeMap<String,JSONObject> favorites) {
		// Replaces the stored list as a whole. commit writes synchronously, so a read right after
		// sees the new list.
		context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
				.putString(PREFS_FAVORITES, new JSONObject(favorites).toString())
				.commit();
	}
}
