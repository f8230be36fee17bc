/*
 * Zastępnik (stand-in) klasy z biblioteki wyszukiwania tekstu producenta, która nie jest dostępna:
 * przechowuje tekst wyciągnięty z dokumentu.
 */
package com.zenreno.textsearch.text.search.core;

public class Indexable {

    private final String text;

    public Indexable(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
