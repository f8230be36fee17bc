/*
 * Runs a long-lived document-parsing dispatcher: it reads a config file and section, connects to a
 * database that sends notifications, then repeats a polling pass indefinitely. In each pass, for
 * every source table whose notification fired, rows with status_index=0 are checked by file
 * extension, or for email_detail by MIME type. Accepted rows get a ReaderThread, capped at the
 * configured maximum. Rejected rows are marked status_index=2. The static conf, listOfThread and
 * activeThreads are shared by main and the helpers. Console output is redirected to a temp file,
 * which saveOutStream copies into the log after each pass.
 */
package com.zenreno.docreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/**
 * Klasa implementuje uruchomienie oraz działanie programu, który parsuje treść przesłanych dokumentów
 */
public class doc_reader {

	/**
	 * Assigned once in main before any helper reads its timeout, thread limit or temp path.
	 */
	public static Config conf;
	/**
	 * Tracks started reader threads so their number can be counted and timeouts enforced; dead
	 * entries are pruned by actualizeActiveThreads.
	 */
	public static ArrayList<ReaderThread> listOfThread;
	/**
	 * Only recomputed inside actualizeActiveThreads, so between calls it may lag behind the real
	 * number of live threads.
	 */
	private static int activeThreads;
	/**
	 * Tablica kodów z komunikatami
	 */
	public static final class Tab_code {

		/**
		 * Stays null until Tab_code_init runs, so getErr called earlier would throw a
		 * NullPointerException; main initializes it first.
		 */
		private static ArrayList<Code> codes_tab;

		/**
		 * Struktura trzymająca pojedynczy blok komunikatów
		 */
		static class Code {
			/**
			 * kod 
			 */
			private int code;
			
			/**
			 * komunikat do kodu
			 */
			private String err_str;

			/**
			 * Ustawia kod komunikatu
			 * @param code
			 */
			public void setCode(int code) {
				this.code = code;
			}

			/**
			 * Zwraca kod komunikatu
			 * @return
			 */
			public int getCode() {
				return code;
			}

			/**
			 * Ustawia komunikat
			 * @param err_str
			 */
			public void setErr_str(String err_str) {
				this.err_str = err_str;
			}

			/**
			 * Zaracia komunikat
			 * @return
			 */
			public String getErr_str() {
				return err_str;
			}

			/**
			 * Konstruktor obiektu
			 * @param code
			 * @param err_str
			 */
			public Code(int code, String err_str) {
				this.code = code;
				this.err_str = err_str;
			}
		}

		/**
		 * Iniicjuje tablicę komunikatów błędów
		 */
		public static void Tab_code_init() {
			// Each call builds a fresh list, so repeated initialization replaces rather than
			// duplicates entries; every code is unique, so getErr's first match is the only match.
			codes_tab = new ArrayList<Code>();
			codes_tab.add(new Code(0, "Prawidłolwa praca programu."));
			codes_tab.add(new Code(-1, "Nieprawidłowe wywołanie programu!\n\r"
					+ "Użycie: docreader <plik_konfiguracyjny> [<nazwa_sekcji_konfiguracyjnej>] | -v"));
			codes_tab.add(new Code(-2, "Podany plik konfiguracyjny nie istnieje."));
			codes_tab.add(new Code(-3, "Próba zainicjowania pliku logów nie powiodła się"));
			codes_tab.add(new Code(-4, "Wymuszenie zatrzymania wątku."));
			codes_tab.add(new Code(-5, "Usuwanie wątku z listy"));
			codes_tab.add(new Code(-6, "Błąd podczas pobierania bloba z bazy"));
			codes_tab.add(new Code(-7, "Została przekroczona maksymalna możliwa ilość uruchomionych wątków - oczekiwanie na zwolnienie wątku dla bierzącego dokumentu."));
			codes_tab.add(new Code(-8, "Błąd połączenia z baza danych"));
			codes_tab.add(new Code(-9, "Błąd zapisu logu do tabeli script_log"));
			codes_tab.add(new Code(-10, "Błąd podczas odczytu pliku konfiguracyjnego"));
			codes_tab.add(new Code(-11, "Błąd wykonania zapytania UPDATE lub INSERT"));
			codes_tab.add(new Code(-12, "Nie można pobrać aktualnego czasu z bazy danych"));
			codes_tab.add(new Code(-13, "Ponownie połączono się z bazą"));
			codes_tab.add(new Code(-14, "Błąd wykonania zapytania"));
			codes_tab.add(new Code(-15, "Błąd podczas uruchamiania docreadera"));
			codes_tab.add(new Code(-16, "Błąd podczas wymuszonego zatrzymania skryptu"));
			codes_tab.add(new Code(-17, "Nie można pobrać Notify script_change"));
			codes_tab.add(new Code(-18, "Błąd podczas próby zamknięcia logów"));
			codes_tab.add(new Code(-19, "Błąd uśpienia głównego wątku"));
			codes_tab.add(new Code(-20, "Błąd zapisu zapisu do bazy w wątku"));
			codes_tab.add(new Code(-21, "Błąd w głównej pętli"));
			codes_tab.add(new Code(-22, "Błąd uruchomienia docreadera"));
			codes_tab.add(new Code(-23, "Nie można otworzyć pliku logów ponieważ jest tylko do odczytu"));
			codes_tab.add(new Code(-24, "Błąd utworzenia pliku tymczasowego"));
			codes_tab.add(new Code(-25, "Błąd zamykania połączenia z baza danych"));
			// Messages ending in ": " are prefixes to which callers append the table, id or
			// exception text.
			codes_tab.add(new Code(-26, "Błąd parsowania dokumentu: "));
			codes_tab.add(new Code(-27, "Przetwarza dokument: "));
			codes_tab.add(new Code(-28, "Zapis konsoli parsera: "));
			codes_tab.add(new Code(-29, "Błąd parsowania Content_type: "));
			codes_tab.add(new Code(-30, "Wystąpił nieobsłużony wyjątek: "));
		}
		

		/**
		 * Zwraca odpowieni komunikat podanemu kodowi
		 * @param code
		 * @return
		 */
		public static String getErr(int code) {
			// Linear search by code; for example getErr(-7) yields "[Kod  -7] " plus its message,
			// while an unlisted code such as 5 falls through to the "does not exist" text.
			Iterator<Code> i_code = codes_tab.iterator();
			Code temp = null;
			while (i_code.hasNext()) {
				temp = i_code.next();
				if (temp.getCode() == code) {
					return "[Kod  " + code + "] " + temp.getErr_str();
				}
			}
			return "Błąd o numerze " + code + " nie istnieje";
		}

	}

	/**
	 * Metoda główna, gdzie odbywa się logika przeszukiwania tabel.
	 * @param args -v dla wersji programu.
	 *             <plik_konfiguracyjny>
	 *             [<nazwa_sekcji_konfiguracyjnej>]
	 */
	public static void main(String[] args) {

		Tab_code.Tab_code_init(); // inicjuje tablice komunikatów
		try {
			String configPath;
			String sectionName;
			String[] notifyNames;
			String[][] tableMappings;
			String[] extensions;

			// Exactly one or two arguments are accepted; the exit status equals the message code
			// printed.
			if ((args.length != 1) && (args.length != 2)) {
				System.out.println(Tab_code.getErr(-1));
				System.exit(-1);
			}
			// The version check comes after the count check, so "-v" followed by a second argument
			// also prints the version.
			if (args[0].equals("-v")) {
				System.out.println(Version.programName + " wersja: " + Version.version + " " + Version.dateCompile);
				System.exit(0);
			}
			configPath = args[0];
			sectionName = "doc_reader";           //nazwa sekcji domyślnie
			if (args.length > 1) {
				sectionName = args[1];
			}

			// sprawdza czy plik konfiguracyjny istnieje, a następnie ma być używany
			File conffile = new File(configPath);
			if (!conffile.exists()) {
				System.out.println(Tab_code.getErr(-2));
				System.exit(-2);
			}

			// uruchomienie pliku konfiguracyjnego
			conf = new Config(conffile, sectionName);
			try {
				// Opens the log in append mode only to write a block of blank lines separating
				// runs; a failure is printed but startup continues.
				FileWriter log_writer = new FileWriter(conf.getLogfile(), true);
				log_writer.write("\n\r\n\r\n\r\n\r\n\r");
				log_writer.close();
			} catch (IOException ex) {
				System.out.println(Tab_code.getErr(-3) + " - " + ex.toString());
			}

			saveLogToFile("Uruchomiono docreadera wersja: " + Version.version + " " + Version.dateCompile, 2);
			saveLogToFile("Załadowano plik konfiguracyjny.", 2);
			// Must exist before the main loop, because actualizeActiveThreads iterates it.
			listOfThread = new ArrayList<ReaderThread>();

			// nazwy notify nasłuchiwanych w bazie
			notifyNames = new String[5];
			// Entry i belongs to tableMappings[i]; the main loop indexes both arrays with the same
			// i, so they must keep the same length and order.
			notifyNames[0] = "doc_reader_change_a";
			notifyNames[1] = "doc_reader_change_p";
			notifyNames[2] = "doc_reader_change_k";
			notifyNames[3] = "doc_reader_change_e";
			notifyNames[4] = "doc_reader_change_c";

			// tabela zer wymienionymi tabelami oraz tabelami połaczonymi z nimi
			tableMappings = new String[5][2];
			// Column 0 is the table queried for status_index=0 rows; column 1 is handed to
			// ReaderThread together with it.
			tableMappings[0][0] = "attach";
			tableMappings[0][1] = "attachment";
			tableMappings[1][0] = "product_type_attachment";
			tableMappings[1][1] = "attachment";
			tableMappings[2][0] = "kb_attach";
			tableMappings[2][1] = "kb_attachment";
			tableMappings[3][0] = "email_detail";
			tableMappings[3][1] = "content";
			tableMappings[4][0] = "communicator_message";
			tableMappings[4][1] = "attach_file";

			// tablica rozszerzeń plików, które program przetwarza
			extensions = new String[17];
			// All entries are lower case because they are compared with equals against an
			// extension that was lower-cased.
			extensions[0] = "doc";
			extensions[1] = "odt";
			extensions[2] = "rtf";
			extensions[3] = "txt";
			extensions[4] = "html";
			extensions[5] = "htm";
			extensions[6] = "xls";
			extensions[7] = "ods";
			extensions[8] = "pdf";
			extensions[9] = "swf";
			extensions[10] = "docx";
			extensions[11] = "pptx";
			extensions[12] = "xlsx";
			extensions[13] = "hlp";
			extensions[14] = "ott";
			extensions[15] = "ots";
			extensions[16] = "odp";

			SQLConnection sqlconn = new SQLConnection(conf, notifyNames);

			// pętla nieskończona - połączenie
			boolean FLAGA = true;
			// Both a false return and an exception lead to a 3-second sleep and another attempt,
			// so startup blocks until the database is reachable.
			while (FLAGA) {
				try {
					if (sqlconn.startConnection()) {
						saveLogToFile("Podłaczono się z powodzeniem do bazy danych", 2);
						FLAGA = false;
					} else {
						throw new Exception("Nie można połaczyć się z bazą podczas uruchamiania Docreadera!");
					}
				} catch (Exception e) {
					saveLogToFile(Tab_code.getErr(-15) + " - " + e.toString(), 1);
					Thread.sleep(3000);
					FLAGA = true;
				}
			}

			// przechwycenie wyjsca z konsoli
			File out_stream_f = new File(conf.getTempPath() + "out_stream.log");
			// From here on, stdout and stderr, including output from parser threads, go to this
			// file; earlier messages still reach the console.
			PrintStream ps = new PrintStream(out_stream_f);
			System.setOut(ps);
			System.setErr(ps);

			// GŁÓWNA PETLA
			boolean status = true;
			while (status == true) {
				try {
					// SZUKA W TABELACH ATRYBUTÓW I WYKONUJE PEWNE DZIALANIE W PRZYPADKU POJAWIENIA SIĘ ZMIANY W TABELACH
					for (int i = 0; i < tableMappings.length; i++) {
						if (sqlconn.isNotify(notifyNames[i])) {
							ResultSet result;
							// communicator_message aliases its file-name column as name, so the
							// row loop can read "name" the same way for every table.
							if (tableMappings[i][0].equals("email_detail")) {
								result = sqlconn.SQLExecuteQuery("SELECT id,name,content_type, " + "attachment FROM " + tableMappings[i][0] + " " + "WHERE status_index=0");
							} else if (tableMappings[i][0].equals("communicator_message")) {
								result = sqlconn.SQLExecuteQuery("SELECT id,attach_file_name as name FROM " + tableMappings[i][0] + " " + "WHERE status_index=0");
							} else {
								result = sqlconn.SQLExecuteQuery("SELECT id,name FROM " + tableMappings[i][0] + " " + "WHERE status_index=0");
							}
							result.beforeFirst();
							while (result.next()) {
								// -1 marks "not an email attachment"; note that JDBC getInt
								// returns 0 for SQL NULL, so an email row with a null attachment
								// still passes the > -1 test.
								int attachmentId = -1;
								String content = "";
								boolean check = false;
								String name = result.getString("name");
								int id = result.getInt("id");
								if (tableMappings[i][0].equals("email_detail")) {
									attachmentId = result.getInt("attachment");
								}
								String ext = "";
								if (name != null) {
									// Takes the text after the last dot: "Report.PDF" gives "pdf",
									// "a.tar.gz" gives "gz", "README" gives "". A null name keeps
									// ext empty, so the row is rejected and not logged.
									int tmp = name.lastIndexOf(".");
									//nazwa bez kropki nie ma rozszerzenia
									if (tmp > -1)
										ext = name.substring(tmp + 1).toLowerCase();
									saveLogToFile(Tab_code.getErr(-27) + tableMappings[i][0] + ".id = " + id + ":" + name, 2);
								}
								//sprawdza czy przetworzyć plik
								if (tableMappings[i][0].equals("email_detail") && attachmentId > -1) {
									String contentType = result.getString("content_type");
									try {
										ContentType ct = new ContentType(contentType);
										if (ct.match("text/*")) {
											check = true;
										}
									} catch (ParseException e) {
										saveLogToFile(Tab_code.getErr(-29) + " tabela:" + tableMappings[i][0] + ", "
												+ "ID = " + id + " - " + e.getMessage(), 1);
									}
								} else {
									for (int s = 0; s < extensions.length; s++) {
										if (extensions[s].equals(ext)) {
											check = true;
											break;
										}
									}
								}
								if (check == true) {
									// Blocks the whole pass, polling once a second;
									// actualizeActiveThreads both prunes finished threads and
									// interrupts timed-out ones, which is how a slot can free up.
									if (activeThreads >= conf.getMaxthreads()) {
										saveLogToFile(Tab_code.getErr(-7), 2);
										while (activeThreads >= conf.getMaxthreads()) {
											Thread.sleep(1000);
											actualizeActiveThreads();
										}
									}
									listOfThread.add(new ReaderThread(id, tableMappings[i][0], tableMappings[i][1], conf));
								} else {
									//ustawienie flagi, aby w następnym przebiegu nie parsować
									//tego elementu (nieobsługiwany typ)
									sqlconn.SQLExecute("UPDATE " + tableMappings[i][0] + " SET status_index = 2 " + "WHERE id=" + id);
								}
								// Recounted after every row so the limit check for the next row
								// sees the thread just added.
								actualizeActiveThreads();
							}
						}
					}
					try {
						// getInterval is in seconds. After the sleep, captured console output is
						// moved into the log and checkNotify refreshes the notification state read
						// by isNotify in the next pass.
						Thread.sleep(conf.getInterval() * 1000);
						System.gc();
						saveOutStream();
						sqlconn.checkNotify();
					} catch (java.lang.InterruptedException ex) {
						saveLogToFile(Tab_code.getErr(-19) + " - " + ex.toString(), 1);
					}
					// KONIEC GŁÓWNEJ PĘTLI
				} // W PRZYPADKU BŁĘDÓW
				catch (Exception e) {
					// Any exception aborts the rest of the pass; rows not yet handled keep
					// status_index=0. The connection is restarted once, and the outer loop then
					// continues either way.
					saveLogToFile(Tab_code.getErr(-21) + " - " + e, 1);
					// PONOWNE ŁĄCZENIE
					sqlconn.stopConnection();
					try {
						if (!sqlconn.startConnection()) {
							saveLogToFile(Tab_code.getErr(-8), 1);
						} else {
							saveLogToFile(Tab_code.getErr(-13), 2);
						}
					} catch (Exception ex) {
						saveLogToFile(Tab_code.getErr(-8) + "-" + ex, 1);
					}
					// KONIEC PONOWNEGO ŁĄCZENIA
				}
			}
		} catch (Exception ex) {
			// Reached only for failures outside the main loop's own catch, such as config loading
			// or creating the capture stream; main then returns.
			saveLogToFile(Tab_code.getErr(-22) + " - " + ex, 1);
		}
	}

	// metoda zapisu logów- bierze treść komunikatu oraz jego rodzaj
	// następnie przekazuje go do loggera
	public static synchronized boolean saveLogToFile(String log_str, int flag) {
		String info_type;
		String space = " : ";
		switch (flag) {
		case 1:
			info_type = "Error";
			break;
		case 2:
			info_type = "Information";
			break;
		case 3:
			info_type = "Warning";
			break;
		case 4:
			info_type = "Out stream:";
			break;
		case 5:
			info_type = "Err out stream:";
			break;
		default:
			info_type = "Error";
			break;
		}

		Logger.log(flag, info_type + space + log_str + "\n\r");
        return true;
	}

	/* metoda, która sprawdza czy wątek działa jeżeli tak zostawia go w tabeli wątków, w przeciwnym wypadku usuwa z tabeli */
	private static int actualizeActiveThreads() {
		listOfThread.trimToSize();
		Iterator<ReaderThread> i_thread = listOfThread.iterator();
		// The count is rebuilt from scratch: dead threads are dropped through the iterator, which
		// avoids ConcurrentModificationException, and every live thread is counted.
		activeThreads = 0;
		while (i_thread.hasNext()) {
			ReaderThread temp = i_thread.next();
			String text = "Wątek przetwarzający :" + temp.getName();
			if (!temp.isAlive()) {
				/* Wyświetlenie wątków */
				saveLogToFile(Tab_code.getErr(-5) + text, 2);
				i_thread.remove();
			} else {
			    //sprawdza timeout z pliku konfiguracyjnego
				if(temp.getDateStart() != null && temp.isTimedout(conf.getTimeout())) {
					saveLogToFile(Tab_code.getErr(-4) + text, 1);
					// Interrupting only requests a stop, so the thread stays counted until it
					// actually ends.
					temp.interrupt();
				}
				activeThreads++;
			}
		}
		return activeThreads;
	}

	/**
	 * Zapis strumienia wyjściowego do logów
	 */
	private static void saveOutStream() {
		//zamkniecie
		System.out.close();
		System.err.close();
		File out_stream_f = new File(conf.getTempPath() + "out_stream.log");
		if (out_stream_f.exists()) {
			FileReader ir;
			try {
                System.out.flush();
                ir = new FileReader(out_stream_f);
				BufferedReader in_par = new BufferedReader(ir);
				String line_par;
				// Collects the whole file into one string, joining lines with "\n".
				String str = "";
				while ((line_par = in_par.readLine()) != null)
					str += line_par + "\n";
				// Non-empty output is logged under code -28, and the file is deleted and recreated
				// so the next pass logs only new output.
				if (!(str.equals(""))) {
					saveLogToFile(Tab_code.getErr(-28) + str, 2);
					//zamknięcie plików
					in_par.close();
					ir.close();
					out_stream_f.delete();
					out_stream_f.createNewFile();
				}
				else {
					in_par.close();
					ir.close();
				}
				// Opening a PrintStream on the file truncates it and installs it again as stdout
				// and stderr for the next pass.
				PrintStream ps = new PrintStream(out_stream_f);
				System.setOut(ps);
				System.setErr(ps);
			} catch (FileNotFoundException e) {
				saveLogToFile(Tab_code.getErr(-28) + e.getMessage(), 2);
			} catch (IOException e) {
				saveLogToFile(Tab_code.getErr(-28) + e.getMessage(), 2);
			}
		}
	}
}
