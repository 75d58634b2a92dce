/*
 * Base for the forum's input screens: a subclass supplies the field hints and the call that sends
 * the values. onCreate builds one EditText per hint and wires the send button to a new SendTask.
 * The task reads the texts on the main thread, sends them in the background, and reports back on
 * the main thread.
 */
package com.appyet.activity.forum;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.system.dz.specialspiel.R;

import app.core.api.ForumRepository.ForumPage;
import app.core.util.AppLogger;

/**
 * A forum form (extra ARG_MODULE_ID): its fields, a send button, and the forum's message when it refuses.
 * What the forum accepts ends the form with result 1.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext app;
    public long moduleId;
    public EditText[] fields;

    /** The hints of the form's fields, in order. */
    protected abstract int[] hints();

    /** Sends the fields' texts to the forum; runs off the main thread. */
    protected abstract ForumPage<?> send(String[] values);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_form);
        app = (ApplicationContext) getApplicationContext();
        // 0 when the extra is missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        ViewGroup form = findViewById(R.id.forum_form);
        int[] hints = hints();
        fields = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            fields[i] = new EditText(this);
            fields[i].setHint(hints[i]);
            // Added at index i, so the fields come first among the form's children, in hint order.
            form.addView(fields[i], i);
        }
        findViewById(R.id.forum_send).setOnClickListener(v -> new SendTask().execute());
    }

    public class SendTask extends AsyncTask<Void, Void, ForumPage<?>> {
        /**
         * Sized when the task is created, which happens after onCreate has built the fields.
         */
        private final String[] values = new String[fields.length];

        @Override
        protected void onPreExecute() {
            // Texts are read here on the main thread, because views must not be touched from
            // doInBackground.
            for (int i = 0; i < fields.length; i++) {
                values[i] = fields[i].getText().toString();
            }
        }

        @Override
        protected ForumPage<?> doInBackground(Void... params) {
            try {
                return send(values);
            } catch (Exception ex) {
                AppLogger.logException(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ForumPage<?> page) {
            if (page != null && page.success) {
                setResult(1);
                finish();
                return;
            }
            TextView message = findViewById(R.id.forum_message);
            boolean told = page != null && !TextUtils.isEmpty(page.message);
            // Shows the forum's own message when it gave a non-empty one, otherwise the standard
            // error text. The form stays open for another try.
            message.setText(told ? page.message : getString(R.string.standard_error_message));
        }
    }
}
