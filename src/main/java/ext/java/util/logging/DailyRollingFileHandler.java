/*
 * Writes log records to a file in a configured directory, named by prefix, local date and suffix,
 * and switches to a new file once a record's time reaches the next local midnight. Settings come
 * from LogManager properties named after the runtime class, and ${name} references in string
 * settings are filled in from system properties. The constructor reads the settings and opens the
 * first file. publish rotates the file when needed and then writes. After each rotation a
 * background thread deletes plain and .gz files whose name dates fall before the retention cutoff.
 */
package ext.java.util.logging;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.util.logging.ErrorManager;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * A log file stream handler that rolls by time once a day.
 */
public class DailyRollingFileHandler extends StreamHandler {
    // Members
    private String directory;
    private String prefix;
    private String suffix;
    /**
     * Zero or less writes straight to the file stream; a positive value wraps it in a buffer of
     * that many bytes.
     */
    private int bufferSize;
    private boolean autoFlush;
    private boolean pubSync;
    /**
     * Number of days of files to keep; zero or less turns purging off.
     */
    private int purge;
    /**
     * Epoch milliseconds of the next local midnight; records stamped at or after it trigger a
     * rotation.
     */
    private long nextRoll;

    // Methods
    public DailyRollingFileHandler() {
        super();
        // Settings must be loaded first, because the file name and directory used by rotateStream
        // come from them.
        configure();
        rotateStream();
    }

    private void configure() {
        String configBase = getClass().getName();
        LogManager logManager = LogManager.getLogManager();
        this.directory = resolveString(logManager, configBase + ".directory", ".");
        this.prefix = resolveString(logManager, configBase + ".prefix", "java.");
        this.suffix = resolveString(logManager, configBase + ".suffix", ".log");
        this.bufferSize = getInt(logManager, configBase + ".buffer", 0);
        this.purge = getInt(logManager, configBase + ".purge", 0);
        this.autoFlush = getInt(logManager, configBase + ".autoflush", 0) != 0;
        this.pubSync = getInt(logManager, configBase + ".pubsync", 0) != 0;
    }

    /**
     * Returns the default only when the property is absent; a present value is returned with its
     * ${name} parts replaced.
     */
    private static String resolveString(LogManager logManager, String propertyName, String defaultValue) {
        String value = logManager.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        // expand ${name} references with system properties
        for (int start = 0; ; ) {
            final int found = value.indexOf("${", start);
            if (found < 0) {
                break;
            }
            final int end = value.indexOf('}', found);
            if (end < 0) {
                // An unclosed "${" leaves the rest of the value as it is.
                break;
            }
            final String propName = value.substring(found + 2, end);
            final String propValue = System.getProperty(propName, "");
            value = value.substring(0, found) + propValue + value.substring(end + 1);
            // Scanning goes on after the inserted value, which is not expanded again.
            start = found;
            // For "${a}/x" with system property a set to "/h", the result is "/h/x" and scanning
            // resumes at index 2.
            start += propValue.length();
        }
        return value;
    }

    /**
     * Non-numeric text such as "abc" falls back to the default, so for autoflush it means false.
     */
    private static int getInt(LogManager logManager, String propertyName, int defaultValue) {
        final String value = logManager.getProperty(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            final int result = Integer.parseInt(value);
            return result;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Publish a logging record. This method checks the date and rolls the stream over if needed.
     *
     * @param r the record to publish
     */
    @Override
    public void publish(LogRecord r) {
        if (!isLoggable(r)) {
            return;
        }
        // The time is checked again under the lock so that only one thread rotates; others that
        // waited then see the updated nextRoll and skip.
        if (r.getMillis() >= this.nextRoll) {
            synchronized (this) {
                if (r.getMillis() >= this.nextRoll) {
                    rotateStream();
                }
            }
        }
        if (this.pubSync) {
            synchronized (this) {
                super.publish(r);
            }
        } else {
            super.publish(r);
        }
        if (this.autoFlush) {
            super.flush();
        }
    }

    private void rotateStream() {
        try {
            final java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            // java.sql.Date prints as yyyy-mm-dd in the local zone, so names sort by date.
            final String fn = prefix + today.toString() + suffix;
            final File fnf = new File(directory, fn);
            OutputStream os = new FileOutputStream(fnf, true);
            if (this.bufferSize > 0) {
                os = new BufferedOutputStream(os, bufferSize);
            }
            // The next roll comes at the next local midnight, so each day's records go to that
            // day's file.
            final java.sql.Date nextDay = java.sql.Date.valueOf(today.toLocalDate().plusDays(1));
            // StreamHandler flushes and closes the previous stream before switching.
            setOutputStream(os);
            this.nextRoll = nextDay.getTime();
            (new Thread(new Runnable() {
                public void run() {
                    postRotate();
                }
            }, "LogRotate")).start();
        } catch (IOException ioe) {
            reportError(null, ioe, ErrorManager.OPEN_FAILURE);
        }
    }

    private void postRotate() {
        final java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        final File logDir = new File(directory);
        final String gzSuffix = suffix + ".gz";
        final Logger log = Logger.getLogger(getClass().getName() + ".postRotate");
        if (this.purge > 0) {
            // With purge 3, the cutoff is three days before today; files with earlier dates are
            // deleted, and the file dated exactly at the cutoff is kept.
            final java.sql.Date notPurged = new java.sql.Date(today.getTime() - 86400000L * purge);
            final String ts = notPurged.toString();
            final String np1 = prefix + ts + suffix;
            final String np2 = prefix + ts + gzSuffix;
            final int np1Len = np1.length();
            final int np2Len = np2.length();
            for (final String fn : logDir.list()) {
                final int len = fn.length();
                // Names must match the cutoff name's length, so only the date part varies, and the
                // string comparison orders those dates.
                final boolean b1 = len == np1Len && fn.startsWith(prefix) && fn.endsWith(suffix) &&
                        fn.compareTo(np1) < 0;
                final boolean b2 = len == np2Len && fn.startsWith(prefix) && fn.endsWith(gzSuffix) &&
                        fn.compareTo(np2) < 0;
                if (b1 || b2) {
                    if (new File(directory, fn).delete()) {
                        log.info("successfully purged outdated log file " + fn);
                    } else {
                        log.warning("FAILED to purge outdated log file" + fn);
                    }
                }
            }
        }
    }
}
