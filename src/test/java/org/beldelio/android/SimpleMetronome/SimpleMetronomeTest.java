package org.beldelio.android.SimpleMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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
		mActivityController = Robolectric.buildActivity(SimpleMetronome.class, launcher).setup();
		mActivity = mActivityController.get();
		idle();
	}

	@After
	public void exit() {
		mServiceController.get().onDestroy();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsStartingTempoAfterRegistering() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SimpleMetronomeService.class.getName(), started.getComponent().getClassName());
		String tempo = mActivity.getString(R.string.current_tempo);
		assertEquals(tempo, ((TextView)mActivity.findViewById(R.id.tempo)).getText().toString());
	}
}
