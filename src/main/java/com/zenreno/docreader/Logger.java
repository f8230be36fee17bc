/*
 * Appends timestamped messages to the log file named in doc_reader.conf and rotates that file when
 * it grows past the configured size. log and logErr first call checkLogfile, then drop the message
 * if its level is above the configured one, and otherwise pass the text to savelog. checkLogfile
 * shifts older copies, named like the log plus one digit, up by one and moves the current file to
 * digit 0. It then starts a new file headed by program_log. Both checkLogfile and savelog reassign
 * the shared logFile field.
 */
package com.zenreno.docreader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Obsluga plików logow
 */

public class Logger {

    static File logFile; //Biezacy plik logowania
    public static String program_log;
    /**
     * Sprawdzenie wielkosci pliku logowania oraz cyklicznie zmiena nazw pliku
     *  logowania
     */
    public static void checkLogfile() {
        logFile = new File(doc_reader.conf.getLogfile()).getAbsoluteFile();
        try {

            // getMaxLogfileSize is a long, so the product is computed in long arithmetic.
            if (logFile.length() > (doc_reader.conf.getMaxLogfileSize() * 1024 * 1024)) {
                if (logFile.getParentFile().isDirectory()) {
                    String[] list = logFile.getParentFile().list(new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String name) {
                            // For app.log the pattern is app[0-9].log, so only siblings with one
                            // digit are listed. A name without .log makes substring throw, which
                            // the empty catch swallows, skipping rotation.
                            if (name.matches(logFile.getName().substring(0, logFile.getName()
                                            .lastIndexOf(".log")) + "[0-9].log")) return true;
                            else return false;
                        }
                    });
                    File[] nameFileLog = new File[5];
                    for(int i=0;i<5;i++){
                        for (String logName : list) {
                            if (logName.equals(logFile.getName().substring(0, logFile.getName()
                                    .lastIndexOf(".log")) + i + ".log")) {
                                nameFileLog[i] = new File(logFile.getPath().substring(0, logFile.getPath()
                                        .lastIndexOf(".log")) + i + ".log");
                                break;
                            }
                        }
                    }
                    String name = null;
                    int i=0;
                    // i becomes the first missing index among 0 to 3, or 4 if all four exist.
                    // Copies from i to 4 are deleted and the ones below i shift up. Example: with
                    // app0, app1 and app3 present, i is 2, app3 is deleted, app1 becomes app2 and
                    // app0 becomes app1.
                    for(i=0;i<4;i++){
                        if(nameFileLog[i] == null) break;
                    }
                    for(int a = i;a<5;a++) {
                        if (nameFileLog[a] != null) {
                            if (nameFileLog[a].delete()) {
                                nameFileLog[a] = null;
                            } else
                                savelog(new Date().toLocaleString() + ": ERROR: Nie powiodło się skasowanie pliku " + nameFileLog[a]);
                        }
                    }
                    for (int a = i - 1; a >= 0; a--) {
                        // Cutting one character before .log drops the single digit, then a+1 is
                        // appended.
                        name = nameFileLog[a].getPath().substring(0, nameFileLog[a].getPath()
                                .lastIndexOf(".log") - 1) + (a + 1) + ".log";
                        File f=new File(name);
                        if(!nameFileLog[a].renameTo(f))
                            savelog(new Date().toLocaleString() + ": ERROR: Nie można zmienić nazwy pliku logow " + nameFileLog[a]);
                    }

                }

                // The current file becomes digit 0, and logFile is reset so the header goes into a
                // fresh file.
                if (!logFile.renameTo(new File(logFile.getPath().substring(0, logFile.getPath()
                        .lastIndexOf(".log")) + "0.log")))
                    savelog(new Date().toLocaleString() + ": ERROR: Nie można zmienić nazwy pliku logow " + logFile);
                logFile = new File(doc_reader.conf.getLogfile());

                savelog(new Date().toLocaleString() + ":" + program_log + "\n\n\n");


            }
        } catch (Exception e) {
        }
    }


    /**
     * Zapis wiadomosci do pliku logowania
     * @param levelLog Poziom logowania
     * @param txt Wiadomosc do logowania
     */

    public static void log(int levelLog, String txt) {
        checkLogfile();
        // A message is written only when levelLog is at most the configured level, so lower
        // numbers are more important. Rotation is checked even for dropped messages.
        if (levelLog > doc_reader.conf.getLogLevel()) {
            return;
        }

        savelog(new Date().toLocaleString() + ":" + txt + "\n");

    }
  /**
     * Zapis bledu do pliku logowania
     * @param levelLog Poziom logowania
     * @param txt Wiadomosc do logowania
     */

 public static void logErr(int levelLog, String txt) {
        checkLogfile();
        if (levelLog > doc_reader.conf.getLogLevel()) {
            return;
        }

        savelog(new Date().toLocaleString() + ": ERROR: " + txt + "\n");


    }
    /**
     * Dopisanie tekstu do pliku logowania
     * @param txt Wiadomosc do logowania
     */
    static void savelog(String txt){
        OutputStreamWriter outFile;
        logFile=new File(doc_reader.conf.getLogfile());
        try {
            Charset charset = Charset.forName("windows-1250");
            // The file is opened in append mode, written and closed on each call, and a failed
            // write is ignored.
            outFile = new OutputStreamWriter(new FileOutputStream(logFile, true), charset);
            outFile.write(txt,0,txt.length());
            outFile.close();
        }catch (IOException e){
        }


    }



}
