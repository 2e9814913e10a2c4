/*
 * Starts a prepared media player at once and sets it to loop, so the video replays endlessly.
 */
package app.wizard.fragments;

import android.media.MediaPlayer;

public class VideoLoopListener implements MediaPlayer.OnPreparedListener {

	public VideoLoopListener(LoginMethodFragment loginMethodFragment) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(true);
		mp.start();
	}

}
