/*
 * Declares the logging calls the app uses: a level setter, an enabled check, and
 * format-plus-arguments methods from trace to error, where debug through error also have overloads
 * taking a Throwable.
 */
package app.log;

public interface Logger {

    public void setLevel(short level);

    public boolean isEnabled();

    public void trace(String format, Object... items);

    public void fine(String format, Object... items);

    public void debug(String format, Object... items);

    public void debug(String format, Throwable t, Object... items);

    public void info(String format, Object... items);

    public void info(String format, Throwable t, Object... items);

    public void warn(String format, Object... items);

    public void warn(String format, Throwable t, Object... items);

    public void error(String format, Object... items);

    public void error(String format, Throwable t, Object... items);
}
