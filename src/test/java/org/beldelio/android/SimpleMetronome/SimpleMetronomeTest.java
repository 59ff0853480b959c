/*
 * Robolectric tests that run the metronome screen against a real SimpleMetronomeService and
 * ATSoundManager. They drive the views as a user would and check both the screen and the player's
 * static fields. launch creates the service, arranges for bindService to hand out its binder and
 * starts the launcher activity. Every action then idles the main looper, so messages in both
 * directions are delivered before the asserts. Some tests wait on the real audio threads, with
 * timeouts.
 */
package org.beldelio.android.SimpleMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimpleMetronomeTest {
	private ServiceController<SimpleMetronomeService> mServiceController;
	private ActivityController<SimpleMetronome> mActivityController;
	private SimpleMetronome mActivity;

	@Before
	public void launch() {
		Application app = RuntimeEnvironment.getApplication();
		// the system's part: create the service and hand its binder to the activity's bindService
		mServiceController = Robolectric.buildService(SimpleMetronomeService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SimpleMetronomeService.class),
				mServiceController.get().onBind(new Intent()));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent also checks that this activity is the app's entry point. setup runs
		// create, start and resume, so onCreate starts and binds the service.
		mActivityController = Robolectric.buildActivity(SimpleMetronome.class, launcher).setup();
		mActivity = mActivityController.get();
		// Lets the connection callback, the registration and the service's first replies run.
		idle();
	}

	@After
	public void exit() throws Exception {
		// stops playback and drops every client, so no test leaves the next one a player or listener
		new Messenger(mServiceController.get().onBind(new Intent()))
				.send(Message.obtain(null, SimpleMetronomeService.MSG_EXIT));
		idle();
		mServiceController.destroy();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		idle();
	}

	private void pick(int spinnerId, int position) {
		((Spinner)mActivity.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	private void slide(int barId, int progress) {
		SeekBar bar = (SeekBar)mActivity.findViewById(barId);
		// setProgress called from code reports fromUser false, which the activity ignores, so the
		// listener is then called by hand with true.
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		idle();
	}

	private String tempoShown() {
		return ((TextView)mActivity.findViewById(R.id.tempo)).getText().toString();
	}

	private static <T> T player(String field) {
		// Reads ATSoundManager's static state by name, such as mIsPlaying or mInterval, cast to
		// whatever type the caller expects.
		return ReflectionHelpers.getStaticField(ATSoundManager.class, field);
	}

	// ATSoundManager's feeder threads; its callback thread runs a Looper
	private static List<Thread> feeders() {
		List<Thread> feeders = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String stack = Arrays.toString(t.getStackTrace());
			// A thread counts when its stack is inside one of ATSoundManager's nested classes and
			// not inside a Looper loop.
			if (stack.contains(ATSoundManager.class.getName() + "$") && !stack.contains("Looper")) feeders.add(t);
		}
		return feeders;
	}

	private ShadowAudioManager audio() {
		return shadowOf((AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE));
	}

	@Test
	public void startShowsStartingTempoAfterRegistering() {
		// The activity must have started the service, not only bound it.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SimpleMetronomeService.class.getName(), started.getComponent().getClassName());
		String tempo = mActivity.getString(R.string.current_tempo);
		assertEquals(tempo, tempoShown());
		assertEquals(mActivity.getString(R.string.start),
				((TextView)mActivity.findViewById(R.id.start_stop)).getText().toString());
	}

	@Test
	public void startThenStopAndRefusedFocusShown() {
		// The first start is refused, which must show a toast and set the button back to Start,
		// even though the press itself had switched it to Stop.
		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		click(R.id.start_stop);
		assertEquals(mActivity.getString(R.string.audio_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals("Start", ((TextView)mActivity.findViewById(R.id.start_stop)).getText().toString());
		audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		click(R.id.start_stop);
		assertNotNull(audio().getLastAudioFocusRequest());
		assertTrue((Boolean)player("mIsPlaying"));
		click(R.id.start_stop);
		assertFalse((Boolean)player("mIsPlaying"));
		assertEquals("Start", ((TextView)mActivity.findViewById(R.id.start_stop)).getText().toString());
	}

	@Test
	public void quickStopAndStartLeavesOneFeeder() throws Exception {
		click(R.id.start_stop);
		// Holding ATSoundManager's class lock makes the running feeder block on it. Stop and start
		// are pressed while it is stuck, and once the lock is released the old feeder must end,
		// leaving only one.
		synchronized (ATSoundManager.class) {
			// the running feeder now waits on the player, as one blocked in a write would
			boolean blocked = false;
			while (!blocked) for (Thread t : feeders()) blocked |= t.getState() == Thread.State.BLOCKED;
			click(R.id.start_stop);
			click(R.id.start_stop);
		}
		// Gives the stopped feeder up to about two seconds to exit before counting.
		for (int i = 0; i < 200 && feeders().size() > 1; i++) Thread.sleep(10);
		assertEquals(1, feeders().size());
	}

	@Test
	public void tempoButtonsAndBarClampedAt260() {
		click(R.id.inc_tempo);
		// From the starting tempo of 100, one step up shows 101 and two steps down show 99.
		assertEquals("101", tempoShown());
		click(R.id.dec_tempo);
		click(R.id.dec_tempo);
		assertEquals("99", tempoShown());
		// The bar shows tempo minus MIN_TEMPO. Reading 248 at tempo 260 means the slide had
		// already reached the top, so the increment was clamped.
		slide(R.id.tempo_bar, 248);
		click(R.id.inc_tempo);
		assertEquals("260", tempoShown());
		assertEquals(248, ((SeekBar)mActivity.findViewById(R.id.tempo_bar)).getProgress());
		// Samples per beat at 44100 Hz: 44100 × 60 / 260 = 10176 after integer division.
		assertEquals(44100 * 60 / 260, (int)(Integer)player("mInterval"));
	}

	@Test
	public void volumeBarSetsTrackGain() {
		slide(R.id.volume_bar, 30);
		float range = AudioTrack.getMaxVolume() - AudioTrack.getMinVolume();
		// Progress 30 is 30% of AudioTrack's gain range, shifted up by its minimum.
		assertEquals(0.3f * range + AudioTrack.getMinVolume(), (Float)player("mVolume"), 0.0001f);
	}

	@Test
	public void soundChoicePlaysItWithTheAccentRule() {
		short[][] sounds = ReflectionHelpers.getStaticField(SimpleMetronomeService.class, "mPCMData");
		pick(R.id.sound, SimpleMetronomeService.SOUND_HIHAT);
		// Each main sound is paired with a different first-beat clip: the hi-hat with the
		// woodblock, and the woodblock with the metronome click.
		assertEquals(sounds[SimpleMetronomeService.SOUND_HIHAT], player("mPcmData"));
		assertEquals(sounds[SimpleMetronomeService.SOUND_WOODBLOCK], player("mFirstClickData"));
		pick(R.id.sound, SimpleMetronomeService.SOUND_WOODBLOCK);
		assertEquals(sounds[SimpleMetronomeService.SOUND_WOODBLOCK], player("mPcmData"));
		assertEquals(sounds[SimpleMetronomeService.SOUND_METRONOME], player("mFirstClickData"));
	}

	@Test
	public void accentFlagsEveryNthBeat() throws Exception {
		pick(R.id.accent, 2); // 3 beats per measure
		final List<Boolean> beats = Collections.synchronizedList(new ArrayList<Boolean>());
		final CountDownLatch enough = new CountDownLatch(12);
		click(R.id.start_stop);
		// The callback is set after playback starts, so the first recorded beat can fall anywhere
		// in a measure; that is why first is searched for among the first three.
		ATSoundManager.setLoopCallback(new ATSoundManager.LoopCallback() {
			public void execAtLoopStart(AudioTrack track, boolean isFirstBeat) {
				if (enough.getCount() > 0) beats.add(isFirstBeat);
				enough.countDown();
			}
		});
		assertTrue(enough.await(10, TimeUnit.SECONDS));
		click(R.id.start_stop);
		int first = beats.indexOf(true);
		assertTrue(first >= 0 && first < 3);
		for (int i = 0; i < 12; i++) {
			// With 3 beats per measure, beats first, first+3 and so on are flagged. For example,
			// first 1 gives true at 1, 4, 7 and 10, and false everywhere else.
			assertEquals("beat " + i, (i - first) % 3 == 0, beats.get(i));
		}
	}

	@Test
	public void beatLightFlashesInColourAndGoesOut() {
		int off = mActivity.getResources().getColor(R.color.light_off);
		int beat = mActivity.getResources().getColor(R.color.light_beat);
		int accent = mActivity.getResources().getColor(R.color.light_accent);
		// Called directly, as the audio thread would call it; idle delivers the posted
		// MSG_BLINK_LIGHT.
		SimpleMetronome.blinkLightStatic(true);
		idle();
		assertEquals(accent, lightColour());
		SimpleMetronome.blinkLightStatic(false);
		idle();
		assertEquals(beat, lightColour());
		// One second is far past LIGHT_ON_MILLIS, so the posted mLightOff has run.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(off, lightColour());
	}

	private int lightColour() {
		return ((ColorDrawable)mActivity.findViewById(R.id.beat_light).getBackground()).getColor();
	}

	@Test
	public void focusLossStopsOnlyWhenTheBoxIsChecked() {
		CheckBox box = (CheckBox)mActivity.findViewById(R.id.stop_on_interruptions);
		// setChecked sends the respect or ignore choice through the listener before playback
		// starts.
		box.setChecked(false);
		click(R.id.start_stop);
		// Calls the focus listener the service registered, as the system would on a permanent
		// loss.
		audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle();
		assertTrue((Boolean)player("mIsPlaying"));
		box.setChecked(true);
		idle();
		audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle();
		assertFalse((Boolean)player("mIsPlaying"));
		assertEquals(mActivity.getString(R.string.stopped_for_interruption), ShadowToast.getTextOfLatestToast());
		assertEquals("Start", ((TextView)mActivity.findViewById(R.id.start_stop)).getText().toString());
	}

	@Test
	public void leavingWhilePlayingKeepsTheServiceInTheForeground() {
		click(R.id.start_stop);
		// Destroying the activity unbinds it. Because playback is on, the service must keep
		// running, with a notification that reopens this activity.
		mActivityController.pause().stop().destroy();
		idle();
		SimpleMetronomeService service = mServiceController.get();
		assertFalse(shadowOf(service).isStoppedBySelf());
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(SimpleMetronome.class.getName(), reopen.getComponent().getClassName());
	}

	@Test
	public void leavingWhileStoppedStopsTheService() {
		mActivityController.pause().stop().destroy();
		idle();
		// With nothing playing, the service stops itself once its client goes away.
		assertTrue(shadowOf(mServiceController.get()).isStoppedBySelf());
	}

	@Test
	public void exitStopsPlaybackFinishesAndStopsTheService() {
		click(R.id.start_stop);
		click(R.id.exit);
		assertFalse((Boolean)player("mIsPlaying"));
		// The activity finishes only on the MSG_EXIT the service sends back, which the idle inside
		// click delivers.
		assertTrue(mActivity.isFinishing());
		assertTrue(shadowOf(mServiceController.get()).isStoppedBySelf());
	}

	@Test
	public void addFavoriteOpensItWithTempoAndAccent() {
		// Position 3 means 4 beats, and 100 is the starting tempo the service reported.
		pick(R.id.accent, 3);
		click(R.id.add_favorite);
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(AddFavorite.class.getName(), intent.getComponent().getClassName());
		assertEquals(100, intent.getIntExtra("bpm", -1));
		assertEquals(4, intent.getIntExtra("current_accent", -1));
	}

	@Test
	public void pickingAFavoriteSetsItsTempoAndAccent() throws Exception {
		// With no stored favorites, only a toast is shown and no list.
		click(R.id.favorites);
		assertEquals(mActivity.getString(R.string.no_favorites), ShadowToast.getTextOfLatestToast());
		TreeMap<String,JSONObject> favorites = new TreeMap<String,JSONObject>();
		favorites.put("b", new JSONObject().put("bpm", 72).put("accent_beat", 6));
		favorites.put("a", new JSONObject().put("bpm", 200).put("accent_beat", 0));
		SimpleMetronome.putFavoritesToPrefs(mActivity, favorites);
		click(R.id.favorites);
		// Item 1 is b because the dialog lists names in sorted order. Its accent of 6 puts the
		// spinner at position 5 and the player at 6 beats per measure.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("72", tempoShown());
		assertEquals(5, ((Spinner)mActivity.findViewById(R.id.accent)).getSelectedItemPosition());
		assertEquals(6, (int)(Integer)player("mBeatsPerMeasure"));
	}
}
