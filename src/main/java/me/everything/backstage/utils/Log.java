/*
 * Every call is gated by the static sIsEnabled flag, so enableLogOutput(false) silences all levels
 * at once. Tags come from makeLogTag, which prepends "bonzo." and caps the length at
 * MAX_LOG_TAG_LENGTH. Each level also has a form that passes a Throwable straight through and a
 * Throwable-first form whose extra data is always formatted.
 */
package me.everything.backstage.utils;

/**
 * A thin wrapper around {@link android.util.Log} whose output can be switched on or off.
 * The non-"fo" variants concatenate the message data onto the message, the "fo" variants
 * pass it to {@link String#format}.
 */
public class Log {

    private static final String LOG_PREFIX = "bonzo.";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    /**
     * makeLogTag cuts tags that would be longer than this.
     */
    private static final int MAX_LOG_TAG_LENGTH = 40;
    /**
     * One flag serves every caller for the life of the process; it is true until enableLogOutput
     * changes it.
     */
    private static boolean sIsEnabled = true;

    public static void enableLogOutput(boolean isEnabled) {
        sIsEnabled = isEnabled;
    }

    public static boolean isLogEnabled() {
        return sIsEnabled;
    }

    /**
     * Return the log tag with the given prefix, shortened to fit the maximum tag length.
     */
    public static String makeLogTag(String str, String prefix, int prefixLength) {
        // With the 6-character "bonzo." prefix, names up to 34 characters are kept whole, giving
        // tags of at most 40. A 40-character name is cut to its first 33 characters, giving a
        // 39-character tag.
        if (str.length() > MAX_LOG_TAG_LENGTH - prefixLength) {
            return prefix + str.substring(0, MAX_LOG_TAG_LENGTH - prefixLength - 1);
        }

        return prefix + str;
    }

    /**
     * Return the log tag with the <code>bonzo.</code> prefix prepended
     * to the class's simple name.
     */
    public static String makeLogTag(Class<?> cls) {
        return makeLogTag(cls.getSimpleName(), LOG_PREFIX, LOG_PREFIX_LENGTH);
    }

    /**
     * Appends each item's string form in order with no separator, so ("deleted ", 3, " apks")
     * gives "deleted 3 apks". A null element appears as "null".
     */
    private static String buildMsg(String msg, Object[] msgData) {
        // A call with no extra data passes an empty array rather than null, so msg comes back
        // unchanged either way.
        if (msgData != null) {
            // The log method(s) we call on androids log only support strings. If the user would
            // rather supply a nonstring object, it's assumed they'd rather we just call
            // toString on it before passing it to Logcat.
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(msg);

            for (int i = 0; i < msgData.length; i++) {
                messageBuilder.append(msgData[i]);
            }

            msg = messageBuilder.toString();
        }

        return msg;
    }

    private static String formatMsg(String msg, Object[] msgData) {
        if (msgData != null) {
            //format the string
            msg = String.format(msg, msgData);
        }

        return msg;
    }

    /**
     * The message is built only when output is enabled, so disabled logging skips the
     * concatenation.
     */
    public static void v(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {

            String fullMsg = buildMsg(msg, msgData);

            android.util.Log.v(tag, fullMsg);
        }
    }

    public static void vfo(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {

            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.v(tag, fullMsg);
        }
    }

    /**
     * With exactly one Throwable after the message, Java picks this fixed-arity overload over the
     * varargs one. The stack trace is therefore logged rather than appended as text.
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (sIsEnabled) {
            android.util.Log.v(tag, msg, tr);
        }
    }

    /**
     * Throwable-first forms format msgData with String.format instead of appending it.
     */
    public static void v(String tag, Throwable tr, String msg, Object... msgData) {
        if (sIsEnabled) {

            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.v(tag, fullMsg, tr);
        }
    }

    public static void d(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = buildMsg(msg, msgData);

            android.util.Log.d(tag, fullMsg);
        }
    }

    public static void dfo(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);
            android.util.Log.d(tag, fullMsg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (sIsEnabled) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void d(String tag, Throwable tr, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.d(tag, fullMsg, tr);
        }
    }

    public static void i(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = buildMsg(msg, msgData);

            android.util.Log.i(tag, fullMsg);
        }
    }

    public static void ifo(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.i(tag, fullMsg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (sIsEnabled) {
            android.util.Log.i(tag, msg, tr);
        }
    }

    public static void i(String tag, Throwable tr, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.i(tag, fullMsg, tr);
        }
    }

    public static void w(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = buildMsg(msg, msgData);

            android.util.Log.w(tag, fullMsg);
        }
    }

    public static void wfo(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.w(tag, fullMsg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (sIsEnabled) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void w(String tag, Throwable tr, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.w(tag, fullMsg, tr);
        }
    }

    public static void e(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = buildMsg(msg, msgData);

            android.util.Log.e(tag, fullMsg);
        }
    }

    public static void efo(String tag, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);

            android.util.Log.e(tag, fullMsg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sIsEnabled) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, Throwable tr, String msg, Object... msgData) {
        if (sIsEnabled) {
            String fullMsg = formatMsg(msg, msgData);
            android.util.Log.e(tag, fullMsg, tr);
        }
    }
}
