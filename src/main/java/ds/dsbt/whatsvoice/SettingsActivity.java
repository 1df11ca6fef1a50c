/*
 * Shows one general checkbox and two groups of category checkboxes, loads their states from the
 * private "Preferences" file, and writes them back when the user leaves by the back key or the
 * home arrow. Each group is a checkbox array paired by index with a key array, and both loading
 * and saving walk those pairs. Two mark-all buttons each toggle every box in their group, and a
 * per-group flag decides whether the next press checks or clears. A clean button deletes the
 * entries of the app's internal files directory. Saving restarts MainActivity with CLEAR_TOP
 * before this screen finishes.
 */
package ds.dsbt.whatsvoice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and shared by the loading code there and by saveSettings, so both read
     * and write the same file and keys.
     */
    SharedPreferences preferences;
    /**
     * Box i in each array matches key i in the key array of the same language. The loops take
     * their length from the key array, so the two arrays must keep the same size and order, or a
     * state is saved under the wrong key or the index runs past the boxes.
     */
    private CheckBox[] enCheckBoxes;
    private CheckBox[] trCheckBoxes;
    private CheckBox generalCheckBox;
    private String[] enKeys;
    private String[] trKeys;
    /**
     * Both flags start false on every onCreate, whatever states were loaded, so the first mark-all
     * press always checks all boxes. Ticking boxes by hand never updates these flags.
     */
    private boolean enAllSelected = false;
    private boolean trAllSelected = false;

    /**
     * Writes every box under its key, then opens a fresh MainActivity in place of the one below
     * and closes. apply() writes to disk in the background, but the new values are already
     * visible to readers of the same preferences.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("general", generalCheckBox.isChecked());

        for (int i = 0; i < trKeys.length; i++) {
            editor.putBoolean(trKeys[i], trCheckBoxes[i].isChecked());
        }

        for (int i = 0; i < enKeys.length; i++) {
            editor.putBoolean(enKeys[i], enCheckBoxes[i].isChecked());
        }

        editor.apply();
        startActivity(new Intent(getApplicationContext(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    /**
     * super is not called here, because saveSettings finishes the activity itself after starting
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
        saveSettings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // MODE_PRIVATE limits the file to this app, and saveSettings writes through this same
        // instance.
        preferences = getSharedPreferences("Preferences", Activity.MODE_PRIVATE);

        final Button cleanButton = (Button) findViewById(R.id.clean_button);
        final Button enMarkAllButton = (Button) findViewById(R.id.en_mark_all_button);
        final Button trMarkAllButton = (Button) findViewById(R.id.tr_mark_all_button);

        generalCheckBox = (CheckBox) findViewById(R.id.general_checkbox);

        enCheckBoxes = new CheckBox[]{
                (CheckBox) findViewById(R.id.en_breaking_bad_checkbox),
                (CheckBox) findViewById(R.id.en_bugs_bunny_checkbox),
                (CheckBox) findViewById(R.id.en_cs_checkbox),
                (CheckBox) findViewById(R.id.en_friends_checkbox),
                (CheckBox) findViewById(R.id.en_got_checkbox),
                (CheckBox) findViewById(R.id.en_god_father_checkbox),
                (CheckBox) findViewById(R.id.en_jim_carrey_checkbox),
                (CheckBox) findViewById(R.id.en_lol_checkbox),
                (CheckBox) findViewById(R.id.en_lotr_checkbox),
                (CheckBox) findViewById(R.id.en_musical_checkbox),
                (CheckBox) findViewById(R.id.en_others_checkbox),
                (CheckBox) findViewById(R.id.en_shawshank_redemption_checkbox),
                (CheckBox) findViewById(R.id.en_simpsons_checkbox)
        };

        trCheckBoxes = new CheckBox[]{
                (CheckBox) findViewById(R.id.tr_adnan_oktar_checkbox),
                (CheckBox) findViewById(R.id.tr_avrupa_yakasi_checkbox),
                (CheckBox) findViewById(R.id.tr_cmylmz_checkbox),
                (CheckBox) findViewById(R.id.tr_calgi_cengi_checkbox),
                (CheckBox) findViewById(R.id.tr_digerleri_checkbox),
                (CheckBox) findViewById(R.id.tr_eyvah_eyvah_checkbox),
                (CheckBox) findViewById(R.id.tr_fenomenler_checkbox),
                (CheckBox) findViewById(R.id.tr_isler_gucler_checkbox),
                (CheckBox) findViewById(R.id.tr_kardes_payi_checkbox),
                (CheckBox) findViewById(R.id.tr_kemal_sunal_checkbox),
                (CheckBox) findViewById(R.id.tr_kolpacino_checkbox),
                (CheckBox) findViewById(R.id.tr_lol_checkbox),
                (CheckBox) findViewById(R.id.tr_leyla_mecnun_checkbox),
                (CheckBox) findViewById(R.id.tr_muzikal_checkbox),
                (CheckBox) findViewById(R.id.tr_recep_ivedik_checkbox),
                (CheckBox) findViewById(R.id.tr_roportaj_checkbox),
                (CheckBox) findViewById(R.id.tr_siyasetciler_checkbox),
                (CheckBox) findViewById(R.id.tr_sener_sen_checkbox),
                (CheckBox) findViewById(R.id.tr_yalan_dunya_checkbox)
        };

        enKeys = new String[]{
                "en_breaking_bad",
                "en_bugs_bunny",
                "en_cs",
                "en_friends",
                "en_got",
                "en_god_father",
                "en_jim_carrey",
                "en_lol",
                "en_lotr",
                "en_musical",
                "en_others",
                "en_shawshank_redemption",
                "en_simpsons"
        };

        trKeys = new String[]{
                "tr_adnan_oktar",
                "tr_avrupa_yakasi",
                "tr_cmylmz",
                "tr_calgi_cengi",
                "tr_digerleri",
                "tr_eyvah_eyvah",
                "tr_fenomenler",
                "tr_isler_gucler",
                "tr_kardes_payi",
                "tr_kemal_sunal",
                "tr_kolpacino",
                "tr_lol",
                "tr_leyla_mecnun",
                "tr_muzikal",
                "tr_recep_ivedik",
                "tr_roportaj",
                "tr_siyasetciler",
                "tr_sener_sen",
                "tr_yalan_dunya"
        };

        // Keys that are missing default to false, so on the first run every box starts unchecked.
        generalCheckBox.setChecked(preferences.getBoolean("general", false));

        // The key arrays drive these loops and the box arrays are indexed with the same i, which
        // is why their order must match.
        for (int i = 0; i < enKeys.length; i++) {
            enCheckBoxes[i].setChecked(preferences.getBoolean(enKeys[i], false));
        }

        for (int i = 0; i < trKeys.length; i++) {
            trCheckBoxes[i].setChecked(preferences.getBoolean(trKeys[i], false));
        }

        // Each press flips the whole group between all checked and all cleared, then swaps the
        // button label and colour to show what the next press will do. For example, from the
        // starting false, the first press checks all 13 English boxes, sets enAllSelected true and
        // shows the deselect label.
        enMarkAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!enAllSelected) {
                    for (int i = 0; i < enCheckBoxes.length; i++) {
                        enCheckBoxes[i].setChecked(true);
                    }
                    enAllSelected = true;
                    enMarkAllButton.setText(getText(R.string.deselect_all));
                    enMarkAllButton.setBackgroundColor(Color.parseColor("#B71C1C"));
                } else {
                    for (int i = 0; i < enCheckBoxes.length; i++) {
                        enCheckBoxes[i].setChecked(false);
                    }
                    enAllSelected = false;
                    enMarkAllButton.setText(getText(R.string.select_all));
                    enMarkAllButton.setBackgroundColor(Color.parseColor("#00C853"));
                }
            }
        });

        // This is the same toggle as the English button, applied to the 19 Turkish boxes and to
        // trAllSelected.
        trMarkAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!trAllSelected) {
                    for (int i = 0; i < trCheckBoxes.length; i++) {
                        trCheckBoxes[i].setChecked(true);
                    }
                    trAllSelected = true;
                    trMarkAllButton.setText(getText(R.string.deselect_all));
                    trMarkAllButton.setBackgroundColor(Color.parseColor("#B71C1C"));
                } else {
                    for (int i = 0; i < trCheckBoxes.length; i++) {
                        trCheckBoxes[i].setChecked(false);
                    }
                    trAllSelected = false;
                    trMarkAllButton.setText(getText(R.string.select_all));
                    trMarkAllButton.setBackgroundColor(Color.parseColor("#00C853"));
                }
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Only direct entries of the internal files directory are deleted. File.delete
                    // returns false for a non-empty subdirectory, and that result is only printed,
                    // so a partial clean still shows the success toast.
                    File folder = getFilesDir();
                    File[] files = folder.listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory,
                    // and in that case no toast appears at all.
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            System.out.println(files[i].getAbsolutePath());
                            System.out.println(files[i].delete());
                        }
                        Toast.makeText(SettingsActivity.this, R.string.clean_success, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception thrown while listing or deleting, such as a SecurityException,
                    // shows this failure message instead of the success one.
                    Toast.makeText(SettingsActivity.this, R.string.clean_exception, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home arrow saves and leaves the same way the back key does.
            case android.R.id.home:
                saveSettings();
                break;
            default:
                break;
        }
        // True is returned for every item, so each item counts as handled, even one that does
        // nothing.
        return true;
    }
}
