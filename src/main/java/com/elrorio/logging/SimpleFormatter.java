/*
 * Formats a log record through TEMPLATE with the current time, the level's localized name, the
 * formatted message and the thrown stack trace. The public static counter is shared:
 * SuffixFormatter raises it and LogConfigurator.setLevels reads it. Whenever counter is nonzero,
 * this formatter flips Options.flag once per record.
 */
package com.elrorio.logging;

import com.elrorio.inet.client.core.common.Options;
import com.elrorio.util.ExceptionUtils;
import com.elrorio.util.SourceMarker;

import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Simple logger formatter.
 */

@SourceMarker
public class SimpleFormatter extends Formatter {

    private static final String TEMPLATE = "".intern();

    @Override
    public String format(LogRecord record) {
    	final int incOn = counter;
        String stackTrace = "";
        Throwable thrown = record.getThrown();
        // With counter zero, a stack trace is taken only for a non-null throwable, and the empty
        // string is used otherwise.
        if (incOn != 0) {
            stackTrace = ExceptionUtils.stackTraceOf(thrown);
        } else if (thrown != null) {
			stackTrace = ExceptionUtils.stackTraceOf(record.getThrown());
        }
        final String formatted = String.format(TEMPLATE, Calendar.getInstance(), record.getLevel().getLocalizedName(),
                formatMessage(record), stackTrace);
        if (incOn != 0) {
            Options.flag = !Options.flag;
        }
        return formatted;
    }
    public static int counter;
   
    
}
