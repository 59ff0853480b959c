package org.beldelio.android.SimpleMetronome;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.TextView;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity: starts and binds SimpleMetronomeService, sends it the user's choices and
 * shows what it reports back.
 */
public class SimpleMetronome extends Activity {
	private static final String PREFS_NAME = "SimpleMetronome";
	private static final String PREFS_FAVORITES = "favorites";
	private static final int LIGHT_ON_MILLIS = 100;

	// the activity on screen, reached by blinkLightStatic from the audio thread
	private static SimpleMetronome mVisibleActivity = null;

	private Messenger mService = null;
	private boolean mIsBound = false;
	private boolean mIsRunning = false;
	private int mTempo;
	private TextView mTempoDisplay;
	private View mBeatLight;

	final Handler mHandler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(mHandler);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mTempoDisplay = (TextView)findViewById(R.id.tempo);
		mBeatLight = findViewById(R.id.beat_light);
		mVisibleActivity = this;

		Intent serviceIntent = new Intent(this, SimpleMetronomeService.class);
		startService(serviceIntent);
		mIsBound = bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (mVisibleActivity == this) mVisibleActivity = null;
		if (mIsBound) {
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
			Message msg = Message.obtain(null, SimpleMetronomeService.MSG_REGISTER_CLIENT);
			msg.replyTo = mMessenger;
			sendToService(msg);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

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
					mTempo = msg.arg1;
					mTempoDisplay.setText("" + mTempo);
					break;
				case SimpleMetronomeService.MSG_METRONOME_RUNNING:
					mIsRunning = true;
					break;
				case SimpleMetronomeService.MSG_METRONOME_STOPPED:
					mIsRunning = false;
					break;
				case SimpleMetronomeService.MSG_BLINK_LIGHT:
					mBeatLight.setBackgroundResource(
							(msg.arg1 == 1) ? R.color.light_accent : R.color.light_beat);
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
			JSONObject stored = new JSONObject(prefs.getString(PREFS_FAVORITES, "{}"));
			Iterator<String> names = stored.keys();
			while (names.hasNext()) {
				String name = names.next();
				favorites.put(name, stored.getJSONObject(name));
			}
		} catch (JSONException ex) {
			// unreadable favorites are left out
		}
		return favorites;
	}

	static void putFavoritesToPrefs(Context context, TreeMap<String,JSONObject> favorites) {
		context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
				.putString(PREFS_FAVORITES, new JSONObject(favorites).toString())
				.commit();
	}
}
