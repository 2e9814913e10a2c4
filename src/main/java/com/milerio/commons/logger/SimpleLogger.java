package com.milerio.commons.logger;

import app.log.LogManager;
import app.log.Logger;

import java.io.PrintStream;

/**
 * An implementation of the {@link Logger} interface using the {@link System#out} stream.
 */
public class SimpleLogger implements Logger, LogManager.LoggerFactory {

	/**
	 * Public so output can be redirected, e.g. to a file stream.
	 */
	public PrintStream out = System.out;

	// =========================
	// Implementation of Logger
	// =========================

	@Override
	public void debug(String formatString, Throwable throwable, Object... arguments) {
		logWithLevel(formatString, throwable, "DBG", arguments);
	}

	@Override
	public void debug(String formatString, Object... arguments) {
		debug(formatString, null, arguments);
	}

	@Override
	public void error(String formatString, Object... arguments) {
		error(formatString, null, arguments);
	}

	@Override
	public void trace(String formatString, Object... arguments) {
		trace(formatString, null, arguments);
	}

	public void info(String formatString, Throwable throwable, Object... arguments) {
		logWithLevel(formatString, throwable, "INF", arguments);
	}

	public void trace(String formatString, Throwable throwable, Object... arguments) {
		logWithLevel(formatString, throwable, "TRC", arguments);
	}

	@Override
	public void info(String formatString, Object... arguments) {
		info(formatString, null, arguments);
	}

	@Override
	public void warn(String formatString, Throwable throwable, Object... arguments) {
		logWithLevel(formatString, throwable, "WRN", arguments);
	}

	@Override
	public void error(String formatString, Throwable throwable, Object... arguments) {
		logWithLevel(formatString, throwable, "ERR", arguments);
	}

	public void fatal(String formatString, Throwable throwable, Object... arguments) {
		logWithLevel(formatString, throwable, "FAT", arguments);
	}

	@Override
	public void warn(String formatString, Object... arguments) {
		warn(formatString, null, arguments);
	}

	public void fatal(String formatString, Object... arguments) {
		fatal(formatString, null, arguments);
	}

	@Override
	public void fine(String formatString, Object... arguments) {
		logWithLevel(formatString, null, "FIN", arguments);
	}

	// =========================
	// Private implementation
	// =========================

	/**
	 * Writes the message (and stack trace if any) for the given level.
	 * 
	 * @param formatString
	 *            Same as in {@link #info(String, Object...)}, etc
	 * @param throwable
	 *            Same as in {@link #info(String, Throwable, Object...)}
	 * @param levelText
	 *            textual description of the level
	 * @param arguments
	 *            Same as in {@link #info(String, Object...)}, etc
	 */
	public final void logWithLevel(String formatString, Throwable throwable, String levelText, Object... arguments) {
		// Without arguments the text is printed as is, so a literal '%' in a message without
		// arguments does not break formatting.
		String text = (arguments == null || arguments.length == 0) ? formatString : String.format(formatString, arguments);

		// Each line looks like "ERR> message".
		out.println(new StringBuilder(levelText).append("> ").append(text).toString());
		if (throwable != null) {
			// The stack trace goes to the same stream as the message.
			throwable.printStackTrace(out);
		}
	}

	// ===========================
	// Implementation of LogSystem
	// ===========================

	@Override
	public Logger createLogger(String path) {
		// One shared logger serves every path; the path is ignored.
		return this;
	}

	@Override
	public void setLevel(short level) {
		// Level filtering is not supported
	}

	@Override
	public boolean isEnabled() {
		// Always enabled, since levels are never filtered.
		return true;
	}
}
