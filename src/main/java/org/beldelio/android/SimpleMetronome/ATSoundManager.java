/*
 * Streams metronome clicks into one shared mono AudioTrack in streaming mode, one beat of samples
 * per write. getInstance builds the track on its first call and must come before playSound.
 * playSound resets the beat counter, writes the first beat, then starts a feeder thread that keeps
 * calling setSoundsOrLoadInterval(null, null) until stopSound runs or a newer playSound raises the
 * play count. All state is static and shared between the caller and that thread. After
 * setSoundIsReloading, feeder writes stop until new sample arrays arrive, and then the held-back
 * beat is written.
 */
package org.beldelio.android.SimpleMetronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

public class ATSoundManager {

	private static final String TAG = "ATSoundManager";
	private static ATSoundManager _instance = null;
	private static AudioTrack mAudioTrack = null;

	private static short[] mPcmData;
	private static short[] mFirstClickData;
	private static final float VOL_RANGE = 
		AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();
	private static final float VOL_OFFSET = AudioTrack.getMinVolume();
	private static int mInterval = 44100; // one beat at 60 BPM with 44100Hz sampling
	private static float mVolume = 
		(VOL_RANGE / 2.0f) + VOL_OFFSET;
	private static boolean mIsPlaying = false;
	private static LoopCallback mLoopCallback = null;
	private static final int NUM_INIT_CLICKS = 3; // used for marker
	private static boolean mLoadNewSounds = false;
	private static int mCurrentBeat = 0;
	private static int mBeatsPerMeasure = 0;
	private static boolean mNeedToLoadInterval = false;
	private static Thread mCallbackThread;
	private static int mPlayCount = 0;

	// offset subtracted from the initial marker position
	private static final int MARKER_BUFFER = 1500;

	private ATSoundManager() {}

	/**
	 * Arguments matter only on the first call; later calls return the existing instance and ignore
	 * them. The track's buffer is the platform minimum for the given rate and format.
	 */
	public synchronized static ATSoundManager getInstance(
			int samplingRate, int audioFormat, int numSamples ) {

		if(_instance == null) {

			_instance = new ATSoundManager();

			int minSize = AudioTrack.getMinBufferSize( 
					samplingRate, 
					AudioFormat.CHANNEL_OUT_MONO,
					audioFormat );

			mAudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, 
					samplingRate, 
					AudioFormat.CHANNEL_OUT_MONO, 
					audioFormat, 
					minSize, 
					AudioTrack.MODE_STREAM );
		
			// The looper thread is created once; setCallbackThread returns early if it already
			// exists, even after release.
			setCallbackThread();
		}

		return _instance;
	}

	private static void setCallbackThread() {
		if( mCallbackThread != null ) {
			return;
		}

		mCallbackThread = new Thread(new Runnable() {
			public void run() {

				try {
					Looper.prepare();

					final Handler callbackHandler = new Handler();
					
					Looper.loop();
				} catch (Throwable e) {}
			}
		});
		mCallbackThread.start();

		mCallbackThread.setPriority(Thread.NORM_PRIORITY);
	}

	public static void setLoopCallback( LoopCallback callback ) {
		mLoopCallback = callback;
	}
	
	public static void clearLoopCallback() {
		mLoopCallback = null;
	}

	public static void playSound( short[] pcmData, short[] firstClickData ) {

		// Flushing drops samples still queued from an earlier run, so the new pattern starts at
		// once.
		mAudioTrack.flush();

		mAudioTrack.play();	
		mCurrentBeat = 0;
		mIsPlaying = true;
		// The feeder thread below keeps this number and exits when a later playSound changes
		// mPlayCount, so only the newest loop writes.
		final int playCount = ++mPlayCount;

		setSoundsOrLoadInterval( pcmData, firstClickData );

		short[] data = (mBeatsPerMeasure > 0 && mCurrentBeat == 0)
			? mFirstClickData : mPcmData;

		if( mLoopCallback != null ) {
			mLoopCallback.execAtLoopStart(mAudioTrack, 
					(mBeatsPerMeasure > 0 && mCurrentBeat == 0)
			);
		}
		writeInThread( data, mInterval, (mInterval * NUM_INIT_CLICKS) - MARKER_BUFFER);

		// keep feeding the track until playback is stopped, or started again by a later playSound
		new Thread( new Runnable() {
			public void run() {
				try {
					// Streaming-mode writes block until the track accepts the data, which paces
					// this loop to one beat per write.
					while(mIsPlaying && playCount == mPlayCount) { 
						setSoundsOrLoadInterval( null, null );
					}

				} catch (Throwable e) {}
			}
		}).start();
	}
	
	private static void setSounds( short[] pcmData, short[] firstClickData ) {

		mPcmData = pcmData;
		mFirstClickData = firstClickData;
	}

	public static void setSoundIsReloading() {
		mLoadNewSounds = true;
	}
	
	public synchronized static void setSoundsOrLoadInterval( short[] pcmData, 
			short[] firstClickData ) {
		
		// Null arrays mean a feeder call. While a reload is pending it only records that a beat is
		// owed, which the next call with real arrays then writes.
		if(pcmData == null || firstClickData == null) {
			if(mLoadNewSounds) {
				mNeedToLoadInterval = true;
				return;
			}
			
			loadNextInterval();

			return;
		}

		setSounds( pcmData, firstClickData );
		
		if(mNeedToLoadInterval) {
			loadNextInterval();
			mNeedToLoadInterval = false;
		}

		// Clearing the flag lets feeder calls resume normal writes.
		mLoadNewSounds = false;
	}

	private static void loadNextInterval() {

		if(!mIsPlaying) return;

		boolean firstBeat = (mBeatsPerMeasure > 0 && mCurrentBeat == 0);
		short[] data = firstBeat ? mFirstClickData : mPcmData;

		if( mLoopCallback != null )
			mLoopCallback.execAtLoopStart(mAudioTrack, firstBeat);
		writeInThread( data, mInterval, mAudioTrack.getNotificationMarkerPosition() + mInterval);
	}

	private static void writeInThread( short[] data, int wsize, int marker ) {

		// Volume is applied on every write, so setVolume takes effect from the next beat.
		mAudioTrack.setStereoVolume(mVolume, mVolume);
		// Reads wsize samples from data, so each click array must hold at least mInterval samples.
		mAudioTrack.write( data, 0, wsize );
		// With 4 beats per measure the counter runs 0, 1, 2, 3, 0. With 0 it stays 0 and the
		// first-click sound is never picked.
		mCurrentBeat = (mBeatsPerMeasure > 0)
			? ++mCurrentBeat % mBeatsPerMeasure : 0;	

	}


	/**
	 * Make it easy to set tempo in BPM.
	 *
	 * @param bpm Integer beats per minute for tempo
	 */
	public static void setTempo( int bpm ) {

		float minutesPerBeat = (float)(1.0 / bpm);
		// Example: 120 bpm gives 1/120 minute, times 60 is 0.5 s, times 44100 is 22050 samples per
		// beat.
		mInterval = (int)(minutesPerBeat * 60.0f * 44100);
	}

	/**
	 * Set the volume (0-100) for mAudioTrack.
	 *
	 * @param percent integer between 0 and 100
	 */
	public static void setVolume( int percent ) {
		if( percent > 100) percent = 100;
		if( percent < 0 ) percent = 0;

		// The percentage maps linearly onto the track's volume range; 50 gives its midpoint.
		mVolume = ((float)percent * 0.01f) * VOL_RANGE + VOL_OFFSET;
	}

	/**
	 * The feeder loop ends after its current write, because the flag is checked only between
	 * beats.
	 */
	public static void stopSound() {

		mIsPlaying = false;
	}

	public static void release() {

		mAudioTrack.stop();
		
		mAudioTrack.release();

		// Clearing both references makes the next getInstance build a new track.
		_instance = null;
		mAudioTrack = null;
	}

	public interface LoopCallback {
		public void execAtLoopStart(
				AudioTrack audioTrack, boolean useFirstBeat);
	}

	public static void setBeatsPerMeasure(int beatsPerMeasure) {
		mBeatsPerMeasure = beatsPerMeasure;

	}

}
