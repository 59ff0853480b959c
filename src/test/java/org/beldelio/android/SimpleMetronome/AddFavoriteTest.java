/*
 * Robolectric tests for AddFavorite. Each test launches it with bpm and current_accent extras,
 * drives its name field, buttons and list, and checks the result through
 * SimpleMetronome.getFavoritesFromPrefs. They cover saving with and without the accent, rejecting
 * a blank name, when the accent checkbox is shown, and removal through a confirm dialog. Stored
 * favorites start empty in each test, which the emptiness checks rely on.
 */
package org.beldelio.android.SimpleMetronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddFavoriteTest {

	private AddFavorite launch(int bpm, int accent) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddFavorite.class)
				.putExtra("bpm", bpm).putExtra("current_accent", accent);
		// setup runs the activity through create, start and resume, so its views are ready to use.
		return Robolectric.buildActivity(AddFavorite.class, intent).setup().get();
	}

	private void add(AddFavorite activity, String name) {
		((EditText)activity.findViewById(R.id.favorite_name)).setText(name);
		activity.findViewById(R.id.add_button).performClick();
		// Idling the main looper lets any work the click posted finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TreeMap<String,JSONObject> favorites() {
		return SimpleMetronome.getFavoritesFromPrefs(RuntimeEnvironment.getApplication());
	}

	@Test
	public void addStoresNameBpmAndAccentUnlessUnchecked() throws Exception {
		AddFavorite activity = launch(96, 3);
		// The padded name must be stored as Waltz, so the test expects the name to be trimmed.
		add(activity, " Waltz ");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(96, favorites().get("Waltz").getInt("bpm"));
		assertEquals(3, favorites().get("Waltz").getInt("accent_beat"));

		activity = launch(140, 4);
		((CheckBox)activity.findViewById(R.id.save_accent_checkbox)).setChecked(false);
		add(activity, "Reel");
		assertEquals(140, favorites().get("Reel").getInt("bpm"));
		assertEquals(0, favorites().get("Reel").getInt("accent_beat"));
		assertEquals(2, favorites().size());
	}

	@Test
	public void emptyNameShowsErrorAndStoresNothing() {
		AddFavorite activity = launch(120, 0);
		add(activity, "   ");
		// A blank name leaves a dialog on screen and the activity running.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(favorites().isEmpty());
	}

	@Test
	public void accentBoxHiddenOnlyWithoutAccent() {
		// Accent 0 hides the checkbox container; any other accent shows it with the box checked.
		assertEquals(View.GONE, launch(120, 0).findViewById(R.id.favorite_checkbox_container).getVisibility());
		AddFavorite withAccent = launch(120, 4);
		assertEquals(View.VISIBLE, withAccent.findViewById(R.id.favorite_checkbox_container).getVisibility());
		assertTrue(((CheckBox)withAccent.findViewById(R.id.save_accent_checkbox)).isChecked());
	}

	@Test
	public void removeThroughConfirmRemovesThatFavoriteAndRefreshesList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TreeMap<String,JSONObject> stored = new TreeMap<String,JSONObject>();
		// The favorites are inserted out of order. The TreeMap and the list both show them by name
		// as a, b, c, so index 1 is "80: b".
		stored.put("c", new JSONObject().put("bpm", 90).put("accent_beat", 0));
		stored.put("a", new JSONObject().put("bpm", 60).put("accent_beat", 0));
		stored.put("b", new JSONObject().put("bpm", 80).put("accent_beat", 3));
		SimpleMetronome.putFavoritesToPrefs(context, stored);

		AddFavorite activity = launch(120, 0);
		ListView list = (ListView)activity.findViewById(R.id.favorites_list);
		assertEquals("80: b", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		AlertDialog confirm = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// After confirming, b is gone from the stored map and the list is rebuilt, so index 1 now
		// reads "90: c".
		assertEquals("[a, c]", favorites().keySet().toString());
		list = (ListView)activity.findViewById(R.id.favorites_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("90: c", list.getAdapter().getItem(1));
	}
}
