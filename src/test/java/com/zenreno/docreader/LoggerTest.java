/*
 * Drives doc_reader.saveLogToFile through a config written to a temp directory, checking that
 * messages above the configured level are dropped and that an oversized log is rotated.
 */
package com.zenreno.docreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

    private static final Charset CP1250 = Charset.forName("windows-1250");

    private static Path useConfig(Path dir, int logLevel, int maxLogfileSize) throws Exception {
        Path log = dir.resolve("app.log");
        // The config is stored in the static doc_reader.conf field, so each test replaces the
        // shared state the logger reads.
        doc_reader.conf = new Config(StartTest.config(dir, "<logfile>" + log + "</logfile><loglevel>" + logLevel
                + "</loglevel><maxlogfilesize>" + maxLogfileSize + "</maxlogfilesize>").toFile(), "doc_reader");
        return log;
    }

    @Test
    void messagesAboveTheConfiguredLevelAreDropped(@TempDir Path dir) throws Exception {
        // Level 1 keeps level-1 messages with an "Error : " prefix and drops level 2.
        Path log = useConfig(dir, 1, 5);
        doc_reader.saveLogToFile("komunikat informacyjny", 2);
        doc_reader.saveLogToFile("błąd zapisu", 1);
        String text = Files.readString(log, CP1250);
        assertFalse(text.contains("komunikat informacyjny"));
        assertTrue(text.contains("Error : błąd zapisu"));
    }

    @Test
    void oversizedLogIsRotatedKeepingFiveCopies(@TempDir Path dir) throws Exception {
        // A maximum size of 0 makes the existing non-empty log count as oversized, so the next
        // write rotates it.
        Path log = useConfig(dir, 3, 0);
        Files.writeString(log, "bieżący");
        for (int i = 0; i < 5; i++) Files.writeString(dir.resolve("app" + i + ".log"), "kopia " + i);
        doc_reader.saveLogToFile("nowy wpis", 1);
        // Rotation shifts each file up by one: the current log becomes app0, app0 to app3 become
        // app1 to app4, and the old app4 is dropped, so no app5 exists.
        assertEquals("bieżący", Files.readString(dir.resolve("app0.log")));
        for (int i = 1; i < 5; i++) assertEquals("kopia " + (i - 1), Files.readString(dir.resolve("app" + i + ".log")));
        assertFalse(Files.exists(dir.resolve("app5.log")));
        assertTrue(Files.readString(log, CP1250).contains("nowy wpis"));
    }
}
