/*
 * Lists voice clips from the categories the user ticked in settings, plays a clip when its row is
 * tapped, and copies a clip out for sharing when its share button is pressed. onCreate turns the
 * stored category flags into categoryQueue and hides the drawer entries for unticked categories.
 * It then starts a VoiceListLoader that reads one category XML at a time, from cache or the
 * network, and appends its entries to the displayed lists. Each loader starts the next one until
 * only one queue entry is left. When loading ends with no errors, the displayed lists are copied
 * into the all* master lists, which the search box and drawer filters later copy back from. Row
 * taps and share buttons start an AudioDownloader, which caches the mp3 in internal storage and
 * then plays or shares it. playingStates, playingPosition and the two request flags are state
 * shared by the UI callbacks and these background tasks.
 */
package ds.dsbt.whatsvoice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Also acts as the drawer's item listener, so drawer taps arrive in onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
  /**
   * Option keys still to be loaded; the head is the category being loaded now. VoiceListLoader
   * drops the head after each load but leaves the last entry in place. Being static, it outlives
   * an activity instance, which is why onCreate clears it.
   */
  public static ArrayList<String> categoryQueue = new ArrayList<>();

  /**
   * Master lists, filled only after every queued category loaded with no error. The three lists
   * stay aligned by index, and the search box and drawer filters always read from them.
   */
  public static ArrayList<String> allVoiceIds = new ArrayList<>(),
      allVoiceTitles = new ArrayList<>(),
      allVoiceSubtitles = new ArrayList<>();

  /**
   * Displayed lists. The adapter is built on voiceIds, the loader appends to all three, and the
   * filters replace their contents. Index i in each list refers to the same clip.
   */
  public static ArrayList<String> voiceIds = new ArrayList<>(),
      voiceTitles = new ArrayList<>(),
      voiceSubtitles = new ArrayList<>();

  /**
   * Scratch lists that collect filter matches before they are copied into the displayed lists.
   */
  public static ArrayList<String> filteredIds = new ArrayList<>(),
      filteredTitles = new ArrayList<>(),
      filteredSubtitles = new ArrayList<>();

  /**
   * Icon state per displayed row: 0 shows the play icon and any other value shows the stop icon.
   * It is reallocated to zeros after each category parse, sized to the count of entries parsed so
   * far.
   */
  public static int[] playingStates;

  /**
   * Shared player. Each playback in downloadAndPlay releases it and stores a new instance here, so
   * callers must read the field again each time instead of keeping a reference.
   */
  public static MediaPlayer mediaPlayer;

  // Harici depo izin isteğinin kodu.
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

  /**
   * Counts category loads that failed in any way; a non-zero value at the end stops the list from
   * being shown.
   */
  private int errorCount = 0;

  /**
   * Counts non-OK HTTP answers and XML parser failures. It is checked before errorCount, so these
   * failures show the maintenance message.
   */
  private int maintenanceCount = 0;

  /**
   * Row index of the last tapped clip, or -1 before any tap.
   */
  private int playingPosition = -1;

  private EditText searchInput;

  private TextView emptyAlertView;

  private ListView voiceListView;

  private VoiceListAdapter voiceAdapter;

  /**
   * Set by the share button and cleared by row taps before an AudioDownloader starts;
   * downloadAndPlay reads it to decide whether to share.
   */
  private boolean shareRequested;

  /**
   * The play counterpart of shareRequested; each request sets exactly one of the two flags.
   */
  private boolean playRequested;

  /**
   * When true, category XML files are downloaded again even if a cached copy exists; taken from
   * the "refreshRequest" intent extra.
   */
  private boolean refreshRequested;

  /**
   * Dialog shared by both task types; every AudioDownloader replaces it with a new one in
   * onPreExecute.
   */
  private ProgressDialog progressDialog;

  private Menu navMenu;

  private AdView adView;

  /**
   * Folder on external storage that shared clips are copied into as temp.mp3.
   */
  private File shareDirectory;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Runs only for configuration changes the activity handles itself; redrawing the rows
    // reapplies icons and titles.
    voiceAdapter.notifyDataSetChanged(); // Pozisyonu koruyup, listeyi yeniden yükle.
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // The lists are static and survive activity restarts such as refresh, so stale entries must be
    // dropped before loading starts again.
    voiceIds.clear();
    voiceTitles.clear();
    voiceSubtitles.clear();

    allVoiceIds.clear();
    allVoiceTitles.clear();
    allVoiceSubtitles.clear();

    categoryQueue.clear();

    final SharedPreferences preferences = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);

    final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // Navigation menünün öğelerine erişmek için bu şekilde yükle.
    navMenu = navigationView.getMenu();

    // Built from the external storage root, so the folder can be reached by other apps once
    // storage permission is granted.
    shareDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/ds.dsbt.whatsvoice");

    if (preferences != null) {
      // The default of 0 makes an install without a stored version look older than currentVersion.
      float registeredVersion = preferences.getFloat("registeredVersion", 0.0f);
      float currentVersion = 1.5f;

      final SharedPreferences.Editor editor = preferences.edit();
      // Each key is both a preference flag and the XML file name that gets loaded. The order must
      // match menuItems index for index, and the first 19 keys are Turkish and the rest English,
      // which the i < 19 test depends on.
      final String[] options = {"tr_digerleri","tr_adnan_oktar",
          "tr_avrupa_yakasi","tr_cmylmz","tr_calgi_cengi","tr_eyvah_eyvah","tr_fenomenler",
          "tr_isler_gucler","tr_kardes_payi","tr_kemal_sunal","tr_kolpacino",
          "tr_lol","tr_leyla_mecnun", "tr_muzikal", "tr_recep_ivedik","tr_roportaj",
          "tr_siyasetciler","tr_sener_sen","tr_yalan_dunya","en_others","en_breaking_bad",
          "en_bugs_bunny", "en_cs","en_friends", "en_got", "en_god_father", "en_jim_carrey","en_lol",
          "en_lotr", "en_musical", "en_shawshank_redemption", "en_simpsons"};

      final MenuItem[] menuItems = {navMenu.findItem(R.id.nav_tr_digerleri),
          navMenu.findItem(R.id.nav_tr_adnan_oktar), navMenu.findItem(R.id.nav_tr_avrupa_yakasi),
          navMenu.findItem(R.id.nav_tr_cmylmz), navMenu.findItem(R.id.nav_tr_calgi_cengi),
          navMenu.findItem(R.id.nav_tr_eyvah_eyvah), navMenu.findItem(R.id.nav_tr_fenomenler),
          navMenu.findItem(R.id.nav_tr_isler_gucler), navMenu.findItem(R.id.nav_tr_kardes_payi),
          navMenu.findItem(R.id.nav_tr_kemal_sunal), navMenu.findItem(R.id.nav_tr_kolpacino),
          navMenu.findItem(R.id.nav_tr_lol), navMenu.findItem(R.id.nav_tr_leyla_mecnun),
          navMenu.findItem(R.id.nav_tr_muzikal), navMenu.findItem(R.id.nav_tr_recep_ivedik),
          navMenu.findItem(R.id.nav_tr_roportaj), navMenu.findItem(R.id.nav_tr_siyasetciler),
          navMenu.findItem(R.id.nav_tr_sener_sen), navMenu.findItem(R.id.nav_tr_yalan_dunya),
          navMenu.findItem(R.id.nav_en_others),navMenu.findItem(R.id.nav_en_breaking_bad), navMenu.findItem(R.id.nav_en_bugs_bunny),
          navMenu.findItem(R.id.nav_en_cs),navMenu.findItem(R.id.nav_en_friends),navMenu.findItem(R.id.nav_en_got),
          navMenu.findItem(R.id.nav_en_god_father),navMenu.findItem(R.id.nav_en_jim_carrey),navMenu.findItem(R.id.nav_en_lol),navMenu.findItem(R.id.nav_en_lotr),
          navMenu.findItem(R.id.nav_en_musical),navMenu.findItem(R.id.nav_en_shawshank_redemption),navMenu.findItem(R.id.nav_en_simpsons)};

      boolean isTurkishItemExists = false, isEnglishItemExists = false;

      // Ticked keys join the queue in array order, and unticked ones hide their drawer item. For
      // example, with only tr_lol (index 11) and en_got (index 24) ticked, the queue is [tr_lol,
      // en_got] and both language headers stay visible.
      for (int i = 0; i < options.length; i++) {
        if(preferences.getBoolean(options[i], false)) {
          // Ayarlarda işaretlenen kategori kategori kuruğuna ekleniyor.
          categoryQueue.add(options[i]);
          if(i < 19)
            isTurkishItemExists = true;
          else
            isEnglishItemExists = true;
        }
        else
          menuItems[i].setVisible(false);
      }

      if(!isTurkishItemExists)
        navMenu.findItem(R.id.nav_turkish).setVisible(false);
      if(!isEnglishItemExists)
        navMenu.findItem(R.id.nav_english).setVisible(false);

      // The queue entry is the string resource's text, so that text also serves as the XML file
      // name for the general category.
      if(preferences.getBoolean("general", false))
        // Genel kategori en son çekilir.
        categoryQueue.add(getString(R.string.general_name));
      else
        navMenu.findItem(R.id.nav_universal).setVisible(false);

      // İlk defa açılmışsa.
      if (!preferences.getBoolean("firstStart", false)) {
        // firstStart is written before the dialog shows, so the welcome appears once. The dialog
        // cannot be cancelled, so only its button closes it, and that button opens settings.
        editor.putBoolean("firstStart", true);
        editor.putFloat("registeredVersion", currentVersion);
        editor.apply();

        // Uygulamaya özel harici depoda (SD kartı) dizin yoksa oluştur.
        if (!shareDirectory.exists())
          shareDirectory.mkdirs();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.welcome)).
            setMessage(getString(R.string.firstStartMessage)).
            setCancelable(false).
            setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
              }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
      } else if (currentVersion > registeredVersion) {
        // Uygulama güncellendiğinde kullanıcıya ekrana uyarı mesajı yazdır.
        Toast toast = Toast.makeText(this, R.string.updated, Toast.LENGTH_SHORT);
        toast.show();

        // After an update, a new instance is started with refreshRequest, so every category XML is
        // downloaded again. The return skips view setup for this instance, which is finishing.
        editor.putFloat("registeredVersion", currentVersion);
        editor.apply();
        Intent i = new Intent(MainActivity.this, MainActivity.class);
        i.putExtra("refreshRequest", true);
        startActivity(i);
        // Listeleri yeni etkinlik yükler.
        finish();
        return;
      }
    }

    emptyAlertView = (TextView)findViewById(R.id.emptyAlert);
    searchInput = (EditText)findViewById(R.id.inputSearch);

    if(categoryQueue.size() != 0) {
      progressDialog = ProgressDialog.show(MainActivity.this,
          getString(R.string.fetching_data), getString(R.string.please_wait));

      // Read before execute, because the background thread checks it for every category in the
      // chain.
      refreshRequested = getIntent().getBooleanExtra("refreshRequest", false);

      // İş parçacığını başlat.
      new VoiceListLoader().execute(categoryQueue.get(0));
    } else {
      // Hiçbir kategori seçilmemişse bir uyarı yaz.
      emptyAlertView.setText(R.string.no_content);
      searchInput.setVisibility(View.INVISIBLE);
      emptyAlertView.setVisibility(View.VISIBLE);
    }

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // A fresh player per instance, replacing any left in the static field.
    mediaPlayer = new MediaPlayer();

    voiceListView = (ListView) findViewById(R.id.listView);

    // The adapter is built on voiceIds but only attached in VoiceListLoader.onPostExecute, so rows
    // appear only after a load with no errors.
    voiceAdapter = new VoiceListAdapter(this,
        R.layout.list_item, voiceIds);

    // A tap on the playing row stops it, and a tap on the same row when stopped plays it again. A
    // tap on another row clears the old icon, stops playback and starts the new clip. Every start
    // path sets the row's state to 1 first, so the stop icon shows while the file downloads.
    voiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Eğer aynı öğeye basılırsa
        if (position == playingPosition) {
          // Eğer şarkı seçili iken kullanıcı aynı öğeye 2. kere basarsa.
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playingStates[position] = 0;
            voiceAdapter.notifyDataSetChanged();
          } else {
            // Dosya önbelleğe kaydedilmemişse, indir.
            playingStates[position] = 1;
            voiceAdapter.notifyDataSetChanged();
            playRequested = true;
            shareRequested = false;
            new AudioDownloader().execute(voiceIds.get(position));
          }
        } else {
          // For example, with row 3 playing, a tap on row 5 sets playingStates[3] to 0 and
          // playingStates[5] to 1, and playingPosition becomes 5.
          if (playingPosition != -1)
            playingStates[playingPosition] = 0; // Önceki pozisyon.

          // Eğer ses oynatıcı stop/play butonu ile açıksa oynatma durdurulacak.
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
          }

          playingStates[position] = 1;
          voiceAdapter.notifyDataSetChanged();
          playRequested = true;
          shareRequested = false;
          new AudioDownloader().execute(voiceIds.get(position));
        }
        // Updated after the branches because the other-row branch needs the old value to clear the
        // previous icon.
        playingPosition = position;
      }
    });

    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering changes which clip sits at each row index, so playback is stopped first while
        // playingPosition still points at the right icon.
        if(mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
          playingStates[playingPosition] = 0;
          voiceAdapter.notifyDataSetChanged();
        }

        if(emptyAlertView.getVisibility() == View.VISIBLE)
          emptyAlertView.setVisibility(View.INVISIBLE);

        filteredIds.clear();
        filteredTitles.clear();
        filteredSubtitles.clear();

        // Metin kutusundan veriyi al ve listeye dön.
        for (int i = 0; i < allVoiceIds.size(); i++) {
          // A case-insensitive substring match on title or subtitle, lowercased with the default
          // locale, over the master lists. For example, the query "ab" matches the title "Abc",
          // since both are lowercased before comparing.
          boolean titleMatch = allVoiceTitles.get(i).toLowerCase(Locale.getDefault()).
              contains(s.toString().toLowerCase(Locale.getDefault()));

          boolean subtitleMatch = allVoiceSubtitles.get(i).toLowerCase(Locale.getDefault()).
              contains(s.toString().toLowerCase(Locale.getDefault()));

          if (titleMatch || subtitleMatch) {
            filteredIds.add(allVoiceIds.get(i));
            filteredTitles.add(allVoiceTitles.get(i));
            filteredSubtitles.add(allVoiceSubtitles.get(i));
          }
        }

        voiceIds.clear();
        voiceTitles.clear();
        voiceSubtitles.clear();

        // An empty query matches every entry, because every string contains the empty string. So
        // the restore branch below is reached only when the master lists are empty. Text with no
        // match leaves the list empty and shows the alert.
        if (filteredIds.size() != 0) {
          voiceIds.addAll(filteredIds);
          voiceTitles.addAll(filteredTitles);
          voiceSubtitles.addAll(filteredSubtitles);
        } else {
          if(searchInput.getText().length() != 0)
            emptyAlertView.setVisibility(View.VISIBLE);
          else {
            voiceIds.addAll(allVoiceIds);
            voiceTitles.addAll(allVoiceTitles);
            voiceSubtitles.addAll(allVoiceSubtitles);
          }
        }
	        /* Veriler liste adapterine eserler.
	         * ve kullanıcıya gösterilir. */
        voiceAdapter.notifyDataSetChanged();
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // Ties the drawer to the toolbar's navigation button; syncState sets the button icon to match
    // whether the drawer is open.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    // Reklam yöneticisini başlat.
    MobileAds.initialize(getApplicationContext(), getString(R.string.list_footer_banner_id));

    // The banner loads a fresh request each time the activity is created, and the lifecycle
    // methods below pause, resume and destroy it.
    adView = (AdView) findViewById(R.id.ad_view);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Action bar öğeleri eğer varsa, buraya eklenir.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    if (adView != null)
      adView.destroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;
    // Refresh starts a new instance with refreshRequest, so cached XML files are downloaded again.
    // This instance is not finished here; only playback is stopped.
    if(item.getItemId() == R.id.action_refresh) {
      // Her seferinde taze bir etkinlik nesnesi olsun.
      Intent i = new Intent(MainActivity.this, MainActivity.class);
      i.putExtra("refreshRequest", true);
      startActivity(i);

      if(mediaPlayer.isPlaying())
        mediaPlayer.stop();

      result = true;
    }
    else
      result = super.onOptionsItemSelected(item);
    return result;
  }

  @Override
  public void onPause() {
    if (adView != null)
      adView.pause();
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
        // The request is made by VoiceListLoader. The folder is created only when the first
        // requested permission was granted, and a denied or empty result is ignored.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Bu dizin diğer üçüncü parti uygulamaları tarafından erişilebilir olmalıdır.
          if (!shareDirectory.exists())
            shareDirectory.mkdirs();
        }
        break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (adView != null) {
      adView.resume();
    }
  }

  /**
   * Row count comes from voiceIds, the title from voiceTitles and the icon from playingStates, all
   * at the same position. Rows are recycled through convertView.
   */
  public class VoiceListAdapter extends ArrayAdapter<String> {

    public VoiceListAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated with no parent, and the lint warning about that is suppressed above.
        view = layoutInflater.inflate(R.layout.list_item, null);
      }

      final TextView listTextView = (TextView) view.findViewById(R.id.voice_name);
      final ImageView shareButtonImageView = (ImageView) view.findViewById(R.id.share_button);
      final ImageView listViewImage = (ImageView) view.findViewById(R.id.list_image);

      // Böyle bir şey eklemezsek ekranda herhangi bir görsel değişiklik gerçekleşmeyecektir.
      if (listViewImage != null) {
        // Every row's icon is set in both cases, so a recycled row never keeps the previous row's
        // icon.
        if(playingStates[position] == 0)
          listViewImage.setImageResource(R.drawable.play);
        else
          listViewImage.setImageResource(R.drawable.stop);
      }

      if (listTextView != null)
        listTextView.setText(voiceTitles.get(position));

      // Every row shares one listener; the row is found at click time from the clicked view, so
      // recycled rows need no per-row state.
      if (shareButtonImageView != null)
        shareButtonImageView.setOnClickListener(shareClickListener);

      return view;
    }
  }

  private View.OnClickListener shareClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Any playing clip is stopped and its icon reset before sharing starts.
      if(mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
        playingStates[playingPosition] = 0;
        voiceAdapter.notifyDataSetChanged();
      }

      // Resolves the tapped button back to its row; INVALID_POSITION means the view is not in the
      // list, and nothing happens.
      final int position = voiceListView.getPositionForView(v);
      if (position != ListView.INVALID_POSITION) {
        // Dosyayı whatsapp için Android/Data/ anadizinine indir.
        try {
          // Short-circuit: mkdirs runs only if the folder is missing, and false from both means
          // the folder is not available, so a storage error is shown instead.
          if(shareDirectory.exists() || shareDirectory.mkdirs()) {
            // Dosya önbelleğe kaydedilmemişse indir.
            playRequested = false;
            shareRequested = true;
            new AudioDownloader().execute(voiceIds.get(position));
          } else {
            Toast toast = Toast.makeText(MainActivity.this,
                getString(R.string.storage_error), Toast.LENGTH_SHORT);
            toast.show();
          }
        } catch (Exception e) {
          // Hiçbir sesin bulunmadığı bir listede,
          // paylaş butonuna basılırsa çökmeyecek şekilde uygun bir uyarı mesajı verir.
          e.printStackTrace();
          Toast toast = Toast.makeText(MainActivity.this,
              R.string.share_error, Toast.LENGTH_SHORT);
          toast.show();
        }
      }
    }
  };

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Any drawer tap stops playback and resets the playing row's icon before the list may change.
    if(mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
      playingStates[playingPosition] = 0;
      voiceAdapter.notifyDataSetChanged();
    }

    int id = item.getItemId();

    Intent intent;

    // Restores the full list from the master lists.
    if (id == R.id.nav_all_voices) {
      voiceIds.clear();
      voiceTitles.clear();
      voiceSubtitles.clear();

      voiceIds.addAll(allVoiceIds);
      voiceTitles.addAll(allVoiceTitles);
      voiceSubtitles.addAll(allVoiceSubtitles);

      voiceAdapter.notifyDataSetChanged();
    } else if (id == R.id.nav_settings) {
      intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_suggestion) {
      intent = new Intent(this, SuggestionActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_rate_us) {
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.
          parse("https://play.google.com/store/apps/details?id=ds.dsbt.whatsvoice"));
      startActivity(intent);
    } else if (id == R.id.nav_about) {
      intent = new Intent(this, AboutActivity.class);
      startActivity(intent);
    } else if (id == R.id.nav_exit) {
      // Closes every activity in this task, then stops any playing clip.
      finishAffinity();

      // Eğer uygulamadan çıkmadan önce şarkı açıksa onu da kapat.
      if(mediaPlayer.isPlaying())
        mediaPlayer.stop();
    } else if (id == R.id.nav_tr_adnan_oktar) {
      // Category items filter with a case-sensitive text that must appear in a title or subtitle.
      // Some of these texts are names and others are marker strings such as "1_tr".
      filterVoices("Adnan Oktar");
    } else if (id == R.id.nav_tr_avrupa_yakasi) {
      filterVoices("Avrupa Yakası");
    } else if (id == R.id.nav_tr_cmylmz) {
      filterVoices("Cem Yılmaz");
    } else if (id == R.id.nav_tr_calgi_cengi) {
      filterVoices("Çalgı Çengi");
    } else if (id == R.id.nav_tr_digerleri) {
      filterVoices("1_tr");
    } else if (id == R.id.nav_tr_eyvah_eyvah) {
      filterVoices("Eyvah Eyvah");
    } else if (id == R.id.nav_tr_isler_gucler) {
      filterVoices("İşler Güçler");
    } else if (id == R.id.nav_tr_kardes_payi) {
      filterVoices("Kardeş Payı");
    } else if (id == R.id.nav_tr_kemal_sunal) {
      filterVoices("Kemal Sunal");
    } else if (id == R.id.nav_tr_kolpacino) {
      filterVoices("Kolpaçino");
    } else if (id == R.id.nav_tr_lol) {
      filterVoices("lol_tr");
    } else if (id == R.id.nav_tr_leyla_mecnun) {
      filterVoices("Leyla İle Mecnun");
    } else if (id == R.id.nav_tr_muzikal) {
      filterVoices("müzikalC");
    } else if (id == R.id.nav_tr_recep_ivedik) {
      filterVoices("Recep İvedik");
    } else if (id == R.id.nav_tr_roportaj) {
      filterVoices("röportajC");
    } else if (id == R.id.nav_tr_siyasetciler) {
      filterVoices("siyasetçilerC");
    } else if (id == R.id.nav_tr_fenomenler) {
      filterVoices("fenomenlerC");
    } else if (id == R.id.nav_tr_sener_sen) {
      filterVoices("Şener Şen");
    } else if (id == R.id.nav_tr_yalan_dunya) {
      filterVoices("Yalan Dünya");
    } else if (id == R.id.nav_en_breaking_bad) {
      filterVoices("Breaking Bad");
    } else if (id == R.id.nav_en_bugs_bunny) {
      filterVoices("Bugs Bunny");
    } else if (id == R.id.nav_en_cs) {
      filterVoices("Counter Strike");
    } else if (id == R.id.nav_en_friends) {
      filterVoices("Friends");
    } else if (id == R.id.nav_en_got) {
      filterVoices("Game Of Thrones");
    } else if (id == R.id.nav_en_god_father) {
      filterVoices("The God Father");
    } else if (id == R.id.nav_en_jim_carrey) {
      filterVoices("Jim Carrey");
    } else if (id == R.id.nav_en_lol) {
      filterVoices("lol_en");
    } else if (id == R.id.nav_en_lotr) {
      filterVoices("Lord Of The Rings");
    } else if (id == R.id.nav_en_musical) {
      filterVoices("musicalC");
    } else if (id == R.id.nav_en_others) {
      filterVoices("2_en");
    } else if (id == R.id.nav_en_shawshank_redemption) {
      filterVoices("The Shawshank Redemption");
    } else if (id == R.id.nav_en_simpsons) {
      filterVoices("The Simpsons");
    } else if(id == R.id.nav_mixed) {
      filterVoices("3_mix");
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

    // Every branch closes the drawer and returns true, so the tapped item is shown as selected.
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // Back closes an open drawer first; only when it is closed does back leave the app.
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      // Geri düğmesiyle uygulamadan çıkıldığında da şarkı varsa onu da kapat.
      finishAffinity();
      if(mediaPlayer.isPlaying())
        mediaPlayer.stop();
    }
  }

  /**
   * Loads one category per instance. onPostExecute starts the next instance, so categories load
   * one after another, never at the same time. Background code sends string codes through
   * publishProgress so that the UI work runs on the main thread.
   */
  public class VoiceListLoader extends AsyncTask<String, String, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... values) {
      // "setMessage" with "true" means a cached file is being parsed and with "false" that a
      // download is running; each code is checked separately.
      if(values[0].equals("setMessage")) {
        if(values[1].equals("true"))
          progressDialog.setTitle(getString(R.string.processing));
        else
          progressDialog.setTitle(getString(R.string.fetching));
      }

      if(values[0].equals("dismiss"))
        progressDialog.dismiss();

      if(values[0].equals("refresh"))
        voiceAdapter.notifyDataSetChanged();

      if(values[0].equals("storage_permission")) {
        // Triggered from the background parse through publishProgress, so the permission request
        // runs on the main thread. The answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
          // Yetkiler (Hem harici depoya okuma, hem de harici depoya yazma) verilmezse.
          ActivityCompat.requestPermissions(MainActivity.this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
              MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
      }
    }

    @Override
    protected Void doInBackground(String... params) {
      // Only the first argument is used, as one category per task.
      fetchVoiceList(params[0]);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);

      // For example, with queue [a, b, c]: after a, the queue becomes [b, c] and b starts; after
      // b, it becomes [c] and c starts; after c, the size is 1 and the final branch runs.
      if(categoryQueue.size() != 1) {
        categoryQueue.remove(0);
        // Bir sonraki kategori için yeni başlangıç.
        new VoiceListLoader().execute(categoryQueue.get(0));
      } else {
        // The maintenance check comes first, so any non-OK answer or parser failure shows that
        // message even if errorCount is also non-zero.
        if(maintenanceCount != 0) {
          // Bakıma alınmış.
          emptyAlertView.setText(R.string.maintenance);
          searchInput.setVisibility(View.INVISIBLE);
          emptyAlertView.setVisibility(View.VISIBLE);
        } else if(errorCount != 0) {
          // Bağlantı hatasından dolayı yapılandırılamayan kategoriler varsa uyarı ver.
          emptyAlertView.setText(getString(R.string.connection_error_list));
          searchInput.setVisibility(View.INVISIBLE);
          emptyAlertView.setVisibility(View.VISIBLE);
        } else {
          // Copied because the search box and filters later clear and refill the displayed lists
          // from these.
          allVoiceIds.addAll(voiceIds);
          allVoiceTitles.addAll(voiceTitles);
          allVoiceSubtitles.addAll(voiceSubtitles);

          // Veriler liste adapterine eklenir ve kullanıcıya gösterilir.
          voiceListView.setAdapter(voiceAdapter);
        }

        // Closes the shared dialog only once the last category is done.
        if(progressDialog.isShowing())
          progressDialog.dismiss();
      }
    }

    /**
     * The cache file in internal storage is named after the category key. It is downloaded when
     * missing or when refresh was asked for, and is otherwise parsed directly. Failures only raise
     * the counters, so the chain of loaders continues.
     */
    public void fetchVoiceList(String voiceType) {
      File voiceList;
      HttpURLConnection urlConnection = null;

      try {
        voiceList = new File(getFilesDir() + "/" + voiceType + ".xml");

        // Kaynak dosyaları indir.
        if(!voiceList.exists() || refreshRequested) {
          publishProgress("setMessage", "false");

          // mp3 dosyasa ismi, mp3 dosyası ismi, mp3 dosyasının altlık yazısı
          URL voiceListUrl = new URL("http://media-server.example/ACCESS_KEY_PLACEHOLDER/xml/" + voiceType + ".xml");

          urlConnection = (HttpURLConnection) voiceListUrl.openConnection();
          // Only the connect time is limited; no read timeout is set.
          urlConnection.setConnectTimeout(5000); // 5 saniye

          int responseCode = urlConnection.getResponseCode();
          // A non-OK answer raises both counters, which leads to the maintenance message.
          if (responseCode == HttpURLConnection.HTTP_OK) {
            final BufferedInputStream input = new BufferedInputStream(urlConnection.getInputStream());
            final FileOutputStream output = new FileOutputStream(voiceList);

            // The response body replaces the cached file before it is parsed.
            copyStream(input, output);

            output.close();
            input.close();

            parseVoiceList(voiceList);
          } else {
            errorCount++;
            maintenanceCount++;
          }
        } else {
          publishProgress("setMessage", "true");
          parseVoiceList(voiceList);
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        errorCount++;
      } catch (IOException e) {
        e.printStackTrace();
        errorCount++;
      } catch(RuntimeException e) {
        // A missing c, v, i, n or h element makes item(0) return null, and the next call then
        // throws NullPointerException. That exception ends up here and counts as an error but not
        // as maintenance.
        errorCount++;
      } finally {
        if (urlConnection != null)
          urlConnection.disconnect();
      }
    }

    /**
     * Reads the first c element and its v entries, each holding an i (the clip name without .mp3),
     * an n (the title) and an h (the subtitle). The entries are appended, so earlier categories
     * stay in the lists.
     */
    private void parseVoiceList(File voiceList) {
      Document doc;
      int voiceCount;
      Element clipElement;

      try {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        final DocumentBuilder db = dbf.newDocumentBuilder();
        doc = db.parse(voiceList);

        clipElement = (Element) doc.getElementsByTagName("c").item(0);

        // İçindeki seslerin sayısı belirlenir.
        voiceCount = clipElement.getElementsByTagName("v").getLength();

        for (int i = 0; i < voiceCount; i++) {
          // The v list is looked up again on each pass; it covers all descendants, not just direct
          // children.
          Element entry = (Element) clipElement.getElementsByTagName("v").item(i);

          // Ses dosyasının ismi .mp3 uzantısı olmadan ekleniyor.
          Element voiceIdElement = (Element) entry.getElementsByTagName("i").item(0);
          String voiceId = voiceIdElement.getTextContent();
          voiceIds.add(voiceId);

          // Herkesin gördüğü, seste yazan ifade.
          Element voiceTitleElement = (Element) entry.getElementsByTagName("n").item(0);
          String voiceTitle = voiceTitleElement.getTextContent();
          voiceTitles.add(voiceTitle);

          Element voiceSubtitleElement = (Element) entry.getElementsByTagName("h").item(0);
          String voiceSubtitle = voiceSubtitleElement.getTextContent();
          voiceSubtitles.add(voiceSubtitle);
        }

        // voiceIds is cumulative, so this checks and sizes for every category parsed so far, and
        // playingStates is reset to all zeros.
        if (voiceIds.size() != 0) {
          // Durum listesine öğe eklenir.
          playingStates = new int[voiceIds.size()];
          // İzin verilmemişse, Android/Data/ dizini kullanılamayacak.
          publishProgress("storage_permission");
        } else {
          // Liste tamamen boş olursa uyarı mesajı ver.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              emptyAlertView.setText(R.string.no_content);
              searchInput.setVisibility(View.INVISIBLE);
              emptyAlertView.setVisibility(View.VISIBLE);
            }
          });
        }
      } catch (ParserConfigurationException e) {
        // Parser failures raise both counters, as for an HTTP error.
        e.printStackTrace();
        errorCount++;
        maintenanceCount++;
      } catch (SAXException e) {
        e.printStackTrace();
        errorCount++;
        maintenanceCount++;
      } catch (IOException e) {
        e.printStackTrace();
        errorCount++;
        maintenanceCount++;
      }
    }
  }

  /**
   * One instance per tap or share. It shows a dialog, caches the mp3 in internal storage if it is
   * missing, then plays or shares it according to the two request flags.
   */
  public class AudioDownloader extends AsyncTask<String, String, Void> {
    @Override
    protected void onPreExecute() {
      // Replaces the shared dialog; onPostExecute and the "dismiss" code close this new one.
      progressDialog = ProgressDialog.show(MainActivity.this,
          getString(R.string.fetching_data), getString(R.string.please_wait));
    }

    @Override
    protected void onProgressUpdate(String... values) {
      if(values[0].equals("dismiss"))
        progressDialog.dismiss();

      if(values[0].equals("refresh"))
        voiceAdapter.notifyDataSetChanged();

      // "connection_error" and "share_error" each show a long toast.
      if(values[0].equals("connection_error")) {
        Toast toast = Toast.makeText(MainActivity.this,
            getString(R.string.connection_error_voice), Toast.LENGTH_LONG);
        toast.show();
      }

      if(values[0].equals("share_error")) {
        Toast toast = Toast.makeText(MainActivity.this,
            getString(R.string.share_error), Toast.LENGTH_LONG);
        toast.show();
      }
    }

    @Override
    protected Void doInBackground(String... params) {
      downloadAndPlay(params[0]);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      if(progressDialog.isShowing())
        progressDialog.dismiss();
    }

    public void downloadAndPlay(String voiceResource) {
      File voice;
      HttpURLConnection urlConnection = null;
      // Moves the current player to its idle state before any work; a successful play below
      // releases it and replaces it.
      mediaPlayer.reset();

      try {
        // Dosya önbellekte var mı?
        voice = new File(getFilesDir() + "/" + voiceResource + ".mp3");
        // The clip name comes from the XML and becomes part of a file path. Its resolved parent
        // must be the files folder, so a name such as "../x" or "a/b" is rejected with
        // FileNotFoundException, which the catch below reports as a share error.
        final File voiceParent = voice.getCanonicalFile().getParentFile();
        if (voiceParent == null || !voiceParent.equals(getFilesDir().getCanonicalFile()))
          throw new FileNotFoundException(voiceResource);
        if (!voice.exists()) {
          // Kaynak dosyaları indir.
          URL voiceUrl = new URL("http://media-server.example/ACCESS_KEY_PLACEHOLDER/mp3/" + voiceResource + ".mp3");
          urlConnection = (HttpURLConnection) voiceUrl.openConnection();
          // Connects with a 10 second limit, twice the one used for the list.
          urlConnection.setConnectTimeout(10000); // 10 saniye

          int responseCode = urlConnection.getResponseCode();
          if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            // Writes to the same files folder path as voice, so the exists checks below find the
            // new file.
            FileOutputStream fos = MainActivity.this.openFileOutput(voiceResource + ".mp3", Context.MODE_PRIVATE);

            copyStream(inputStream, fos);

            fos.close();
            inputStream.close();
          } else {
            // On a non-OK answer the file is never created, so both the play and the share blocks
            // below are skipped.
            publishProgress("dismiss");
            // Bakıma alınmış olabilir. + Çalmayı durdur, ikonları yenile.
            publishProgress("connection_error");
            if (playRequested) {
              playingStates[playingPosition] = 0;
              publishProgress("refresh");
            }
          }
        } else
          publishProgress("dismiss");

        final Uri media = Uri.fromFile(voice);

        // Eğer şarkı çalma talebinde bulunulmuşsa çal ve çalma butonunun ikonunu değiştir.
        if (playRequested && voice.exists()) {
          // MediaPlayer.create returns a player that is already prepared, so start can follow
          // directly. The completion listener resets whatever row playingPosition names when the
          // clip ends.
          mediaPlayer.release();
          mediaPlayer = MediaPlayer.create(MainActivity.this, media);
          mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              playingStates[playingPosition] = 0;
              voiceAdapter.notifyDataSetChanged();
            }
          });

          mediaPlayer.start();
        }

        // Eğer şarkı paylaşma talebinde bulunulmuşsa ses dosyasını WhatsApp e gönder.
        if (shareRequested && voice.exists()) {
          // Each share overwrites the same temp.mp3. The file URI, the audio type and the fixed
          // target package go in the intent, and startActivity throws ActivityNotFoundException
          // when no activity handles it.
          final File sharedVoice = new File(shareDirectory.getPath(), "temp.mp3");

          final InputStream is = new FileInputStream(voice);
          final FileOutputStream os = new FileOutputStream(sharedVoice);

          // Sesi temp.mp3 dosyası olarak yeni anadizine kopyala.
          copyStream(is, os);

          is.close();
          os.close();
          final Intent intent = new Intent(Intent.ACTION_SEND);

          intent.putExtra(Intent.EXTRA_STREAM,
              Uri.parse("file://" + sharedVoice.getAbsolutePath()))
              .setType("audio/*") // mp3 dosyasının sesinin içeriğinin MIME türü.
              .setPackage("com.whatsapp")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(intent);
        }
      } catch (IOException e) {
        publishProgress("dismiss");
        // An exact FileNotFoundException, from the path check or from opening a file, is reported
        // as a share error; any other IOException, including subclasses of that exception, is
        // reported as a connection error. Both reset the icon of a requested playback.
        if (e.getClass() != FileNotFoundException.class) {
          // Bakıma alınmış olabilir. + Çalmayı durdur, ikonları yenile.
          publishProgress("connection_error");
          if (playRequested) {
            playingStates[playingPosition] = 0;
            publishProgress("refresh");
          }
        } else {
          publishProgress("share_error");
          if (playRequested) {
            playingStates[playingPosition] = 0;
            publishProgress("refresh");
          }
        }
      }
      catch(ActivityNotFoundException ex) {
        // The share intent found no activity to handle it.
        publishProgress("dismiss");
        // Paylaş düğmesine basılmış ama WhatsApp bulunamamış.
        publishProgress("share_error");
      } finally {
        if (urlConnection != null)
          urlConnection.disconnect();
      }
    }
  }

  public static void copyStream(InputStream is, FileOutputStream os) throws IOException {
    // Reads into a 1024-byte buffer and writes only the bytes read, so a short final read is not
    // padded. For example, 2500 bytes are copied as 1024, 1024 and 452. The streams are not closed
    // here; callers close them.
    int BUFFER = 1024;

    byte[] buffer = new byte[BUFFER];

    int count;
    while((count = is.read(buffer)) != -1)
      os.write(buffer, 0, count);
  }

  /**
   * Unlike the search box, this match is case-sensitive and never shows the empty alert, so a
   * category with no match leaves the list empty.
   */
  private void filterVoices(String query) {
    filteredIds.clear();
    filteredTitles.clear();
    filteredSubtitles.clear();

    // Başlığında veya alt yazısında aranan ifade geçen sesleri listele.
    for (int i = 0; i < allVoiceIds.size(); i++) {
      // Matches a query found anywhere in the title or subtitle, so a marker string can tag a clip
      // through its subtitle.
      boolean titleMatch = allVoiceTitles.get(i).contains(query);

      boolean subtitleMatch = allVoiceSubtitles.get(i).contains(query);

      if (titleMatch || subtitleMatch) {
        filteredIds.add(allVoiceIds.get(i));
        filteredTitles.add(allVoiceTitles.get(i));
        filteredSubtitles.add(allVoiceSubtitles.get(i));
      }
    }

    voiceIds.clear();
    voiceTitles.clear();
    voiceSubtitles.clear();

    voiceIds.addAll(filteredIds);
    voiceTitles.addAll(filteredTitles);
    voiceSubtitles.addAll(filteredSubtitles);

    // The adapter reads voiceIds directly, so this redraw is all it takes to show the new
    // contents.
    voiceAdapter.notifyDataSetChanged();
  }
}
