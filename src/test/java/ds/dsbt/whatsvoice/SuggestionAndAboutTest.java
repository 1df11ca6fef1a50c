/*
 * Runs SuggestionActivity and AboutActivity under Robolectric: the suggestion test checks that the
 * create button wraps the typed text in a send intent with recipient, subject and email type, and
 * opens it through a chooser titled create_mail; the about test checks that the first view in the
 * content frame is a text view showing about_text.
 */
package ds.dsbt.whatsvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuggestionAndAboutTest {
  @Test
  public void suggestionGoesIntoAnEmailChooser() {
    SuggestionActivity activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.suggestionEditText)).setText("More cartoons, please");
    activity.findViewById(R.id.createButton).performClick();

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(activity.getString(R.string.create_mail), chooser.getStringExtra(Intent.EXTRA_TITLE));
    // The actual mail intent travels inside the chooser as EXTRA_INTENT.
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("text/email", mail.getType());
    assertArrayEquals(new String[]{"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertEquals(activity.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    // The body is exactly what the user typed in the edit text.
    assertEquals("More cartoons, please", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
  }

  @Test
  public void aboutShowsItsText() {
    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    // android.R.id.content holds the inflated layout, whose root here is the text view.
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertEquals(activity.getString(R.string.about_text),
        ((TextView) content.getChildAt(0)).getText().toString());
  }
}
