/*
 * Runs MainActivity under Robolectric against a local file server that the app reaches through the
 * JVM's HTTP proxy settings, and checks what the user would see: lists, drawer, alerts, toasts,
 * playback icons and started intents. Each test first writes the preferences with choose(), then
 * start() builds the activity and calls settle(). Every AsyncTask the app runs is queued in held
 * by the executor installed in setUp. settle() hands queued tasks to one real background thread
 * and drains the main looper until both are quiet, so setUp must run before any start. A task that
 * throws is kept in crash and rethrown by settle() as a failed test.
 */
package ds.dsbt.whatsvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import host.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Resolved against the working directory; the server serves this folder, and the share test
   * compares its bytes with the shared copy.
   */
  private static final File MEDIA = new File("stubs/media");

  private final Context app = RuntimeEnvironment.getApplication();
  /** The AsyncTasks run on this real thread; settle() waits for them and the main looper. */
  private final ExecutorService background = Executors.newSingleThreadExecutor();
  /**
   * Tasks handed to the background thread and not yet finished; settle() returns only when this is
   * zero.
   */
  private final AtomicInteger running = new AtomicInteger();
  /** What a task threw: on the phone, that ends the app. */
  private final AtomicReference<RuntimeException> crash = new AtomicReference<>();
  /**
   * The AsyncTask executor: a task waits here until settle() hands it to the background thread,
   * as on the phone, where the tap's own code has run long before the server answers.
   */
  private final List<Runnable> held = new ArrayList<>();
  /**
   * A fresh server for each test; tests call stop() early to make every download fail, as with no
   * connection.
   */
  private MediaServer server;
  /**
   * Kept so rotation and lifecycle tests can drive the activity that the last start() built.
   */
  private ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, and the constructor points http.proxyHost and
    // http.proxyPort at it, so the app's own URLs land here.
    server = new MediaServer(MEDIA, 0);
    // From here on no AsyncTask runs when executed; it waits in held until settle() passes it on.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    // The device plays any file for half a second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
  }

  @After
  public void tearDown() {
    server.stop();
    // shutdownNow interrupts a task still running, so a test that ends early leaves no thread
    // behind.
    background.shutdownNow();
  }

  /** The preferences as the first start and then the settings screen leave them. */
  private void choose(String... categories) {
    // clear() lets a test call choose() twice without keys from the first call; firstStart true
    // and registeredVersion 1.5 make the activity skip the welcome dialog and the update refresh,
    // which anUpdateTellsAndRefreshes triggers by lowering the version to 1.4.
    SharedPreferences.Editor editor = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        .edit().clear().putBoolean("firstStart", true).putFloat("registeredVersion", 1.5f);
    for (String category : categories) {
      // Each named category is stored as true; categories not named are left absent.
      editor.putBoolean(category, true);
    }
    // commit() writes synchronously, so the activity started next reads these values.
    editor.commit();
  }

  private MainActivity start(Intent intent) throws InterruptedException {
    // setup() takes the activity through create, start, resume and making it visible.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    // Lets the list downloads started during creation finish before the test looks at the screen.
    settle();
    return controller.get();
  }

  private MainActivity start() throws InterruptedException {
    return start(new Intent(app, MainActivity.class));
  }

  /**
   * Each round idles the main looper, then passes queued tasks to the background thread and sleeps
   * 5 ms, so 1000 rounds allow about five seconds of waiting before the test fails.
   */
  private void settle() throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      // Runs whatever finished tasks posted back, such as their results, which may queue further
      // tasks.
      shadowOf(Looper.getMainLooper()).idle();
      for (Runnable task : held) {
        running.incrementAndGet();
        background.execute(() -> {
          try {
            task.run();
          } catch (RuntimeException e) {
            crash.set(e);
          } finally {
            running.decrementAndGet();
          }
        });
      }
      // Cleared after the hand-off so that no task is executed twice.
      held.clear();
      // A task posts its result before the finally block lowers running, so once running is zero
      // any result is already on the looper and isIdle() catches it.
      if (running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
        if (crash.get() != null) {
          throw new AssertionError("the app crashed", crash.get());
        }
        return;
      }
      Thread.sleep(5);
    }
    fail("the app did not settle");
  }

  private static ListView list(Activity activity) {
    ListView list = activity.findViewById(R.id.listView);
    // Makes the ListView create its rows without a layout pass, so getChildAt() returns real rows.
    shadowOf(list).populateItems();
    return list;
  }

  private static int icon(Activity activity, int position) {
    ListView list = list(activity);
    // With no view to recycle the adapter builds a new row, so the icon reflects that position's
    // current state.
    View row = list.getAdapter().getView(position, null, list);
    // The drawable's resource id is compared with R.drawable.play or R.drawable.stop.
    return shadowOf(((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId();
  }

  private static String alert(Activity activity) {
    TextView alert = activity.findViewById(R.id.emptyAlert);
    // null means the alert is hidden, which tests check for with assertEquals(null, ...).
    return alert.getVisibility() == View.VISIBLE ? alert.getText().toString() : null;
  }

  private static Menu drawerMenu(Activity activity) {
    return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
  }

  private static void navigate(Activity activity, int item) {
    // Acts as if the user picked the item in the navigation drawer.
    drawerMenu(activity).performIdentifierAction(item, 0);
  }

  private static File shareFolder() {
    // The folder named after the package under external storage, made on first start and when
    // storage is granted.
    return new File(Environment.getExternalStorageDirectory(), "Android/data/ds.dsbt.whatsvoice");
  }

  private static Intent nextStarted(Activity activity) {
    // Each call consumes one started intent, so successive calls return the screens in the order
    // they were opened.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void firstStartWelcomesAndOpensSettings() throws Exception {
    // The same intent a launcher uses, taken from the manifest.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // choose() is not called, so the preferences are empty and this is the first start.
    MainActivity activity = start(launch);

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(app.getString(R.string.firstStartMessage),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    // The welcome cannot be dismissed by back or by tapping outside; only its button closes it.
    assertFalse(shadowOf(dialog).isCancelable());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work the button click posted, which starts the settings screen.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

    SharedPreferences preferences = app.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    // The first start records itself and the current version, and makes the share folder.
    assertTrue(preferences.getBoolean("firstStart", false));
    assertEquals(1.5f, preferences.getFloat("registeredVersion", 0), 0);
    assertTrue(shareFolder().isDirectory());
  }

  @Test
  public void chosenListsLoadGeneralLastAndAreCached() throws Exception {
    choose("general", "en_friends", "tr_cmylmz");
    MainActivity activity = start();

    // The Turkish group comes first, then the English one, and the general group last.
    assertEquals(Arrays.asList("Merhaba arkadaşlar", "Bir dakika", "How you doin'?",
        "We were on a break!", "Applause", "Drum roll"), MainActivity.voiceTitles);
    assertEquals(6, list(activity).getAdapter().getCount());
    // Nothing is playing yet, so rows show the play icon.
    assertEquals(R.drawable.play, icon(activity, 0));
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    // Each downloaded list is cached in the files folder under its category name.
    assertTrue(new File(activity.getFilesDir(), "en_friends.xml").isFile());

    Menu menu = drawerMenu(activity);
    // The drawer shows items only for chosen groups; universal shows because general was chosen.
    assertTrue(menu.findItem(R.id.nav_tr_cmylmz).isVisible());
    assertFalse(menu.findItem(R.id.nav_tr_kolpacino).isVisible());
    assertFalse(menu.findItem(R.id.nav_en_lotr).isVisible());
    assertTrue(menu.findItem(R.id.nav_universal).isVisible());

    // The second start reads the cached copies: the server is gone.
    server.stop();
    // A new activity reads the lists from the files folder only, since the server no longer
    // answers.
    start();
    assertEquals(6, MainActivity.voiceTitles.size());
  }

  @Test
  public void drawerHidesLanguagesAndGroupsNotChosen() throws Exception {
    choose("en_friends");
    Menu menu = drawerMenu(start());
    // Only an English group is chosen, so the Turkish header and universal item are hidden.
    assertTrue(menu.findItem(R.id.nav_english).isVisible());
    assertFalse(menu.findItem(R.id.nav_turkish).isVisible());
    assertFalse(menu.findItem(R.id.nav_universal).isVisible());
  }

  @Test
  public void listErrorsShowTheirMessages() throws Exception {
    // With no category chosen there is nothing to load.
    choose();
    assertEquals(app.getString(R.string.no_content), alert(start()));

    choose("en_lotr"); // the server answers 404
    MainActivity activity = start();
    assertEquals(app.getString(R.string.maintenance), alert(activity));
    // The search box is hidden when the list could not be loaded.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.inputSearch).getVisibility());

    choose("en_friends");
    // Stopped before start and with no cached en_friends.xml, the download fails.
    server.stop();
    assertEquals(app.getString(R.string.connection_error_list), alert(start()));
  }

  @Test
  public void aListWithNoVoicesShowsTheNoContentMessage() throws Exception {
    choose("en_others");
    // A cached list with no entries, so nothing is downloaded.
    Files.write(new File(app.getFilesDir(), "en_others.xml").toPath(), "<c></c>".getBytes("UTF-8"));
    // The list is read once the screen has been laid out, as on the phone.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs delayed posts within one second, which includes reading the list after layout.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    settle();
    assertEquals(app.getString(R.string.no_content), alert(activity));
  }

  @Test
  public void tapPlaysAndStopsAVoice() throws Exception {
    choose("en_friends");
    MainActivity activity = start();
    ListView list = list(activity);

    // Taps the second row; the clip is downloaded before it plays, so settle() is needed.
    shadowOf(list).performItemClick(1);
    settle();
    assertTrue(new File(activity.getFilesDir(), "en_friends_2.mp3").isFile());
    assertTrue(MainActivity.mediaPlayer.isPlaying());
    assertEquals(R.drawable.stop, icon(activity, 1));
    // Kept to check that it is released once a later tap creates a new player.
    MediaPlayer first = MainActivity.mediaPlayer;

    // A tap on the playing row stops it at once, so no settle() is needed.
    shadowOf(list).performItemClick(1);
    assertFalse(MainActivity.mediaPlayer.isPlaying());
    assertEquals(R.drawable.play, icon(activity, 1));

    // Played again from the files folder, to its end.
    shadowOf(list).performItemClick(1);
    settle();
    assertTrue(MainActivity.mediaPlayer.isPlaying());
    // The earlier player was released when it was replaced.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState()); // released
    // Each clip lasts 500 ms per setUp, so one second reaches the end and the row returns to play.
    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    assertEquals(R.drawable.play, icon(activity, 1));
  }

  @Test
  public void aVoiceMissingOnTheServerGivesTheConnectionError() throws Exception {
    // A cached list whose only entry names a clip the server folder does not have.
    Files.write(new File(app.getFilesDir(), "en_others.xml").toPath(),
        "<c><v><i>gone</i><n>Gone</n><h>2_en</h></v></c>".getBytes("UTF-8"));
    // Storage is granted so that sharing gets past the permission step and reaches the download.
    MainActivity activity = startWithStorage("en_others");

    // Shared before any voice is played.
    list(activity).getChildAt(0).findViewById(R.id.share_button).performClick();
    settle();
    assertEquals(app.getString(R.string.connection_error_voice), ShadowToast.getTextOfLatestToast());

    // Playing the same missing clip also fails, and the row keeps its play icon.
    shadowOf(list(activity)).performItemClick(0);
    settle();
    assertEquals(app.getString(R.string.connection_error_voice), ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.play, icon(activity, 0));
  }

  /**
   * Asserts the activity asked for WRITE_EXTERNAL_STORAGE first, grants what it asked, and
   * delivers a result with request code 1 that reports two granted entries.
   */
  private MainActivity startWithStorage(String... categories) throws Exception {
    choose(categories);
    MainActivity activity = start();
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    activity.onRequestPermissionsResult(1, asked,
        new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    return activity;
  }

  @Test
  public void grantedStorageMakesTheShareFolder() throws Exception {
    // choose() marks the first start as done, so nothing has made the folder yet.
    assertFalse(shareFolder().exists());
    startWithStorage("en_friends");
    assertTrue(shareFolder().isDirectory());
  }

  @Test
  public void shareSendsTheClipToWhatsApp() throws Exception {
    MainActivity activity = startWithStorage("en_simpsons");
    // Shares the first row without playing it first.
    list(activity).getChildAt(0).findViewById(R.id.share_button).performClick();
    settle();

    Intent sent = nextStarted(activity);
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("audio/*", sent.getType());
    // The send intent is addressed to one messaging package rather than left to a chooser.
    assertEquals("com.whatsapp", sent.getPackage());
    // The stream is a file named temp.mp3 whose bytes must equal the clip on the server.
    File temp = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertEquals("temp.mp3", temp.getName());
    assertArrayEquals(Files.readAllBytes(new File(MEDIA, "ACCESS_KEY_PLACEHOLDER/mp3/en_simpsons_1.mp3").toPath()),
        Files.readAllBytes(temp.toPath()));
  }

  @Test
  public void shareWithoutWhatsAppGivesTheShareError() throws Exception {
    MainActivity activity = startWithStorage("en_simpsons");
    // Makes startActivity throw when no installed app handles the intent, as on a phone without
    // the target app.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    list(activity).getChildAt(0).findViewById(R.id.share_button).performClick();
    settle();
    assertEquals(app.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void searchFiltersByTitleOrSubtitle() throws Exception {
    choose("en_friends", "en_simpsons");
    MainActivity activity = start();
    EditText search = activity.findViewById(R.id.inputSearch);

    // Matching ignores case; HOMER finds a voice whose title does not contain it.
    search.setText("HOMER");
    assertEquals(Arrays.asList("D'oh!"), MainActivity.voiceTitles);
    search.setText("break");
    assertEquals(Arrays.asList("We were on a break!"), MainActivity.voiceTitles);
    search.setText("nothing like it");
    assertEquals(0, MainActivity.voiceTitles.size());
    assertEquals(app.getString(R.string.no_match), alert(activity));
    // Clearing the search restores all four voices, two per chosen group, and hides the alert.
    search.setText("");
    assertEquals(4, MainActivity.voiceTitles.size());
    assertEquals(null, alert(activity));
  }

  @Test
  public void drawerCategoriesFilterTheList() throws Exception {
    choose("general", "en_friends", "tr_cmylmz");
    MainActivity activity = start();

    // Each group item narrows the list to that group; nav_mixed shows the general group.
    navigate(activity, R.id.nav_tr_cmylmz);
    assertEquals(Arrays.asList("Merhaba arkadaşlar", "Bir dakika"), MainActivity.voiceTitles);
    navigate(activity, R.id.nav_en_friends);
    assertEquals(Arrays.asList("How you doin'?", "We were on a break!"), MainActivity.voiceTitles);
    navigate(activity, R.id.nav_mixed);
    assertEquals(Arrays.asList("Applause", "Drum roll"), MainActivity.voiceTitles);
    navigate(activity, R.id.nav_all_voices);
    assertEquals(6, list(activity).getAdapter().getCount());
  }

  @Test
  public void drawerOpensTheOtherScreens() throws Exception {
    choose();
    MainActivity activity = start();
    navigate(activity, R.id.nav_settings);
    assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    navigate(activity, R.id.nav_suggestion);
    assertEquals(SuggestionActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    navigate(activity, R.id.nav_about);
    assertEquals(AboutActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    // The rate item opens the app's store page with ACTION_VIEW.
    navigate(activity, R.id.nav_rate_us);
    Intent store = nextStarted(activity);
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("https://play.google.com/store/apps/details?id=ds.dsbt.whatsvoice", store.getDataString());
  }

  @Test
  public void exitAndBackEndTheAppAndStopPlayback() throws Exception {
    choose("en_friends");
    MainActivity activity = start();
    // Starts playback so that exit can be seen to stop it.
    shadowOf(list(activity)).performItemClick(0);
    settle();
    navigate(activity, R.id.nav_exit);
    assertTrue(activity.isFinishing());
    assertFalse(MainActivity.mediaPlayer.isPlaying());

    activity = start();
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    // Opened without animation, while back closes it with one.
    drawer.openDrawer(GravityCompat.START, false);
    activity.onBackPressed();
    // Advances about one 16 ms frame at a time, for at most 100 frames, until the drawer has slid
    // shut.
    for (int frame = 0; frame < 100 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
      drawer.computeScroll(); // as each drawn frame does, while the drawer slides
    }
    assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    // The first back only closes the drawer; the second one finishes the activity.
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void refreshDownloadsTheListsAgain() throws Exception {
    choose("en_friends");
    File cached = new File(app.getFilesDir(), "en_friends.xml");
    // A stale cached list with a single entry, read on start without a download.
    Files.write(cached.toPath(), "<c><v><i>old</i><n>Old</n><h>Friends</h></v></c>".getBytes("UTF-8"));
    MainActivity activity = start();
    assertEquals(Arrays.asList("Old"), MainActivity.voiceTitles);

    // Refresh opens a new main screen, which this line starts and waits for.
    shadowOf(activity).clickMenuItem(R.id.action_refresh);
    start(nextStarted(activity));
    // The new screen downloaded the list again, replacing the stale copy.
    assertEquals(Arrays.asList("How you doin'?", "We were on a break!"), MainActivity.voiceTitles);
  }

  @Test
  public void anUpdateTellsAndRefreshes() throws Exception {
    choose("en_friends");
    // Lowers the stored version below 1.5 so the activity treats this start as an update.
    app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putFloat("registeredVersion", 1.4f).commit();
    MainActivity activity = start();
    assertEquals(app.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
    // The refreshed screen loads the lists, this one leaves them alone.
    assertTrue(activity.isFinishing());
    assertEquals(0, MainActivity.voiceTitles.size());
    // The replacement screen is asked to refresh the lists, and the new version is stored.
    assertTrue(nextStarted(activity).getBooleanExtra("refreshRequest", false));
    assertEquals(1.5f, app.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getFloat("registeredVersion", 0), 0);
  }

  @Test
  public void rotationKeepsTheList() throws Exception {
    choose("en_friends");
    MainActivity activity = start();
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    // The same instance shows the activity handles the change itself instead of being recreated,
    // and the list keeps its two rows.
    assertTrue(activity == controller.get());
    assertEquals(2, list(activity).getAdapter().getCount());
  }

  @Test
  public void adBannerFollowsTheMainScreen() throws Exception {
    choose();
    MainActivity activity = start();
    AdView ad = activity.findViewById(R.id.ad_view);
    // The ad library is initialised with the banner id string resource.
    assertEquals(app.getString(R.string.list_footer_banner_id), MobileAds.appId);
    controller.pause().stop().destroy();
    // setup() gives loadAd and resume; stop() adds no call.
    assertEquals(Arrays.asList("loadAd", "resume", "pause", "destroy"), ad.calls);
  }
}
