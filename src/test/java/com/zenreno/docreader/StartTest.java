/*
 * Starts doc_reader in a separate JVM with the test classpath, captures its console output in a
 * file, and checks the messages and exit codes of the start-up argument checks.
 */
package com.zenreno.docreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uruchomienie programu tak, jak robi to użytkownik: osobna JVM z klasą doc_reader.
 */
class StartTest {

    /** Startuje program w osobnej JVM; wyjście konsoli trafia do pliku output. */
    static Process start(File output, String... args) throws Exception {
        // The four fixed entries are the java executable, -cp, the classpath and the main class;
        // the program arguments follow them.
        String[] command = new String[args.length + 4];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = doc_reader.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into stdout and both go to the output file, which replaces any earlier
        // content.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    /** Zapisuje plik konfiguracyjny z jedną sekcją doc_reader o podanych elementach. */
    static Path config(Path dir, String elements) throws Exception {
        // The file is always named docreader.xml, so a second call in the same directory
        // overwrites it.
        return Files.writeString(dir.resolve("docreader.xml"),
                "<Berberis><doc_reader Name=\"doc_reader\">" + elements + "</doc_reader></Berberis>");
    }

    private static String run(Path dir, int exitCode, String... args) throws Exception {
        File output = dir.resolve("output.txt").toFile();
        // waitFor blocks until the child exits, so the output file is complete when it is read.
        assertEquals(exitCode, start(output, args).waitFor());
        return Files.readString(output.toPath());
    }

    @Test
    void startChecksPrintTheirMessagesAndExitCodes(@TempDir Path dir) throws Exception {
        assertTrue(run(dir, 0, "-v").contains("docreader wersja: 12.3.0.3  03.07.2025 13:26:59"));
        // 255 and 254 are -1 and -2 in the low 8 bits that a process exit status keeps, matching
        // the printed codes. Both no arguments and three arguments are rejected.
        assertTrue(run(dir, 255).contains("[Kod  -1] Nieprawidłowe wywołanie programu!"));
        assertTrue(run(dir, 255, "a", "b", "c").contains("[Kod  -1]"));
        assertTrue(run(dir, 254, dir.resolve("brak.xml").toString()).contains("[Kod  -2] Podany plik konfiguracyjny nie istnieje."));
    }
}
