/*
 * Tests DailyRollingFileHandler by loading a LogManager configuration from in-memory properties
 * text that points the handler's directory at a JUnit temporary folder, then inspecting the dated
 * files it leaves there. Tests either route records through a Logger configured as a handler or
 * build the handler directly and call publish, flush and close. Names follow prefix, local date
 * and ".log", with "java." as the prefix when none is configured.
 */
package ext.java.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DailyRollingFileHandlerTest {
    private static final String KEY = DailyRollingFileHandler.class.getName();
    /**
     * java.sql.Date prints the local date as yyyy-mm-dd, the same form the handler puts in file
     * names.
     */
    private static final String TODAY = new java.sql.Date(System.currentTimeMillis()).toString();

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        // LogManager.reset closes every installed handler, releasing open files before the
        // temporary folder is deleted.
        LogManager.getLogManager().reset();
    }

    private void configure(String... lines) throws IOException {
        // The handler expands ${...} references from system properties, so this must be set before
        // any handler reads its configuration.
        System.setProperty("drfh.test.dir", dir.toString());
        String text = KEY + ".directory = ${drfh.test.dir}\n" + String.join("\n", lines);
        // Later lines override earlier keys, so a test can replace the directory set here.
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so "x<?xml" splits into 2 and counts 1; quote
        // keeps "?" literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void logsThroughLoggerToTodaysFileAppendingWithOneHead() throws IOException {
        // The existing line proves the handler appends rather than truncates, and the single
        // "<?xml" shows the formatter head is not written again.
        Files.write(dir.resolve("java." + TODAY + ".log"), "earlier\n".getBytes(StandardCharsets.UTF_8));
        configure("handlers = " + KEY, KEY + ".formatter = java.util.logging.XMLFormatter");
        Logger logger = Logger.getLogger("drfh.test");
        logger.info("first message");
        logger.info("second message");
        // Resetting closes the handler, which flushes and writes the tail before the file is read.
        LogManager.getLogManager().reset();
        String text = read("java." + TODAY + ".log");
        assertTrue(text.startsWith("earlier\n"), text);
        assertTrue(text.contains("first message") && text.contains("second message"), text);
        assertEquals(1, count(text, "<?xml"), text);
    }

    @Test
    void expandsUnsetPropertyToEmptyAndLeavesUnclosedReference() throws IOException {
        // An unset property expands to nothing, while "${" without a closing brace stays literal
        // in the name.
        configure(KEY + ".prefix = a${drfh.test.unset}b.");
        new DailyRollingFileHandler().close();
        assertTrue(Files.exists(dir.resolve("ab." + TODAY + ".log")));
        configure(KEY + ".prefix = a${b.");
        new DailyRollingFileHandler().close();
        assertTrue(Files.exists(dir.resolve("a${b." + TODAY + ".log")));
    }

    @Test
    void autoflushOnWritesAtOnceAndNonNumericCountsAsOff() throws IOException {
        // "1" turns autoflush on; the non-numeric "yes" counts as off, so the record stays
        // buffered until flush.
        configure(KEY + ".autoflush = 1");
        DailyRollingFileHandler handler = new DailyRollingFileHandler();
        handler.publish(new LogRecord(Level.INFO, "flushed"));
        assertTrue(read("java." + TODAY + ".log").contains("flushed"));
        handler.close();

        configure(KEY + ".autoflush = yes", KEY + ".prefix = off.");
        handler = new DailyRollingFileHandler();
        handler.publish(new LogRecord(Level.INFO, "held"));
        assertFalse(read("off." + TODAY + ".log").contains("held"));
        handler.flush();
        assertTrue(read("off." + TODAY + ".log").contains("held"));
        handler.close();
    }

    private void awaitGone(String name) throws InterruptedException {
        // Purging may finish after the constructor or publish returns, so this polls up to 100
        // times at 50 ms, about five seconds.
        for (int i = 0; i < 100 && Files.exists(dir.resolve(name)); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.exists(dir.resolve(name)), name);
    }

    @Test
    void purgesOutdatedFilesAtStartAndAtTheRollAfterMidnight() throws Exception {
        LocalDate today = LocalDate.now();
        // With purge = 2, files two days old stay, three- and four-day-old ones go, compressed
        // too, and other prefixes are left alone.
        String[] kept = {"java." + today.minusDays(2) + ".log", "other." + today.minusDays(5) + ".log"};
        String[] purged = {"java." + today.minusDays(3) + ".log", "java." + today.minusDays(4) + ".log.gz"};
        for (String name : new String[] {kept[0], kept[1], purged[0], purged[1]}) {
            Files.createFile(dir.resolve(name));
        }
        configure(KEY + ".purge = 2");
        DailyRollingFileHandler handler = new DailyRollingFileHandler();
        awaitGone(purged[0]);
        awaitGone(purged[1]);
        assertTrue(Files.exists(dir.resolve(kept[0])) && Files.exists(dir.resolve(kept[1])));

        String later = "java." + today.minusDays(6) + ".log";
        Files.createFile(dir.resolve(later));
        LogRecord afterMidnight = new LogRecord(Level.INFO, "next day");
        // One millisecond past the next local midnight forces a roll, and the roll purges again,
        // removing the file made after startup.
        afterMidnight.setMillis(java.sql.Date.valueOf(today.plusDays(1)).getTime() + 1);
        handler.publish(afterMidnight);
        awaitGone(later);
        handler.close();
    }

    @Test
    void missingDirectoryReportsOpenFailure() throws IOException {
        configure(KEY + ".directory = ${drfh.test.dir}/missing");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            new DailyRollingFileHandler().close();
        } finally {
            System.setErr(err);
        }
        // Level 4 is ErrorManager.OPEN_FAILURE, which the default ErrorManager prints to
        // System.err with this text.
        assertTrue(captured.toString().contains("java.util.logging.ErrorManager: 4"), captured.toString());
    }
}
