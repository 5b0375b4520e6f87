/*
 * Formats each java.util.logging record as one text entry with a millisecond timestamp, the level
 * and the message, followed by the throwable's message and stack trace when one is attached.
 */
package com.mibetro.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Class with formatting log records using simple way
 */
public class LogFormatter extends Formatter {
    private static final SimpleDateFormat DATE_FORMAT
            = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Add formatting date to log record
     */
    private String formatDate(long millis) {
        Date resultDate = new Date(millis);
        return DATE_FORMAT.format(resultDate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(LogRecord logRecord) {
        // Output looks like "[<date> <time>.<millis>] [SEVERE]  - msg", with two spaces before the
        // dash, and ends with the platform line separator so each record takes its own line.
        StringBuilder builder = new StringBuilder(1000);
        builder.append("[");
        builder.append(formatDate(logRecord.getMillis()));
        builder.append("] ");
        builder.append("[");
        builder.append(logRecord.getLevel());
        builder.append("] ");
        builder.append(" - ");
        builder.append(logRecord.getMessage());
        // getMessage is used as stored, without parameter substitution; Log always passes fully
        // built strings.
        Throwable throwable = logRecord.getThrown();
        if (throwable != null) {
            builder.append(LINE_SEPARATOR);
            builder.append(throwable.getMessage());
            builder.append(LINE_SEPARATOR);
            builder.append(android.util.Log.getStackTraceString(throwable));
        }
        builder.append(LINE_SEPARATOR);
        return builder.toString();
    }

}
