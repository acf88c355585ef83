package com.cisana.melronia.biz;

/**
 * Pulisce il testo ricevuto dal server
 */
public class ResponseCleaner {

    /**
     * Il testo senza byte-order mark iniziale e senza spazi ai bordi; null resta null.
     */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        return text.trim();
    }

}
