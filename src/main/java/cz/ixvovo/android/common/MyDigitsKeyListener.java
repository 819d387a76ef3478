/*
 * Restricts typing to an unsigned decimal number. The base NumberKeyListener filter lets through
 * only digits and the locale's decimal separator. The overridden filter then allows at most one
 * decimal mark in the whole field, and it treats both '.' and ',' as marks whatever the locale is.
 * The constructor sets the flags to unsigned decimal, and these flags also decide the keyboard
 * type that getInputType reports.
 */
package cz.ixvovo.android.common;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MyDigitsKeyListener extends NumberKeyListener {

    private static final int SIGN = 1;
    private static final int DECIMAL = 2;

    /**
     * The locale's separator is read when the instance is constructed, so a later locale change
     * affects only listeners created after it.
     */
    private final char[][] CHARACTERS =
            new char[][] {
            new char[] {
                    '0',
                    '1',
                    '2',
                    '3',
                    '4',
                    '5',
                    '6',
                    '7',
                    '8',
                    '9',
                    (new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator())
            }
    };

    private boolean mSign;
    private boolean mDecimal;

    private char[] mAccepted;

    private static MyDigitsKeyListener[] sInstance = new MyDigitsKeyListener[4];

    public MyDigitsKeyListener() {
        mSign = false;
        mDecimal = true;

        mAccepted = CHARACTERS[0];
    }

    @Override
    protected char[] getAcceptedChars() {
        return mAccepted;
    }

    @Override
    public int getInputType() {
        int contentType = InputType.TYPE_CLASS_NUMBER;
        if (mSign) {
            contentType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (mDecimal) {
            contentType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return contentType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // The base filter drops characters that are not in getAcceptedChars and returns null when
        // it changed nothing. When it did change something, its output replaces the source range
        // below, so the later checks scan the already filtered text.
        CharSequence out = super.filter(source, start, end, dest, dstart, dend);

        // Nothing more to check when neither sign nor decimal is allowed.
        if (!mSign && !mDecimal) {
            return out;
        }

        if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }

        // A value of -1 means no such character was found. Only dest outside the replaced range
        // dstart..dend is scanned, so a mark that the edit overwrites is not counted.
        int sign = -1;
        int decimal = -1;
        int dlen = dest.length();

        /*
         * Find out if the existing text has '-' or '.' characters.
         */

        for (int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);

            if (c == '-') {
                sign = i;
            } else if (c == '.' || c == ',') {
                decimal = i;
            }
        }
        for (int i = dend; i < dlen; i++) {
            char c = dest.charAt(i);

            if (c == '-') {
                return ""; // Nothing can be inserted in front of a '-'.
            } else if (c == '.' || c == ',') {
                decimal = i;
            }
        }

        /*
         * If it does, we must strip them out from the source.
         * In addition, '-' must be the very first character,
         * and nothing can be inserted before an existing '-'.
         * Go in reverse order so the offsets are stable.
         */

        SpannableStringBuilder stripped = null;

        // Scanning from the end keeps the last mark in the inserted text. For example, pasting
        // 3,4,5 into an empty field records the comma at index 3, then strips the comma at index
        // 1, which gives 34,5.
        for (int i = end - 1; i >= start; i--) {
            char c = source.charAt(i);
            boolean strip = false;

            if (c == '-') {
                if (i != start || dstart != 0) {
                    strip = true;
                } else if (sign >= 0) {
                    strip = true;
                } else {
                    sign = i;
                }
            } else if (c == '.' || c == ',') {
                if (decimal >= 0) {
                    strip = true;
                } else {
                    decimal = i;
                }
            }

            if (strip) {
                if (end == start + 1) {
                    return ""; // Only one character, and it was stripped.
                }

                if (stripped == null) {
                    // The copy is made only when the first character is stripped, and delete
                    // positions are shifted by start because the copy begins at source index
                    // start.
                    stripped = new SpannableStringBuilder(source, start, end);
                }

                stripped.delete(i - start, i + 1 - start);
            }
        }

        if (stripped != null) {
            return stripped;
        } else if (out != null) {
            return out;
        } else {
            return null;
        }
    }
}
