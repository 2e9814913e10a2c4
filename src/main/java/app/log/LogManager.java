/*
 * Creates one shared logger factory when the class loads and hands out named loggers from it;
 * getLogger delegates every call to the factory chosen by the shared instance's constructor.
 */
package app.log;

import com.milerio.commons.logger.SimpleLogger;

public class LogManager {

    public static LogManager instance = new LogManager();

    public LoggerFactory factory;

    public LogManager() {
        try {
            Class.forName("android.util.Log");
        } catch (Throwable x) {
            // not on Android
        }

        factory = null;
        // Android
        try {
            factory = (LoggerFactory) Class.forName("com.milerio.android.logger.AndroidLoggerFactory")
                                           .newInstance();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Any failure to load or create the Android factory leaves it null, so SimpleLogger is the
        // fallback.
        if (factory == null) {
            factory = new SimpleLogger();
        }
    }

    public static Logger getLogger(String name) {
        return instance.factory.createLogger(name);
    }

    public interface LoggerFactory {
        Logger createLogger(String name);
    }
}
