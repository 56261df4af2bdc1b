/*
 * Wraps android.util.Log with a numeric threshold. Errors need level 1, warnings 2, info and trace
 * 3, and debug and tagged errors 4, so at the initial logLevel of 1 only logError and logException
 * write. Every tag except the one in logTaggedError gets the prefix, and every message goes
 * through formatMessage.
 */
package app.collector;

import android.util.Log;

public abstract class SasLog {
    private static final String LOG_PREFIX = "SASCollector::";
    private static int logLevel = 1;

    public static void logTrace(String methodName, Object... logParams) {
        if (logLevel >= 3) {
            // Each parameter adds one %s, so logTrace("load", a, b) logs "load: [ a b]" under the
            // tag SASCOLLECTOR_API.
            if (logParams.length > 0) {
                StringBuffer strBuff = new StringBuffer();
                for (Object param : logParams) {
                    strBuff.append(" %s");
                }
                logInfo("SASCOLLECTOR_API", "%s: [%s]", methodName, formatMessage(strBuff.toString(), logParams));
                return;
            }
            logInfo("SASCOLLECTOR_API", "%s", methodName);
        }
    }

    public static void logDebug(String logTag, CharSequence input, Object... fArgs) {
        if (logLevel >= 4) {
            Log.d(LOG_PREFIX + logTag, formatMessage(input, fArgs));
        }
    }

    public static void logError(String errTag, CharSequence text, Object... fArgs) {
        if (logLevel >= 1) {
            Log.e(LOG_PREFIX + errTag, formatMessage(text, fArgs));
        }
    }

    public static void logException(Throwable exception, String errTag, CharSequence text, Object... fArgs) {
        if (logLevel >= 1) {
            Log.e(LOG_PREFIX + errTag, formatMessage(text, fArgs), exception);
        }
    }

    private static String formatMessage(CharSequence input, Object... fArgs) {
        // Without arguments the text is returned unformatted, so a literal % in it is kept. With
        // arguments, a bad pattern yields a marked fallback string instead of an exception.
        if (fArgs != null && fArgs.length > 0) {
            try {
                return String.format(input.toString(), fArgs);
            } catch (Exception ex) {
                return "(format error) " + input + " args.length=" + fArgs.length;
            }
        } else if (input == null) {
            return "";
        } else {
            return input.toString();
        }
    }

    public static void logTaggedError(String errTag, String text, Throwable t) {
        if (logLevel >= 4) {
            // Uses errTag as given, without the prefix.
            Log.e(errTag, text, t);
        }
    }

    public static void logInfo(String logTag, CharSequence msg, Object... specs) {
        if (logLevel >= 3) {
            Log.i(LOG_PREFIX + logTag, formatMessage(msg, specs));
        }
    }

    public static void logWarning(String warnTag, CharSequence msg, Object... specs) {
        if (logLevel >= 2) {
            Log.w(LOG_PREFIX + warnTag, formatMessage(msg, specs));
        }
    }
}
