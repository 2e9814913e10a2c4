package app.connections.license;

import app.config.AppConfig;

/** Handles the incoming response from a data-producer. Processes the text and the tags in it and acts accordingly */
public class ResponseHandler {

	public AppConfig	appConfig;
	public SoundPlayer soundPlayer;
	public VibrationPlayer vibrator;


	public ResponseHandler() {
		super();

		appConfig = AppConfig.getInstance();
		soundPlayer = new SoundPlayer();
		vibrator = new VibrationPlayer();
	}

	/**
	 * Parses and executes vibration and beep tags. The return string is the parsed text, with all the parsed tags stripped off.
	 * @param content The message string to be parsed.
	 * @return parsed text, but without the tags inside
	 */
	public String parseResponse(String content) {
		final ResponseMessageParser parser = new ResponseMessageParser(content);
		int	totalBeep = 0;
		int	totalVibra = 0;
		// The constructor already resets, so this only guarantees a clean state.
		parser.reset();

		// Repetitions are summed and played once at the end, so their order in the text is lost;
		// close tags are stripped but have no effect.
		while(parser.parseNext()) {
			switch (parser.tag) {
					case Beep:		totalBeep += parser.times;	break;
					case Vibration:	totalVibra += parser.times;	break;
					default:
					break;
				}
		}

		soundPlayer.playRepeated(totalBeep);
		vibrator.vibrateRepeated(totalVibra);
		return parser.output.toString();
	}

	/** Plays beep and/or vibration if so configured. */
	public void playOnStart() {
		// The start alert mode is read from the optional keys setting and the stop mode from the
		// ignored keys setting.
		AppConfig.AlertMode mode = AppConfig.parseAlertMode(appConfig.getOptionalKeys());
		boolean playSound = false;
		// Vibration defaults on, so only the Vibration and SoundAndVibration modes keep it.
		boolean playVibration = true;
		switch (mode) {
			case NONE:
				playVibration = false;
				break;

			case SOUND:
				playSound = true;
				playVibration = false;
				break;

			case BOTH:
				playSound = true;
				break;

			case VIBRATE:
				break;

		default:
				playVibration = false;
				break;
		}

		if (playSound) {
			soundPlayer.playBeep();
		}

		if (playVibration) {
			vibrator.vibrate();
		}
	}

	/** Plays buzz and/or vibration if so configured. */
	public void playOnStop() {
		AppConfig.AlertMode mode = AppConfig.parseAlertMode(appConfig.getIgnoredKeys());
		boolean playSound = false;
		boolean playVibration = true;
		switch (mode) {
			case NONE:
				playVibration = false;
				break;

			case SOUND:
				playSound = true;
				playVibration = false;
				break;

			case BOTH:
				playSound = true;
				break;

			case VIBRATE:
				break;

		default:
				playVibration = false;
				break;
		}

		if (playSound) {
			soundPlayer.playBuzz();
		}

		if (playVibration) {
			vibrator.vibrate();
		}
	}
}
