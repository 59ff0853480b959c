/*
 * Robolectric tests that talk to SimpleMetronomeService only through its Messenger, as a client
 * would. Each test builds and creates the service, wraps its binder, registers mClient and clears
 * the replies to that registration. send then idles the main looper so every reply is in mReceived
 * before the asserts, and last returns the newest one. The tests check the bundled sounds, tempo
 * clamping and the answer to a refused start.
 */
package org.beldelio.android.SimpleMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SimpleMetronomeServiceTest {
	private ServiceController<SimpleMetronomeService> mController;
	private Messenger mService;
	private final ArrayList<Message> mReceived = new ArrayList<Message>();
	private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain makes a copy, because the looper recycles the original once
			// handleMessage returns.
			mReceived.add(Message.obtain(msg));
		}
	});

	@Before
	public void bind() {
		mController = Robolectric.buildService(SimpleMetronomeService.class).create();
		mService = new Messenger(mController.get().onBind(new Intent()));
		send(SimpleMetronomeService.MSG_REGISTER_CLIENT, 0);
		// Drops what the service sent on registration, so tests see only the replies to their own
		// messages.
		mReceived.clear();
	}

	@After
	public void exit() {
		// MSG_EXIT goes before destroy, so each test ends with playback stopped and clients
		// dropped.
		send(SimpleMetronomeService.MSG_EXIT, 0);
		mController.destroy();
	}

	private void send(int what, int arg1) {
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.replyTo = mClient;
		try {
			mService.send(msg);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Message last() {
		return mReceived.get(mReceived.size() - 1);
	}

	@Test
	public void loadsTheSevenSoundsNormalizedToFullScale() {
		short[][] sounds = ReflectionHelpers.getStaticField(SimpleMetronomeService.class, "mPCMData");
		assertEquals(7, sounds.length);
		for (int i = 0; i < sounds.length; i++) {
			short max = Short.MIN_VALUE;
			for (short s : sounds[i]) max = (short)Math.max(max, s);
			assertEquals("sound " + i, Short.MAX_VALUE, max);
			// Each clip must differ from every clip before it, so no sound is a duplicate.
			for (int j = 0; j < i; j++) assertFalse(Arrays.equals(sounds[i], sounds[j]));
		}
		// a clip whose negative peak is the larger one is clipped at the bottom too
		short[] clip = ReflectionHelpers.callInstanceMethod(mController.get(), "normalizeAmp",
				ClassParameter.from(short.class, (short)1000), ClassParameter.from(int.class, 2),
				ClassParameter.from(short[].class, new short[] {1000, -2000}));
		assertEquals(Short.MIN_VALUE, clip[1]);
	}

	@Test
	public void tempoOutOfRangeComesBackClamped() {
		send(SimpleMetronomeService.MSG_SET_TEMPO, 500);
		assertEquals(SimpleMetronomeService.MSG_TEMPO_UPDATED, last().what);
		assertEquals(SimpleMetronomeService.MAX_TEMPO, last().arg1);
		// 500 and 3 come back as MAX_TEMPO and MIN_TEMPO, each in a MSG_TEMPO_UPDATED reply.
		send(SimpleMetronomeService.MSG_SET_TEMPO, 3);
		assertEquals(SimpleMetronomeService.MIN_TEMPO, last().arg1);
	}

	@Test
	public void startWithFocusRefusedAnswersAudioNotAvailable() {
		AudioManager audio = (AudioManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		// The shadow refuses the next focus request, so MSG_START must answer with
		// MSG_AUDIO_NOT_AVAILABLE instead of playing.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		send(SimpleMetronomeService.MSG_START, 0);
		assertEquals(SimpleMetronomeService.MSG_AUDIO_NOT_AVAILABLE, last().what);
	}
}
