package app.connections.license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Vibrator;

import app.log.LogManager;
import app.log.Logger;

/** Vibrates the phone at fixed intervals */
public class VibrationPlayer {
	/** Message logger. */
	public static final Logger LOG = LogManager.getLogger("ACME TVibrator");

	/** The vibrator service object. @see #init(Context) */
	public Vibrator vibrator = null;
	/** The vibration pattern used by {@link #vibrate()}, if any. */
	public long[] pattern = null;


	public void init(Context context) {
        // Without this call vibrator stays null and every vibrate request returns false.
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}

	/**
	 * Vibration pattern will be constructed accordingly, starting with a zero-length initial section to trigger immediate vibration.
	 *
	 * @param times The number of vibration-cycles to be 'carried out'.
	 */
	public boolean vibrateRepeated(final int times) {
		LOG.warn("### TVibrator - playRepeated - times=%d", times);
		boolean result = false;
		if(times > 0) {
			// Off and on durations alternate after a leading 0 ms delay; 2 times gives
			// [0,100,100,100,100].
			long[]	pattern = new long[2*times+1];
			pattern[0] = 0;
			for (int i = 1; i < pattern.length; i++) {
				pattern[i] = 100;
			}

			this.pattern = pattern;
			result = vibrate();
			// The pattern is cleared afterwards so a later plain vibrate() gives a single buzz.
			this.pattern = null;
		}

		return result;
	}

	/** @return <b>true</b> if the vibrate operation was initiated; <b>false</b> if there is no vibrator */
	@SuppressLint("MissingPermission")
	public boolean vibrate() {
		boolean	result=false;

		long[]	pattern = this.pattern;
		if(vibrator != null) {	// device supports vibration
			if( pattern!=null && pattern.length !=0) {
				// Repeat index -1 plays the pattern once without looping.
				this.vibrator.vibrate(pattern, -1);
				result = true;
			} else {
				// single buzz
				this.vibrator.vibrate(200);
				result = true;
				}

		}

		return result;
	}
}
