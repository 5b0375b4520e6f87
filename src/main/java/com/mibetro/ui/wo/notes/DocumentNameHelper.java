/*
 * Builds and checks document names. Default names come from the current local time with an
 * optional prefix. Validity checks reject forbidden characters and reserved device names, and
 * sanitizing replaces forbidden characters with underscores.
 */
package com.mibetro.ui.wo.notes;

import android.text.format.DateFormat;

import com.mibetro.common.CurrentTimeProvider;
import com.mibetro.common.Tools;

public final class DocumentNameHelper {

    private static final String[] FORBIDDEN_DOCUMENT_NAMES = new String[] {
            "CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"};
    /**
     * Character class of $ < > : " \ / | ? *; the four backslashes in source become one literal
     * backslash in the regex.
     */
    private static final String DOCUMENT_NAME_FORBIDDEN_CHAR_REGEX = "[$<>:\"\\\\/|?*]";

    private DocumentNameHelper() {
    }

    public static String createDocumentName() {
        return createDocumentName(null);
    }
    
    public static String getDocumentFileName(String text) {
        // Spaces also become underscores, so "a/b c" turns into "a_b_c".
        return sanitizeDocumentName(text).replaceAll(" ", "_");
    }

    public static Boolean isDocumentNameValid(String text) {
        // Wrapping the class in .* makes matches test for the character anywhere in the text.
        if (text.matches(".*" + DOCUMENT_NAME_FORBIDDEN_CHAR_REGEX + ".*")) {
            return Boolean.FALSE;
        }
        for (String forbiddenName : FORBIDDEN_DOCUMENT_NAMES) {
            // Whole-name, case-insensitive match only: "con" is rejected but "CON.txt" passes.
            if (text.equalsIgnoreCase(forbiddenName)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    public static String sanitizeDocumentName(String text){
        return text.replaceAll(DOCUMENT_NAME_FORBIDDEN_CHAR_REGEX, "_");
    }

    public static String createDocumentName(String prefix) {
        CharSequence currentTime = DateFormat.format("yyyy-MM-dd HH-mm", CurrentTimeProvider.currentLocalTime());
        // With no prefix, as createDocumentName() passes null, the name is just the time text;
        // otherwise the prefix and a space come first, e.g. "Report " plus the time.
        return Tools.isEmpty(prefix) ? currentTime.toString() : prefix + " " + currentTime;
    }
}
