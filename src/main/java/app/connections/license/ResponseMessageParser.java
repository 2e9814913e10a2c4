package app.connections.license;

import android.text.TextUtils;

import app.common.AppUtils;
import app.log.LogManager;
import app.log.Logger;

/**
 * Parses the <code>_BEEP_</code>, <code>_VIBRA_</code> and <code>_CLOSE_</code> tags out of a response message.
 */
public class ResponseMessageParser {
	/** Message logger. */
	public static final Logger LOG = LogManager.getLogger("ACME ResponseMessageParser");

	public enum ParsedTag {
		NotInit,
		Beep,
		Vibration,
		Close;
		}

	public ParsedTag	tag;
	public int	times;
	public StringBuffer output;

	public String message;
	public int position;
	public int beepIndex;
	public int vibraIndex;
	public int closeIndex;

	public ResponseMessageParser(String message) {
		super();

		this.message = message;
		reset();
	}

	public boolean parseNext() {
		// For an empty message the indexes keep their reset value of -1, so no tag is found and
		// nothing is appended.
		if( !TextUtils.isEmpty(message)) {
			beepIndex = message.indexOf("_BEEP_", position);
			vibraIndex = message.indexOf("_VIBRA_", position);
			closeIndex = message.indexOf("_CLOSE_", position);
		}

		boolean	beep = beepIndex>=0;
		boolean	vibration = vibraIndex>=0;
		boolean	close = closeIndex>=0;
		int count = 0;
		if(beep)	count++;
		if(vibration)	count++;
		if(close)	count++;

		// The earliest of the found tags is processed; on equal indexes beep wins over vibration,
		// and both win over close.
		if(count>0) {
			// figure out the next tag to process…
			ParsedTag	nextTag = ParsedTag.NotInit;
			switch(count){
				case 1:{
					if(beep)	nextTag = ParsedTag.Beep;
					else
						if(vibration)	nextTag = ParsedTag.Vibration;
					else	{
						nextTag = ParsedTag.Close;
					}
					} break;

				case 2: {
					if(!beep) {
						// vibration and close are present
						nextTag = vibraIndex<=closeIndex
								? ParsedTag.Vibration
								: ParsedTag.Close;
					} else {
						if(!vibration) {
							// beep and close are present
							nextTag = beepIndex<=closeIndex
									? ParsedTag.Beep
									: ParsedTag.Close;
						} else {
							if(!close) {
								// beep and vibration are present
								nextTag = beepIndex<=vibraIndex
										? ParsedTag.Beep
										: ParsedTag.Vibration;
							}
						}
					}
				} break;

				case 3:{
					// all three present
					nextTag = beepIndex<=vibraIndex
							? (beepIndex<=closeIndex?ParsedTag.Beep:ParsedTag.Close)
							: (vibraIndex<=closeIndex?ParsedTag.Vibration:ParsedTag.Close);
					}break;
				}

			if(nextTag != ParsedTag.NotInit) {
				int oldPos = position;
				String	tmpTag=null;
				switch(nextTag) {
					case Beep:
						position = beepIndex + "_BEEP_".length();
						tmpTag = "_BEEP_";
						break;
					case Vibration:
						position = vibraIndex + "_VIBRA_".length();
						tmpTag = "_VIBRA_";
						break;
					case Close:
						position = closeIndex + "_CLOSE_".length();
						tmpTag = "_CLOSE_";
						break;
					}
				if(tmpTag != null) {
					// Appends the text between the previous position and the tag start; the tag
					// itself is dropped.
					String	str = message.substring(oldPos, oldPos+(position-oldPos-tmpTag.length()));
					output.append(str);

					// ok, tag has been found, so set the parameter
					tag = nextTag;
					// an optional single digit right after the tag gives the number of repetitions
					String	strBeepCount = position < message.length()
							? message.substring(position, position + 1)
							: null;
					// Only one digit is read; "_BEEP_3" gives 3, while "_BEEP_0" or a non-digit
					// gives 1 and the character is kept in the output.
					times = strBeepCount != null ? AppUtils.parseIntegerOr(strBeepCount, 0) : 0;
					if(times > 0) {
						position++;
					} else {
						times = 1;
					}
				}
				LOG.warn("### parsed - tag=%s times=%d", tag, times);
			} else {
				count = 0;
			}
		} else {
			// Once no tag remains the rest of the text is appended, so the output is complete only
			// after parseNext returns false.
			if( !TextUtils.isEmpty(message)) {
				String	str = message.substring(position);
				output.append(str);
			}
		}

		// returns false once no more tags were found
		return (count > 0);
	}

	public final void reset() {
		tag = ParsedTag.NotInit;
		times = 0;
		position = 0;
		beepIndex = -1;
		vibraIndex = -1;
		closeIndex = -1;
		// A new buffer per reset; output from earlier parsing is discarded.
		output = new StringBuffer();
	}
}
