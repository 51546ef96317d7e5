package com.tellalix.cardeasemobile;

class CardEaseMobileUtils {
    /**
     * True for a non-empty string of the digits 0-9 alone.
     */
    static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /**
     * Prefixes padChar until the text is length characters long.
     */
    static String padLeft(String text, char padChar, int length) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.insert(0, padChar);
        }
        return padded.toString();
    }
}
