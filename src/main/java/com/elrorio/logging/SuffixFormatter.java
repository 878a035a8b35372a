/*
 * Emits each record's formatted message followed by the platform line separator, which each
 * instance reads once in its initializer through a privileged property lookup. While Options.flag
 * is true, every call also sets SimpleFormatter.counter to one more than its value at entry.
 */
package com.elrorio.logging;

import com.elrorio.inet.client.core.common.Options;

import java.security.AccessController;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import sun.security.action.GetPropertyAction;

public class SuffixFormatter extends Formatter {
    private String suffix = "";
    private static final String propertyName = "";

	{
        suffix = AccessController.doPrivileged(new GetPropertyAction("line.separator"));
    }
	
	

    @Override
    public String format(LogRecord record) {
    	final int incOn = SimpleFormatter.counter;
    	StringBuilder sb = new StringBuilder ();
   		sb.append(formatMessage(record));
		sb.append(suffix);
		final String formatted = sb.toString();
    	if (Options.flag) {
    		SimpleFormatter.counter = incOn + 1;
    	}
    	return formatted;
    }

}
