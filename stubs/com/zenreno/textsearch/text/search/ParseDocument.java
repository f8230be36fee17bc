/*
 * Zastępnik (stand-in) klasy z biblioteki wyszukiwania tekstu producenta, która nie jest dostępna:
 * parsowanie dokumentu przekazuje do Apache Tika.
 */
package com.zenreno.textsearch.text.search;

import java.io.ByteArrayInputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

import com.zenreno.textsearch.text.search.core.Indexable;

public class ParseDocument {

    /** Konfiguracja Tika jest wczytywana raz; parser jest bezpieczny dla wielu wątków. */
    private static final AutoDetectParser PARSER = new AutoDetectParser();

    /**
     * Wyciąga cały tekst dokumentu; typ rozpoznaje z treści, nazwa pliku jest podpowiedzią.
     * @return tekst dokumentu lub null, gdy dokumentu nie da się sparsować
     */
    public static Indexable parseStream(byte[] document, String fileName, String unused1, String unused2, String unused3) {
        Metadata metadata = new Metadata();
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, fileName);
        BodyContentHandler handler = new BodyContentHandler(-1);
        try {
            PARSER.parse(new ByteArrayInputStream(document), handler, metadata, new ParseContext());
        } catch (Exception e) {
            System.err.println(fileName + ": " + e);
            return null;
        }
        return new Indexable(handler.toString());
    }
}
