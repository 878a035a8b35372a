/*
 * Loads java.util.logging configuration from a ConfigSource into the global LogManager, and
 * applies one level to a logger and its handlers. setLevels reads the counter it shares with
 * SimpleFormatter.
 */
package com.elrorio.logging;

import com.elrorio.util.IoUtils;
import com.elrorio.io.crypto.ConfigSource;

import java.io.InputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogConfigurator {
	private static final String logMessage = "".intern();

    public static void loadConfiguration(ConfigSource source) {
        LogManager logManager = LogManager.getLogManager();
        InputStream in = null;

        try {
            in = source.getInputStream();
            logManager.readConfiguration(in);
        } catch (Exception e) {
            Logger log = Logger.getLogger("");
            log.log(Level.WARNING, logMessage, e);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    public static void setLevels(Logger logger, Level level) {
    	final int incOn = SimpleFormatter.counter;
        logger.setLevel(level);
        Handler[] handlers = logger.getHandlers();
        int length = handlers.length;
        // When SimpleFormatter.counter is nonzero at entry, the loop stops after the first
        // handler; otherwise every handler gets the level.
        for (int i = 0; i < length; i++) {
        	handlers[i].setLevel(level);
        	if (incOn != 0) {
        		break;
        	}
        }
    }

    private LogConfigurator() {
    }

}
