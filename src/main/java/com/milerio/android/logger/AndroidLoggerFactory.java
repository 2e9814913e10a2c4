/*
 * Hands out tag-specific loggers that all read this factory's one shared level, which starts at 0
 * so that every method logs.
 */
package com.milerio.android.logger;

import app.log.LogManager;
import app.log.Logger;

public class AndroidLoggerFactory implements LogManager.LoggerFactory {

	public short level = 0;

	@Override
	public Logger createLogger(String tag) {
		return new AndroidLogger(this, tag);
	}
}
