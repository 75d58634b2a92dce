package app.common;

import android.os.AsyncTask;

/** The app's background task: work in doInBackground, results on the UI thread. */
public abstract class BackgroundTask<P, Q, R> extends AsyncTask<P, Q, R> {
}
