/*
 * Formats a date with the date setting from SettingsUtils, translated on every call from PHP
 * date() letters to a SimpleDateFormat pattern. An empty setting falls back to the locale's medium
 * date style. getInstance lazily creates one shared instance.
 */
package com.zalverel.object;

import com.zalverel.utils.SettingsUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formats a date with the site's date format (a PHP date() pattern from the settings). */
public class WordpressDate {
    /**
     * PHP and JAVA run in parallel: the letter at index k maps to JAVA[k], e.g. 'Y' at index 8
     * maps to "yyyy", and 'S' maps to nothing.
     */
    private static final String PHP = "djDlmnMFYyaAgGhHisS";
    private static final String[] JAVA = {"dd", "d", "EEE", "EEEE", "MM", "M", "MMM", "MMMM", "yyyy", "yy",
            "a", "a", "h", "H", "hh", "HH", "mm", "ss", ""};
    private static WordpressDate instance;

    public static WordpressDate getInstance() {
        if (instance == null) {
            instance = new WordpressDate();
        }
        return instance;
    }

    public String parse(Date date) {
        String format = SettingsUtils.getDateFormat();
        DateFormat df = format.isEmpty() ? DateFormat.getDateInstance(DateFormat.MEDIUM)
                : new SimpleDateFormat(toJava(format), Locale.getDefault());
        return df.format(date);
    }

    private static String toJava(String php) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < php.length(); i++) {
            char ch = php.charAt(i);
            int k = PHP.indexOf(ch);
            // A backslash escapes the next character, which is then written as a literal instead
            // of being mapped.
            if (ch == '\\' && i + 1 < php.length()) {
                ch = php.charAt(++i);
            } else if (k >= 0) {
                sb.append(quoted ? "'" : "").append(JAVA[k]);
                quoted = false;
                continue;
            }
            // Literal letters must sit inside quotes for SimpleDateFormat, so a quote opens before
            // a letter and closes before a non-letter or a mapped letter; e.g. "\a\t H" becomes
            // "'at' HH".
            if (Character.isLetter(ch) != quoted) {
                sb.append('\'');
                quoted = !quoted;
            }
            sb.append(ch == '\'' ? "''" : String.valueOf(ch));
        }
        return sb.append(quoted ? "'" : "").toString();
    }
}
