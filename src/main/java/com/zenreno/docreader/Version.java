package com.zenreno.docreader;

/**
 * version ends with a space, which is sent as is to session_add and current_session.
 */
public class Version {
    /**
     * Przechowuje numer wersji programu.
     */
    public static final String version="12.3.0.3 ";
    public static final String dateCompile="03.07.2025 13:26:59";


    /**
     * Przechowuje nazwe programu
     */
    public static final String programName="docreader";



}
