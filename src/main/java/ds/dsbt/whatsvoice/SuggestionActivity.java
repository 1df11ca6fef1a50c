/*
 * Shows a text box and a button. Pressing the button builds a send intent with a fixed recipient,
 * a subject from resources and the typed text, then lets the user pick the sending app through a
 * chooser.
 */
package ds.dsbt.whatsvoice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SuggestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        Button button = (Button) findViewById(R.id.createButton);
        final EditText suggestionEditText = (EditText) findViewById(R.id.suggestionEditText);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                // getText returns the field's CharSequence rather than a String, so the
                // CharSequence overload of putExtra stores it.
                intent.putExtra(Intent.EXTRA_TEXT, suggestionEditText.getText());
                startActivity(Intent.createChooser(intent, getString(R.string.create_mail)));
            }
        });
    }
}
