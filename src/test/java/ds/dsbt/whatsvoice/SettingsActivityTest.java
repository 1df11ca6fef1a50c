/*
 * Runs SettingsActivity under Robolectric and checks that the checkboxes reflect the stored
 * preferences, that leaving the screen by back or up saves every box and returns to the main
 * screen, that each language's mark-all button switches only its own boxes, and that the clean
 * button removes downloaded files. Tests change boxes with toggle() and read the stored values
 * through the same preferences file the main screen uses.
 */
package ds.dsbt.whatsvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  /**
   * The same preferences file MainActivity reads, so saved boxes decide its lists.
   */
  private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
      .getSharedPreferences("Preferences", Context.MODE_PRIVATE);

  private SettingsActivity start() {
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  private static boolean checked(SettingsActivity activity, int box) {
    return ((CheckBox) activity.findViewById(box)).isChecked();
  }

  /**
   * toggle() flips the box as a tap would, firing its change listeners.
   */
  private static void toggle(SettingsActivity activity, int box) {
    ((CheckBox) activity.findViewById(box)).toggle();
  }

  /**
   * Expects every box to be saved, not only toggled ones: defaults opposite to the expected value
   * make a missing key fail, as tr_adnan_oktar shows, which was never touched but must be stored
   * false.
   */
  private void assertSaved(SettingsActivity activity) {
    assertFalse(preferences.getBoolean("general", true));
    assertFalse(preferences.getBoolean("en_simpsons", true));
    assertTrue(preferences.getBoolean("en_cs", false));
    assertTrue(preferences.getBoolean("tr_yalan_dunya", false));
    assertFalse(preferences.getBoolean("tr_adnan_oktar", true));
    Intent main = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The main screen below is replaced, not stacked, and the settings close.
    assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void boxesShowThePreferencesAndBackSavesThem() {
    // These two start checked, so toggling them must store false.
    preferences.edit().putBoolean("general", true).putBoolean("en_simpsons", true).commit();
    SettingsActivity activity = start();
    assertTrue(checked(activity, R.id.general_checkbox));
    assertTrue(checked(activity, R.id.en_simpsons_checkbox));
    assertFalse(checked(activity, R.id.en_cs_checkbox));

    toggle(activity, R.id.general_checkbox);
    toggle(activity, R.id.en_simpsons_checkbox);
    toggle(activity, R.id.en_cs_checkbox);
    toggle(activity, R.id.tr_yalan_dunya_checkbox);
    // Back saves the boxes, reopens the main screen and closes settings.
    activity.onBackPressed();
    assertSaved(activity);
  }

  @Test
  public void upSavesTheBoxes() {
    SettingsActivity activity = start();
    toggle(activity, R.id.en_cs_checkbox);
    toggle(activity, R.id.tr_yalan_dunya_checkbox);
    // android.R.id.home is the up arrow in the action bar.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    assertSaved(activity);
  }

  @Test
  public void markAllTogglesItsLanguageOnly() {
    SettingsActivity activity = start();
    Button trMarkAll = activity.findViewById(R.id.tr_mark_all_button);

    // The first press checks every Turkish box, leaves English ones alone, and turns the button
    // into a red deselect button.
    trMarkAll.performClick();
    assertTrue(checked(activity, R.id.tr_adnan_oktar_checkbox));
    assertTrue(checked(activity, R.id.tr_yalan_dunya_checkbox));
    assertFalse(checked(activity, R.id.en_cs_checkbox));
    assertEquals(activity.getString(R.string.deselect_all), trMarkAll.getText().toString());
    assertEquals(Color.parseColor("#B71C1C"), ((ColorDrawable) trMarkAll.getBackground()).getColor());

    // A second press unchecks them and returns the button to its green select state.
    trMarkAll.performClick();
    assertFalse(checked(activity, R.id.tr_yalan_dunya_checkbox));
    assertEquals(activity.getString(R.string.select_all), trMarkAll.getText().toString());
    assertEquals(Color.parseColor("#00C853"), ((ColorDrawable) trMarkAll.getBackground()).getColor());

    activity.findViewById(R.id.en_mark_all_button).performClick();
    assertTrue(checked(activity, R.id.en_breaking_bad_checkbox));
    assertTrue(checked(activity, R.id.en_simpsons_checkbox));
    assertFalse(checked(activity, R.id.tr_lol_checkbox));
  }

  @Test
  public void cleanDeletesTheDownloadedFiles() throws Exception {
    SettingsActivity activity = start();
    File list = new File(activity.getFilesDir(), "en_cs.xml");
    File clip = new File(activity.getFilesDir(), "en_cs_1.mp3");
    // Creates an empty list file and clip file in the files folder for clean to remove.
    assertTrue(list.createNewFile() && clip.createNewFile());

    activity.findViewById(R.id.clean_button).performClick();
    assertFalse(list.exists() || clip.exists());
    assertEquals(activity.getString(R.string.clean_success), ShadowToast.getTextOfLatestToast());
  }
}
