/*
 * Runs the program in its own JVM against a PostgreSQL schema rebuilt from schema.sql. The test
 * first stores files as large objects in the five tables the program reads, then waits until none
 * of their rows has status_index 0. It then checks the extracted text columns, status_index 2 for
 * content that cannot be parsed, and the session count and log codes. The later steps check three
 * more paths: a row picked up after an idle pass, a mail with an unknown charset, and recovery
 * after the program's connections are killed.
 */
package com.zenreno.docreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Program uruchomiony jak u użytkownika na świeżej bazie ze schema.sql. Bazę testową wskazują
 * zmienne DOCREADER_TEST_URL, DOCREADER_TEST_LOGIN i DOCREADER_TEST_PASSWORD (ustawia je .ci/run).
 */
class DatabaseTest {

    /**
     * The text fixtures are encoded in windows-1250, and the log is read back in that charset, so
     * the expected Polish strings match only if both sides decode these bytes the same way.
     */
    private static final Charset CP1250 = Charset.forName("windows-1250");
    /**
     * Opened by the test before any helper runs; every helper below uses this one connection.
     */
    private Connection db;

    /**
     * Parameters are bound by position starting at 1, and setObject passes byte arrays through so
     * they can feed lo_from_bytea.
     */
    private void insert(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    private void insertFile(String table, String nameColumn, String fileColumn, String name, byte[] content) throws Exception {
        // lo_from_bytea(0, ?) makes PostgreSQL create a large object with a server-chosen OID from
        // the bytes, and that OID goes into the file column, which is how the program finds the
        // content.
        insert("INSERT INTO " + table + " (" + nameColumn + ", " + fileColumn + ") VALUES (?, lo_from_bytea(0, ?))", name, content);
    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows.
     */
    private Object value(String sql) throws Exception {
        try (ResultSet rs = db.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 600 times with 100 ms pauses, about 60 seconds in all, then evaluates once
        // more so that a timeout fails the assertion instead of passing silently.
        for (int i = 0; i < 600 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    /**
     * Builds a real one-paragraph .docx in memory so the program has a Word file it can parse.
     */
    private static byte[] docx(String text) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText(text);
            document.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void storesTextOfWaitingAndNotifiedRowsAndReconnects(@TempDir Path dir) throws Exception {
        String url = System.getenv("DOCREADER_TEST_URL");
        // Without a test database the test is skipped, not failed.
        assumeTrue(url != null, "DOCREADER_TEST_URL nie jest ustawiony");
        String login = System.getenv("DOCREADER_TEST_LOGIN"), password = System.getenv("DOCREADER_TEST_PASSWORD");
        db = DriverManager.getConnection(url, login, password);
        // Dropping and recreating schema public leaves no rows or sessions from earlier runs.
        db.createStatement().execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
        db.createStatement().execute(Files.readString(Path.of("schema.sql")));

        String mail = "INSERT INTO email_detail (name, content_type, attachment, content) VALUES ('mail', ?, 0, lo_from_bytea(0, ?))";
        insertFile("attach", "name", "attachment", "notatka.txt", "Zażółć gęślą jaźń".getBytes(CP1250));
        insertFile("product_type_attachment", "name", "attachment", "opis.docx", docx("Opis produktu"));
        // Two bytes under an .exe name cannot be turned into text, so this row must end with
        // status_index 2.
        insertFile("product_type_attachment", "name", "attachment", "program.exe", new byte[] {1, 2});
        insertFile("kb_attach", "name", "kb_attachment", "baza.html",
                "<html><body><p>Baza wiedzy</p></body></html>".getBytes(StandardCharsets.UTF_8));
        insertFile("communicator_message", "attach_file_name", "attach_file", "wiadomosc.txt", "Wiadomość".getBytes(CP1250));
        insert(mail, "text/plain; charset=UTF-8", "Treść maila".getBytes(StandardCharsets.UTF_8));
        insert(mail, "text/html", "<html><body>Witaj <b>świecie</b></body></html>".getBytes(StandardCharsets.UTF_8));
        insert(mail, "application/pdf", new byte[] {1, 2});

        Path log = dir.resolve("docreader.log");
        // A single worker thread and a log level of 3 keep the run sequential and make the log
        // contain the codes checked below.
        Path conf = StartTest.config(dir, "<url>" + url + "</url><login>" + login + "</login><password>" + password
                + "</password><logfile>" + log + "</logfile><loglevel>3</loglevel><maxlogfilesize>5</maxlogfilesize>"
                + "<interval>1</interval><temp>" + dir + "/</temp><maxthreads>1</maxthreads><threadtimeout>1</threadtimeout>");
        Process program = StartTest.start(dir.resolve("output.txt").toFile(), conf.toString());
        try {
            String waiting = "SELECT (SELECT count(*) FROM attach WHERE status_index = 0) + (SELECT count(*) FROM product_type_attachment WHERE status_index = 0)"
                    + " + (SELECT count(*) FROM kb_attach WHERE status_index = 0) + (SELECT count(*) FROM email_detail WHERE status_index = 0)"
                    + " + (SELECT count(*) FROM communicator_message WHERE status_index = 0)";
            // Zero waiting rows across all five tables means every inserted row has been handled,
            // either with text or with status 2.
            waitFor(() -> ((Number) value(waiting)).intValue() == 0);
            assertEquals("Zażółć gęślą jaźń", value("SELECT attachment_text FROM attach WHERE status_index = 1"));
            assertTrue(((String) value("SELECT attachment_text FROM product_type_attachment WHERE name = 'opis.docx' AND status_index = 1")).contains("Opis produktu"));
            assertEquals(2, value("SELECT status_index FROM product_type_attachment WHERE name = 'program.exe'"));
            assertTrue(((String) value("SELECT kb_attachment_text FROM kb_attach WHERE status_index = 1")).contains("Baza wiedzy"));
            assertEquals("Wiadomość", value("SELECT attach_file_text FROM communicator_message WHERE status_index = 1"));
            assertEquals("Treść maila", value("SELECT content_text FROM email_detail WHERE content_type LIKE 'text/plain%' AND status_index = 1"));
            assertTrue(((String) value("SELECT content_text FROM email_detail WHERE content_type = 'text/html' AND status_index = 1")).contains("Witaj świecie"));
            assertEquals(2, value("SELECT status_index FROM email_detail WHERE content_type = 'application/pdf'"));
            String sessions = "SELECT count(*) FROM current_session WHERE program = 'docreader'";
            // Exactly one docreader session should remain once the batch is done.
            waitFor(() -> Long.valueOf(1).equals(value(sessions)));
            assertTrue(Files.readString(log, CP1250).contains("[Kod  -7]"));

            // po cichym przebiegu: wiersz z NOTIFY, a komunikat parsera trafia do logu (kod -28)
            Thread.sleep(2500);
            insertFile("attach", "name", "attachment", "uszkodzony.doc", new byte[] {1, 2, 3});
            // Three bytes under a .doc name fail to parse, so the row must go to status 2 and the
            // parser's console output must appear in the log.
            waitFor(() -> Integer.valueOf(2).equals(value("SELECT status_index FROM attach WHERE name = 'uszkodzony.doc'")));
            waitFor(() -> Files.readString(log, CP1250).contains("[Kod  -28] Zapis konsoli parsera: uszkodzony.doc:"));
            // nieznany zestaw znaków: wiersz na 2, a wątek zamyka swoje połączenie
            insert(mail, "text/plain; charset=nieznany", new byte[] {1, 2});
            waitFor(() -> Integer.valueOf(2).equals(value("SELECT status_index FROM email_detail WHERE content_type LIKE '%nieznany'")));
            // A count back at 1 shows that the thread closed the extra connection it had opened.
            waitFor(() -> Long.valueOf(1).equals(value(sessions)));

            // Terminating every backend listed in current_session cuts the program's connections.
            // The program must then log code -13 and still process the next row.
            db.createStatement().execute("SELECT pg_terminate_backend(pid) FROM current_session");
            waitFor(() -> Files.readString(log, CP1250).contains("[Kod  -13]"));
            insertFile("attach", "name", "attachment", "po_rozlaczeniu.txt", "Po ponownym połączeniu".getBytes(CP1250));
            waitFor(() -> "Po ponownym połączeniu".equals(value("SELECT attachment_text FROM attach WHERE name = 'po_rozlaczeniu.txt'")));
        } finally {
            // Destroying the child JVM in finally stops it even when an assertion fails.
            program.destroy();
            db.close();
        }
    }
}
