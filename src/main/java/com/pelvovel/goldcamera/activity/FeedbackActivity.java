/*
 * Sends the user's feedback by e-mail and then closes. A send tap builds a mail intent to the
 * app's feedback address, with the app name plus " Feedback" as the subject and the typed text as
 * the body, and lets the user pick a mail app. The up arrow closes the screen without sending.
 */
package com.pelvovel.goldcamera.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import com.pelvovel.goldcamera.root.R;

/**
 * A feedback form: the text the user writes is sent by the e-mail app the user picks.
 */
public class FeedbackActivity extends AbstractAppPauseActivity {
    public EditText feedbackEditText;
    public Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.feedback_title);
        }

        feedbackEditText = findViewById(R.id.edittext_feedback_message);
        sendButton = findViewById(R.id.button_feedback_send);
        sendButton.setOnClickListener(v -> sendFeedback());
    }

    /**
     * Runs on each send tap. An empty field is not checked, so an empty message is still handed to
     * the mail app.
     */
    public void sendFeedback() {
        // ACTION_SENDTO with a mailto uri offers e-mail apps only.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackEditText.getText().toString());
        startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_chooser_title)));
        // The form closes right after the chooser starts, so going back from the mail app lands on
        // the screen before this one. The typed text is dropped even if the chooser is cancelled.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
