/*
 * Runs a metronome as a bound Android service that clients drive through Messenger messages:
 * IncomingHandler dispatches each incoming code to setters that clamp values, forward them to
 * ATSoundManager and echo the result back to every registered client through notifyListeners. All
 * seven sounds are decoded from raw resources into fixed 12-second PCM buffers when the service is
 * created. When playback starts or the sound changes, one of those buffers and a separate accent
 * buffer are handed to ATSoundManager. Playback state, tempo, volume, sound choice and the client
 * list are static fields, so every instance in the process shares them. Starting needs audio
 * focus, and a focus loss stops playback unless clients turned that check off.
 */
package org.beldelio.android.SimpleMetronome;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class SimpleMetronomeService extends Service {
	public static final int MIN_TEMPO = 12;
	public static final int MAX_TEMPO = 260;
	public static final int MIN_VOLUME = 0;
	public static final int MAX_VOLUME = 100;
	public static final int SOUND_METRONOME = 0;
	public static final int SOUND_WOODBLOCK = 1;
	public static final int SOUND_HIHAT = 2;
	public static final int SOUND_COWBELL = 3;
	public static final int SOUND_CLAP = 4;
	public static final int SOUND_DUCK = 5;
	public static final int SOUND_FART2 = 6;
	public static final float SOUND_SPEED = 1.0f;
	
	/**
	 * Indexed by the SOUND_ constants, so the order here must match their values 0 to 6 and
	 * NUM_SOUNDS.
	 */
	private static final int[] SOUND_RESOURCES = {R.raw.metronome, 
												  R.raw.woodblock, 
												  R.raw.hihat, 
												  R.raw.cowbell, 
												  R.raw.clap, 
												  R.raw.duck, 
												  R.raw.fart2};
	private static final String TAG = "SimpleMetronomeService";
	private static final int NUM_SOUNDS = 7;
	private static final int NUM_SOUND_SAMP = 529200;  // exactly 12 seconds at 44100 samp/sec
	
	private static boolean mMetronomeIsRunning;
	private static int mCurrentTempo;
	private static int mCurrentVolume;
	private static ATSoundManager mATSoundManager;
	/**
	 * Each row is replaced in onCreate by getSoundDataPCM, and every row ends up NUM_SOUND_SAMP
	 * long, the buffer size ATSoundManager is created with.
	 */
	private static short[][] mPCMData = new short[NUM_SOUNDS][NUM_SOUND_SAMP]; 
	/**
	 * Second buffer passed to ATSoundManager alongside the main sound: the woodblock sound, or the
	 * metronome sound when woodblock is the main sound.
	 */
	private static short[] mFirstClickData;
	private static int mCurrentSoundIdx = 0;
	/**
	 * Cleared by MSG_SET_IGNORE_AUDIO_FOCUS_LOSS; while false, MyAudioChangeListener leaves
	 * playback running on focus loss.
	 */
	private static boolean mRespectAudioFocusLoss = true;
    /**
     * Reply Messengers of the clients; entries leave on unregister, on a failed send and in
     * shutDown.
     */
    private static ArrayList<Messenger> mListeners = new ArrayList<Messenger>();

    // receive messages from activity
    static final int MSG_REGISTER_CLIENT = 1;
    /**
     * Incoming and outgoing codes share one number space, and notifyListeners also sends
     * MSG_CHANGE_SOUND and MSG_EXIT outward, so a new code must not reuse a value from either
     * group.
     */
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_TEMPO = 3;
    static final int MSG_CLEAR_NOTIFICATION = 4;
    static final int MSG_START = 5;
    static final int MSG_STOP = 6;
    static final int MSG_INC_TEMPO = 9;
    static final int MSG_DEC_TEMPO = 10;
    static final int MSG_SET_VOLUME = 11;
    static final int MSG_CHANGE_SOUND = 14;
    static final int MSG_ACCENT_BEAT_INTERVAL = 15;
    static final int MSG_EXIT = 19; 
    static final int MSG_SET_RESPECT_AUDIO_FOCUS_LOSS = 20;
    static final int MSG_SET_IGNORE_AUDIO_FOCUS_LOSS = 21;
    
    
    // messages to activity
    static final int MSG_TEMPO_UPDATED = 7;
    static final int MSG_BLINK_LIGHT = 8;
    static final int MSG_VOLUME_UPDATED = 12;
    static final int MSG_METRONOME_RUNNING = 13;
    static final int MSG_AUDIO_NOT_AVAILABLE = 16;  
    static final int MSG_STOPPING_FOR_AUDIO_INTERRUPT = 17;  
    static final int MSG_METRONOME_STOPPED = 18;  

    /**
     * The no-argument Handler binds to the thread that constructs the service, so messages are
     * handled one at a time on that thread.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    private AudioManager mAudioManager;

    NotificationChannel mChannel;
    int notificationID = 11;
    NotificationManager mNmanager;
    String NOTIFICATION_CHANNEL_ID = "SM_Channel_01";
    CharSequence NOTIFICATION_NAME = "SM_Channel_01";
    String NOTIFICATION_DESCRIPTION = "Simple Metronome channel";
    int NOTIFICATION_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;

    
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener; 
    
	@Override
	public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The string resource must parse as an integer or onCreate throws.
		mCurrentTempo = Integer.parseInt(getString(R.string.current_tempo));
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)	mAudioFocusChangeListener = new MyAudioChangeListener();
		// Decodes all seven resources up front, each 529200 16-bit samples (about 1 MB).
		mPCMData = getSoundDataPCM();
		mFirstClickData = getAccentClickData(); 
		// Sized from the current sound's buffer; all buffers share the NUM_SOUND_SAMP length, so
		// any index gives the same size.
		mATSoundManager = ATSoundManager.getInstance(44100, AudioFormat.ENCODING_PCM_16BIT,
				mPCMData[mCurrentSoundIdx].length);
		startForeground(1, initNotification(false));  // create initial silent to reduce chances of being 
		// killed by service manager.  
		
	}
	
	@Override
	public void onDestroy() {
		// Stops playback before releasing the ATSoundManager singleton, and the field is nulled so
		// a later setMetronomeState(true) builds a new instance.
		stopForeground(true);
		setMetronomeState(false);
		ATSoundManager.release();
		mATSoundManager = null;
		releaseAudioFocus();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after killing it; the intent itself is not used.
        return START_STICKY;
    }
	
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    // After adding the client, all clients get tempo, sound and running state, and
                    // the foreground notification is swapped for the minimal form with no tap
                    // action.
                    mListeners.add(msg.replyTo);
                    sendCurrentStateToClients();
                    stopForeground(true); // remove existing notification if present
                    startForeground(1, initNotification(false));
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Removal is by Messenger identity; the service may then stop itself if no
                    // clients remain and nothing is playing.
                    mListeners.remove(msg.replyTo);
                    handleActivityClose();
                    break;
                case MSG_SET_TEMPO:
                    setTempo(msg.arg1);
                    break;
                case MSG_CLEAR_NOTIFICATION:
                    // TODO take care of this elsewhere
                    break;
                case MSG_START:
                    // Playback starts only when focus is granted; otherwise clients get
                    // MSG_AUDIO_NOT_AVAILABLE and the state is unchanged.
                    if (getAudioFocus()) {
                        setMetronomeState(true);
                    }
                    else {
                        notifyListeners(MSG_AUDIO_NOT_AVAILABLE);
                    }
                    break;
                case MSG_STOP:
                    releaseAudioFocus();
                    setMetronomeState(false);
                    break;
                case MSG_INC_TEMPO:
                    // Out-of-range results are clamped in setTempo, e.g. MSG_DEC_TEMPO at 12
                    // computes 11 and stays at 12.
                    setTempo(mCurrentTempo + 1);
                    break;
                case MSG_DEC_TEMPO:
                    setTempo(mCurrentTempo - 1);
                    break;
                case MSG_SET_VOLUME:
                    setVolume(msg.arg1);
                    break;
                case MSG_CHANGE_SOUND:
                    changeSound(msg.arg1);
                    break;
                case MSG_ACCENT_BEAT_INTERVAL:
                    setAccentBeatInterval(msg.arg1);
                    break;
                case MSG_EXIT:
                    // Stops and releases focus before shutDown tells clients to exit, drops them
                    // and stops the service.
                    releaseAudioFocus();
                    setMetronomeState(false);
                    shutDown();
                    break;
                case MSG_SET_RESPECT_AUDIO_FOCUS_LOSS:
                    mRespectAudioFocusLoss = true;
                    break;
                case MSG_SET_IGNORE_AUDIO_FOCUS_LOSS:
                    mRespectAudioFocusLoss = false;
                    break;
                default: 
                    super.handleMessage(msg);
            }
        }
    }

	private void handleActivityClose() {
		// when the last activity stops listening, either keep running in the foreground or stop the service
        if (mListeners.size() == 0) {
            if (mMetronomeIsRunning) {  // still playing metronome sound so don't self-destruct
                showNotification();
                // Leaving and re-entering the foreground replaces the minimal notification with
                // the one carrying text and a tap action under the same ID.
                stopForeground(true); // remove the current foreground notification
                startForeground(1, initNotification(true)); // restart in the foreground with the full notification
            }
            else {  // metronome is stopped, so go ahead and self-destruct
                stopSelf();
            }
        }
	}
	
	/**
	 * Clamps to 12..260 before storing and forwarding, e.g. 300 becomes 260; clients then receive
	 * the clamped value as arg1 of MSG_TEMPO_UPDATED.
	 */
	private void setTempo(int newTempo) {
		if (newTempo > MAX_TEMPO) newTempo = MAX_TEMPO;
		if (newTempo < MIN_TEMPO) newTempo = MIN_TEMPO;
		mCurrentTempo = newTempo;
		ATSoundManager.setTempo(newTempo);	
		notifyListeners(MSG_TEMPO_UPDATED);
	}
	
	/**
	 * Same clamping to 0..100; mCurrentVolume is reported only here, not by
	 * sendCurrentStateToClients.
	 */
	private void setVolume(int newVolume) {
		if (newVolume >	MAX_VOLUME) newVolume = MAX_VOLUME;
		if (newVolume < MIN_VOLUME) newVolume = MIN_VOLUME;
		mCurrentVolume = newVolume;
		ATSoundManager.setVolume(newVolume);
		notifyListeners(MSG_VOLUME_UPDATED);
	}

	/**
	 * Forwarded to ATSoundManager as given; it is neither stored nor reported back to clients.
	 */
	private void setAccentBeatInterval(int interval) {
		ATSoundManager.setBeatsPerMeasure(interval);
	}
	
	/**
	 * newSound indexes mPCMData unchecked, so it must be 0 to 6. The accent buffer always differs
	 * from the main sound, and the reload flag is set before the buffers are swapped.
	 */
	private void changeSound(int newSound) {
		mCurrentSoundIdx = newSound;
		mFirstClickData = (newSound == SOUND_WOODBLOCK) ? mPCMData[SOUND_METRONOME] : mPCMData[SOUND_WOODBLOCK];
		ATSoundManager.setSoundIsReloading();
		ATSoundManager.setSoundsOrLoadInterval(mPCMData[mCurrentSoundIdx], mFirstClickData);
		notifyListeners(MSG_CHANGE_SOUND);
	}
	
	/**
	 * Starting when already running only sets the flag. The flag is set after playSound, so if
	 * anything throws it stays false, focus is released and clients get MSG_AUDIO_NOT_AVAILABLE.
	 */
	private void setMetronomeState(boolean desiredState) {
		if (desiredState) {
			try {
				if (!mMetronomeIsRunning) {
					if(mATSoundManager == null) {
						mATSoundManager = ATSoundManager.getInstance(44100, AudioFormat.ENCODING_PCM_16BIT,
								mPCMData[0].length);
					}
					ATSoundManager.setTempo(mCurrentTempo);
					ATSoundManager.setLoopCallback(mLoopListener);
					mFirstClickData = (mCurrentSoundIdx == SOUND_WOODBLOCK) ? mPCMData[SOUND_METRONOME] : mPCMData[SOUND_WOODBLOCK]; 
					ATSoundManager.playSound(mPCMData[mCurrentSoundIdx], mFirstClickData);
				}
				mMetronomeIsRunning = true;
			} catch (Exception e) {
				// audio device is not available
				releaseAudioFocus();
				notifyListeners(MSG_AUDIO_NOT_AVAILABLE);
			}
		}
		else {
			// stopSound is reached only when running, so repeated stops such as MSG_STOP followed
			// by onDestroy do not reach ATSoundManager.
			if (mMetronomeIsRunning) {  // currently running, so stop it
				ATSoundManager.stopSound();
			}
			mMetronomeIsRunning = false;
		}
	}
	
	/**
	 * Called by ATSoundManager at each loop start; passes the first-beat flag on to the activity's
	 * static blink method.
	 */
	private ATSoundManager.LoopCallback mLoopListener = new ATSoundManager.LoopCallback() {
		@Override
		public void execAtLoopStart(AudioTrack track, boolean useFirstBeat) {
			SimpleMetronome.blinkLightStatic(useFirstBeat);
		}
    };
    
    /**
     * Walks the list backwards so that removing a client whose send throws RemoteException does
     * not skip the next entry. arg1 carries volume, tempo or sound index for those three codes and
     * 0 otherwise.
     */
    public void notifyListeners(int message_id) {
        for (int i = mListeners.size() -1; i >=0 ; i--) {
        	int arg;
        	switch(message_id) {
        		case SimpleMetronomeService.MSG_VOLUME_UPDATED:
        			arg = mCurrentVolume;
        			break;
        		case SimpleMetronomeService.MSG_TEMPO_UPDATED:
        			arg = mCurrentTempo;
        			break;
        		case SimpleMetronomeService.MSG_CHANGE_SOUND:
        			arg = mCurrentSoundIdx;
        			break;
        		default:
        			arg = 0;
        			break;
        	}
            try {
                mListeners.get(i).send(Message.obtain(null,message_id, arg, 0));
            } 
            catch (RemoteException e) {
                mListeners.remove(i);
            }
        }
    }

	/**
	 * Clients are told to exit before the list is emptied, because notifyListeners sends only to
	 * registered clients.
	 */
	private void shutDown() {
		notifyListeners(MSG_EXIT);
        for (int i = mListeners.size() -1; i >= 0;  i--) {
            mListeners.remove(i);
        }
        stopSelf();
	}
	
	private void sendCurrentStateToClients() {
		notifyListeners(SimpleMetronomeService.MSG_TEMPO_UPDATED);
		notifyListeners(SimpleMetronomeService.MSG_CHANGE_SOUND);
		if (mMetronomeIsRunning) {
			notifyListeners(MSG_METRONOME_RUNNING);
		}
		else {
			notifyListeners(MSG_METRONOME_STOPPED);
		}
	}
	
	private void showNotification() { 
		@SuppressWarnings("unused")
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = getText(R.string.metronome_label);
		CharSequence contentText = getText(R.string.metronome_notification_text);
		Intent notificationIntent = new Intent(this, SimpleMetronome.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent,
			     PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
		notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);
		notificationBuilder.setContentTitle(contentTitle);
		notificationBuilder.setContentText(contentText);
		notificationBuilder.setSmallIcon(R.drawable.simple_metronome_notification_icon);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.build();
	}
	
	/**
	 * On Android O and later the channel is created on every call, silent, without lights or
	 * vibration, at low importance. With showPanel false the notification has only a title and
	 * icon; true adds text and a tap action that opens SimpleMetronome.
	 */
	@TargetApi(Build.VERSION_CODES.O)
    private Notification initNotification(boolean showPanel) {
		@SuppressWarnings("unused")
		long when = System.currentTimeMillis();
		mNmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Context context = getApplicationContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_NAME, NOTIFICATION_IMPORTANCE);
			mChannel.setDescription(NOTIFICATION_DESCRIPTION);
			mChannel.setSound(null, null);
	        mChannel.enableLights(false);
	        mChannel.setLightColor(Color.BLUE);
	        mChannel.enableVibration(false);
			mNmanager.createNotificationChannel(mChannel);
		}
		CharSequence contentTitle = getText(R.string.metronome_label);
		CharSequence contentText = getText(R.string.metronome_notification_text);
		Intent notificationIntent = new Intent(this, SimpleMetronome.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, notificationIntent,
			     PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		if (showPanel) {
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setSmallIcon(R.drawable.simple_metronome_notification_icon);
			builder.setContentIntent(contentIntent);
		}
		else {
			builder.setContentTitle(contentTitle);
			builder.setSmallIcon(R.drawable.simple_metronome_notification_icon);
		}

        return builder.build();
	}
	
	/**
	 * Fills the static array in place and returns it, so the assignment in onCreate stores the
	 * same array.
	 */
	private short[][] getSoundDataPCM() {
		for (int i=0; i<NUM_SOUNDS; i++) {
			mPCMData[i] = getSoundDataPcmFromRes(SOUND_RESOURCES[i]);
		}
		return mPCMData;
	}

	/**
	 * Reads big-endian 16-bit samples through readShort and takes available() as the byte count.
	 * Missing samples are zero and data past 12 seconds is dropped, e.g. a 1000-byte resource
	 * gives 500 samples then 528700 zeros. A read error returns the synthesized click instead.
	 */
	private short[] getSoundDataPcmFromRes(int resourceID) {
		InputStream rawStream = getResources().openRawResource(resourceID);
		DataInputStream rawData = new DataInputStream(rawStream);
		int numBytes;
		try {
			numBytes = rawData.available();
		}
		catch (Exception e) {
			return getAccentClickData();
		}
		// Only the largest positive sample is tracked, and normalizeAmp scales from it.
		short maxAmp = Short.MIN_VALUE;
		short[] returnData = new short[NUM_SOUND_SAMP];
		try {
			for (int i = 0; i < NUM_SOUND_SAMP; i++) {
				if (i < (numBytes / 2)) {
					returnData[i] = rawData.readShort();
					if (returnData[i] > maxAmp)
						maxAmp = returnData[i];
				} else {
					returnData[i] = 0;
				}
			}
			rawData.close();
		} catch (Exception e) {
			return getAccentClickData();
		}
		returnData = normalizeAmp(maxAmp, ((numBytes / 2) <= NUM_SOUND_SAMP)
				? (numBytes / 2) : NUM_SOUND_SAMP, returnData);
		return returnData;
	}

	/**
	 * Scales so the largest positive sample reaches Short.MAX_VALUE and clips anything outside the
	 * 16-bit range. With maxAmp 16384 the ratio is about 2.0, so -20000 becomes about -40000 and
	 * clips to -32768. A maxAmp of 0 or less leaves the data unchanged and avoids dividing by
	 * zero.
	 */
	private short[] normalizeAmp(short maxAmp, int length, short[] returnData) {
		if (maxAmp <= 0) {
			return returnData;
		}
		float ampRatio = ((float) (Short.MAX_VALUE)) / ((float) (maxAmp));
		for (int i = 0; i < length; i++) {
			if ((returnData[i] * ampRatio) > Short.MAX_VALUE) {
				returnData[i] = Short.MAX_VALUE;
			} else if ((returnData[i] * ampRatio) < Short.MIN_VALUE) {
				returnData[i] = Short.MIN_VALUE;
			} else {
				returnData[i] = (short) (returnData[i] * ampRatio);
			}
		}
		return returnData;
	}

    /**
     * The first 4410 samples (0.1 s at 44100 Hz) are a sine of amplitude 12000 with a period of 6π
     * ≈ 18.85 samples, about 2340 Hz; the rest is silence.
     */
    private short[] getAccentClickData() {
        //These are where the default data are generated
        short[] returnData = new short[NUM_SOUND_SAMP];
        for (int i=0; i<NUM_SOUND_SAMP; i++) {
            if (i<4410) {
                double newdata = (12000 * (Math.sin(i / 3f)));
                returnData[i] = (short)newdata;
            }
            else {
                returnData[i] = 0;
            }
        }
        return returnData;
    }
    
    class MyAudioChangeListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Transient and permanent loss both stop playback; AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
			// and gain events fall through, so playback continues through them.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || 
					focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (mRespectAudioFocusLoss) {
					setMetronomeState(false);
					releaseAudioFocus();
    				notifyListeners(MSG_STOPPING_FOR_AUDIO_INTERRUPT);
				} 
			} 
		}
    }

    private boolean getAudioFocus() {
    	int requestOK;
    	// Before FROYO no focus request is made, so start is always allowed and the listener stays
    	// null.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
    		return true;
    	requestOK = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, 
    			AudioManager.AUDIOFOCUS_GAIN);
    	return requestOK == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    
    private void releaseAudioFocus() {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
    		return;
    	mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }
    
    /**
     * Swaps the two bytes of a 16-bit value, e.g. 0x1234 becomes 0x3412; masking with 0xff keeps
     * the sign extension of negative values out of the result.
     */
    public static short swapBytes(short s) {
        int b1 = s & 0xff;
        int b2 = (s >> 8) & 0xff;
        return (short) (b1 << 8 | b2 << 0);
    }
    
}
