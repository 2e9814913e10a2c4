package app.connections.license;

import android.os.AsyncTask;

/**
 * AsyncTask without background work that notifies a callback when done.
 */
public class RatingTask extends AsyncTask<Void, Void, Void> {

	public interface ExecutionCallback {
		public void onDone();
	}

	public ExecutionCallback callback;

	public RatingTask(ExecutionCallback callback) {
		this.callback= callback;
	}

	@Override
	public Void doInBackground(Void... params) {
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		// The callback is not null-checked; a null callback throws here.
		callback.onDone();
	}
}
