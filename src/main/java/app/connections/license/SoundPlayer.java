package app.connections.license;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import app.log.LogManager;
import app.log.Logger;

import java.util.Timer;
import java.util.TimerTask;

/** Generates sound tones via the phone internal speaker */
public class SoundPlayer {
	/** Message logger. */
	public static final Logger LOG = LogManager.getLogger("ACME SoundPlayer");

	/** Media player; not used. */
	public MediaPlayer mediaPlayer = null;
	/** Counter for a repeated ring. */
	public int playCount = 0;



	/** Creates a new instance. */
	public SoundPlayer() {
		super();
	}

	public void init(Context context) {
	}

	public void playRepeated(final int times) {
		LOG.warn("### SoundPlayer - playRepeated - times=%d", times);
		if(times > 0) {
			// A new Timer thread per call; after cancel the task stops but the timer is not
			// cancelled.
			Timer	timer = new Timer();
			playCount = 0;
			final TimerTask	section = new TimerTask() {
											@Override
											public void run() {
												LOG.warn("### SoundPlayer - play task - times=%d count=%d", times, playCount);
												playBuzz();

												playCount++;
												// playCount is shared, so overlapping calls reset
												// each other's count and may never reach times.
												if(playCount==times) {
													cancel();
												}
											}
										};
			// One buzz every 500 ms, starting at once; 3 times takes about 1 second plus the last
			// tone.
			timer.schedule(section, 0, 500);
		}
	}

	/** Beeps once (via tone generator). */
	public boolean playBeep() {
		boolean	success=false;
		try {
			// A new tone generator per beep at volume 70 on the alarm stream; it is released once
			// the tone has played.
			ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 70);
			success = toneGen.startTone(93, 100);
			new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 100);
		} catch (Throwable error) {
			LOG.info("Error playing tone: %s", error, error.getLocalizedMessage());
		}

		return success;
	}

	/** Plays a longer tone once (via tone generator). */
	public boolean playBuzz() {
		boolean	success=false;
		try {
			ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
			success = toneGen.startTone(38, 500);
			new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 500);
		} catch (Throwable error) {
			LOG.info("Error playing tone: %s", error, error.getLocalizedMessage());
		}

		return success;
	}
}
