/*
 * Shows the article's title and takes typed feedback on it. Input that is empty after trimming
 * only marks the field with an error. Otherwise the send button is disabled and the feedback is
 * posted together with the reader's current knowledge-base locale id. Success shows a toast and
 * closes the screen; failure shows a toast and re-enables the button so the user can retry.
 */
package com.zoho.desk.asap.kb.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zoho.desk.asap.api.ZDPortalAPI;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZDPortalKBAPI;
import com.zoho.desk.asap.kb.R;
import com.zoho.desk.asap.kb.utils.KBSettings;

import java.util.HashMap;

/**
 * Written feedback on a disliked article (extras "solutionId", "solutionTitle"), sent to the portal.
 */
public class KBArticleFeedbackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kb_feedback);
        setTitle(R.string.DeskPortal_Helpcenter_feedback_title);
        // Initialised before any portal request is made from this screen.
        ZDPortalAPI.init(this);
        ((TextView) findViewById(R.id.kb_feedback_article)).setText(getIntent().getStringExtra("solutionTitle"));
        final EditText feedbackText = findViewById(R.id.kb_feedback_text);
        final View sendButton = findViewById(R.id.kb_feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input made only of spaces counts as empty and no request is
                // sent.
                String feedback = feedbackText.getText().toString().trim();
                if (TextUtils.isEmpty(feedback)) {
                    feedbackText.setError(getString(R.string.DeskPortal_Helpcenter_feedback_empty));
                    return;
                }
                // Disabled before the request so repeated taps cannot send the feedback twice.
                // Only the failure path turns it back on.
                sendButton.setEnabled(false);
                HashMap<String, String> params = new HashMap<>();
                params.put("feedback", feedback);
                // Tags the feedback with the locale the knowledge base is currently showing.
                params.put("locale", KBSettings.getLocaleId(KBArticleFeedbackActivity.this));
                ZDPortalKBAPI.sendArticleFeedback(new ZDPortalCallback.KBActionCallback() {
                    @Override
                    public void onActionDone() {
                        // UI work is posted with runOnUiThread because the callback's thread is
                        // not assumed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KBArticleFeedbackActivity.this, R.string.DeskPortal_Helpcenter_feedback_sent, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onException(ZDPortalException exception) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KBArticleFeedbackActivity.this, R.string.DeskPortal_Helpcenter_feedback_failed, Toast.LENGTH_SHORT).show();
                                sendButton.setEnabled(true);
                            }
                        });
                    }
                }, getIntent().getStringExtra("solutionId"), params);
            }
        });
    }
}
