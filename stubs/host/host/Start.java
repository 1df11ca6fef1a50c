/*
 * Stand-in for the phone: Robolectric hosts the app here. It starts the media server's stand-in,
 * launches the activity that the manifest's launcher intent names, and prints what its first
 * screen shows. Run by the README's start command (mvn -q test -Dtest=Start).
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    MediaServer server = new MediaServer(new File("stubs/media"), 0);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("ds.dsbt.whatsvoice");
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    ShadowLooper.idleMainLooper();
    System.out.println("== " + activity.getTitle());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      print(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle));
      print(dialog.findViewById(android.R.id.message));
      print(dialog.findViewById(android.R.id.button1));
      System.out.println("--");
    }
    print(activity.findViewById(ds.dsbt.whatsvoice.R.id.emptyAlert));
    ListView list = activity.findViewById(ds.dsbt.whatsvoice.R.id.listView);
    for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
      System.out.println("* " + ds.dsbt.whatsvoice.MainActivity.voiceTitles.get(i));
    }
    server.stop();
  }

  private static void print(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      System.out.println(((TextView) view).getText());
    }
  }
}
