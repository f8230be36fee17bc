/*
 * Loads the program's settings from an XML file into this object's fields. The constructor parses
 * the file with the Xerces DOM parser and takes the first Berberis element. It then picks the
 * doc_reader child whose Name matches the requested section and passes the text of each known
 * child element, read by parseText, to the matching setter. Any exception prints a message and
 * ends the process with exit code -10. A file without a Berberis element leaves every field at its
 * default.
 */
package com.zenreno.docreader;

import java.io.File;
import java.io.FileInputStream;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Klasa pobierajaca ustawienia konfiguracyjne programu
 */

public class Config {
    private  String url;
    private  String login;
    private  String password;
    private  String logfile;
    private String tempPath;
    private  int logLevel;
    /**
     * Size limit in megabytes: Logger.checkLogfile multiplies it by 1024*1024 before comparing, so
     * 5 means 5,242,880 bytes.
     */
    private  long maxLogfileSize;
    private  int interval;
    private int threadtimeout;
    private int maxthreads;


    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogfile() {
        return logfile;
    }

    public void setMaxLogfileSize(long maxLogfileSize)  {
        this.maxLogfileSize=maxLogfileSize;
    }

    public long getMaxLogfileSize() {
        return maxLogfileSize;
    }

    public void setLogfile(String logfile) {
        this.logfile = logfile;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * @param file Plik z konfiguracja
     * @param sectionName nazwa sekcji konfiguracyjnej
     */
    public Config(File file,String sectionName){
        FileInputStream in;
        InputSource fs;
        try
        {   in = new FileInputStream(file);
        fs = new InputSource(in);
        DOMParser parser;
        parser = new DOMParser();
        // These three features stop the parser from loading external entities or an external DTD,
        // so only the given file is read.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        parser.parse(fs);
        Document doc_xml = parser.getDocument();
            // getElementsByTagName searches the whole tree, so the first Berberis at any depth is
            // used, but only its direct children are scanned for doc_reader.
            if (doc_xml.getElementsByTagName("Berberis").getLength() > 0) {
                NodeList berberis= doc_xml.getElementsByTagName("Berberis").item(0).getChildNodes();

                int nr=0;
                for (nr = 0; nr < berberis.getLength(); nr++) {
                    Node docreader = berberis.item(nr);
                    if (!docreader.getNodeName().equals("doc_reader")) continue;
                    // The first doc_reader whose Name attribute equals sectionName, ignoring case,
                    // is used. A doc_reader without a Name attribute throws and also ends in the
                    // exit below.
                    if (docreader.getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(sectionName)) break;
                }

                // After a break, nr still indexes the matching doc_reader. If no section matched,
                // nr equals the child count, item returns null and getChildNodes throws, which
                // ends in the exit below.
                Node section = berberis.item(nr);
                berberis = section.getChildNodes();
                for (int i = 0; i < berberis.getLength(); i++) {
                    Node theChild = berberis.item(i);
                    // Names are compared case-sensitively, and other children, including
                    // whitespace text nodes, are skipped. Numbers are parsed from the raw text, so
                    // a value with surrounding whitespace throws and stops the program.
                    if(theChild.getNodeName().equals("url")) setUrl(parseText(theChild));
                    else if(theChild.getNodeName().equals("login")) setLogin(parseText(theChild));
                    else if(theChild.getNodeName().equals("password")) setPassword(parseText(theChild));
                    else if(theChild.getNodeName().equals("logfile")) setLogfile(parseText(theChild));
                    else if(theChild.getNodeName().equals("loglevel")) setLogLevel(Integer.parseInt(parseText(theChild)));
                    else if(theChild.getNodeName().equals("maxlogfilesize")) setMaxLogfileSize(Long.parseLong(parseText(theChild)));
                    else if(theChild.getNodeName().equals("interval")) setInterval(Integer.parseInt(parseText(theChild)));
                    else if(theChild.getNodeName().equals("temp")) setTempPath(parseText(theChild));
                    else if(theChild.getNodeName().equals("maxthreads")) setMaxthreads(Integer.parseInt(parseText(theChild)));
                    else if(theChild.getNodeName().equals("threadtimeout")) setTimeout(Integer.parseInt(parseText(theChild)));
                }

            } else {

                // Nothing is read here: String settings stay null and numbers stay 0.
                System.out.println(" ");
            }
        }catch (Exception e)
        {
            // Because of this exit, the constructor never returns after an exception with a partly
            // filled Config.
            System.out.println(" - " + e);
            System.exit(-10);
        }

    }

    /**
     * Joins only the direct TEXT_NODE children. Text in nested elements and CDATA sections, which
     * have their own node type, is skipped. An empty element gives an empty string.
     */
    private String  parseText(Node root){
        StringBuffer buffer = new StringBuffer();
        NodeList rlist = root.getChildNodes();
        for (int i = 0; i < rlist.getLength(); i++) {
            Node node = rlist.item(i);

            switch (node.getNodeType()) {
                case Node.TEXT_NODE:
                    buffer.append(node.getNodeValue());
                    break;
                default:
                    break;
            }
        }

        return buffer.toString();
    }

    /**
     * Ustawienie sciezki tymczasowej, z usunieciem spacji na poczatku i koncu
     * @param tempPath Sciezka tymczasowa
     */
    public void setTempPath(String tempPath) {
        // Spaces are found with indexOf. One at position 0 or at the last position is deleted, and
        // one in between is stepped past, until indexOf returns -1. Example " x ": the space at 0
        // is deleted giving "x ", then the space at 1 is last and is deleted, and the next search
        // returns -1, leaving "x".
        int pos = 0;
        boolean a = false;
        boolean z = false;
        StringBuffer st=new StringBuffer(tempPath);
        do {
            if(pos!=-1)   pos = st.indexOf(" ", pos);
            a=pos>-1&pos==0;
            if(a) st = st.deleteCharAt(pos);
            z=pos>-1&pos==st.length()-1;
            if (z) st = st.deleteCharAt(pos);
            a=pos>0&pos<st.length()-1;
            if (a)  pos++;

        } while (pos > -1);
        this.tempPath =st.toString();
    }

    /**
     * Pobranie sciezki tymczasowej
     * @return sciezka tymczasowa
     */
    public String getTempPath() {
        return tempPath;
    }

    public void setTimeout(int threadtimeout) {
        this.threadtimeout = threadtimeout;
    }
    public int getTimeout() {
        return threadtimeout;
    }


    public void setMaxthreads(int maxthreads) {
        this.maxthreads = maxthreads;
    }

    public int getMaxthreads() {
        return maxthreads;
    }
}
