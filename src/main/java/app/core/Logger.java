/*
 * Static logging facade: each level builds one string from its varargs and sends it to the
 * installed LogBackend when that is present and enabled, otherwise to android.util.Log under the
 * same tag. install keeps only the first backend. startTimer and logElapsed carry a timer as a
 * "name:message:millis" string between them.
 */
package app.core;

import android.util.Log;

public class Logger {
    public static LogBackend backend;

    public interface LogBackend {
        boolean start();
        void info(String tag, String message);
        void exception(String tag, String message, Throwable cause);
        void debug(String tag, String message);

        void error(String tag, String message);

        boolean isEnabled();

        void warn(String tag, String message);

        String getFileName();
    }

    /**
     * Later installs are ignored. start() is called before publishing, and its result is not
     * checked, so the backend is installed either way; isEnabled alone then decides routing.
     */
    public static void install(LogBackend backend) {
        if (Logger.backend != null)
            return;

        backend.start();
        Logger.backend = backend;
    }

    public static void info(String tag, Object ...message) {
        String msg_str = buildMessage(message);
        if (isBackendEnabled())
            backend.info(tag, msg_str);
        else
            Log.i(tag, msg_str);
    }

    /**
     * For example startTimer("Net", "load") at time 1000 returns "Net:load:1000".
     */
    public static String startTimer(String name, Object ...message) {
        String msg_str = buildMessage(message);
        return name + ":" + msg_str + ":" + System.currentTimeMillis();
    }

    /**
     * One argument is converted with its own toString, so a single null element throws. No
     * arguments or a null array give "", and several are concatenated with no separator: ("a", 1,
     * "b") gives "a1b".
     */
    public static String buildMessage(Object ...message) {
        String sres = null;
        if (message != null && message.length == 1) {
            sres = message[0].toString();
        }
        else{
        StringBuilder sb = new StringBuilder();
        if (message != null)
            for (Object m : message)
                sb.append(m);
        sres = sb.toString();}
        return sres;
    }

    /**
     * The start time is taken from the last colon field, tag and label from the first two:
     * "Net:load:1000" read at 1250 logs "load time: 250ms" under tag "Net". A message containing
     * ':' keeps only its first segment as label.
     */
    public static void logElapsed(String timerKey) {
        String []timerValue = timerKey.split(":");
        long start = Long.parseLong(timerValue[timerValue.length-1]);
        long elapsed = System.currentTimeMillis() - start;
        Logger.info(timerValue[0], timerValue[1] + " time: " + elapsed + "ms");

    }

    /**
     * The message is passed through unchanged, not via buildMessage.
     */
    public static void logException(String tag, String msg, Throwable error) {
        if (isBackendEnabled())
            backend.exception(tag, msg, error);
        else
            Log.e(tag, msg, error);
    }

    public static void debug(String tag, Object ...message) {
        String msg_str = buildMessage(message);
        if (isBackendEnabled())
            backend.debug(tag, msg_str);
        else
            Log.d(tag, msg_str);
    }

    public static void error(String tag, Object ...message) {
        String msg_str = buildMessage(message);
        if (isBackendEnabled())
            backend.error(tag, msg_str);
        else
            Log.e(tag, msg_str);
    }

    /**
     * Throws NullPointerException when no backend has been installed.
     */
    public static String getLogFileName() {
        return backend.getFileName();
    }

    public static boolean isBackendEnabled() {
        return backend != null && backend.isEnabled();
    }

    public static void warn(String tag, Object ...message) {
        String msg_str = buildMessage(message);
        if (isBackendEnabled())
            backend.warn(tag, msg_str);
        else
            Log.w(tag, msg_str);
    }
}
