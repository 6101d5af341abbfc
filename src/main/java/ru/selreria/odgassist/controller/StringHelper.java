package ru.selreria.odgassist.controller;

/**
 * Cuts a text to a maximal length.
 */
public class StringHelper {
    private final String text;
    private final int max;

    public StringHelper(String text, int max) {
        this.text = text;
        this.max = max;
    }

    /**
     * The text cut to at most max characters (null stays null).
     */
    public String gg() {
        if (text == null || text.length() <= max) {
            return text;
        }
        return text.substring(0, max);
    }
}
