/*
 * Builds styled text by wrapping one part of a string in a marker pair, "##" or "@@".
 * setSpanBetweenTokens then applies the given spans to the text between the first pair and deletes
 * the markers. The format methods take at least two strings, and strings[0] or strings[1] is the
 * marked part depending on the method. formatValue zero-pads integers through one shared
 * DecimalFormat.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import cz.ixvovo.android.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class TextFormatter {

    /**
     * Shared by all calls, with '.' as decimal separator. formatValue changes its pattern on each
     * call.
     */
    private static final DecimalFormat numberFormat = new DecimalFormat();
    static{
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        numberFormat.setDecimalFormatSymbols(symbols);
    }

    /**
     * Minimum digit counts of 2, 3 and 4.
     */
    private static final String LESS_HUNDRED  = "#00";
    private static final String LESS_THOUSAND = "#000";
    private static final String THOUSAND = "#0000";

    /**
     * strings[0] becomes grey, 1.2 times larger and bold, and strings[1] follows after a space
     * unstyled.
     */
    public static CharSequence formatTrafficUsekText(String... strings) {
        return setSpanBetweenTokens("##" + strings[0] + "## " + strings[1]
                , "##"
                , new ForegroundColorSpan(0xFF6C6C6C)
                , new RelativeSizeSpan(1.2f)
                , new StyleSpan(Typeface.BOLD));
    }

    /**
     * The second string is shown smaller in the dashboard subtext colour.
     */
    public static CharSequence formatTileText(Context context, String... strings) {
        return setSpanBetweenTokens(strings[0] + " ##" + strings[1] + "##"
                , "##"
                , new ForegroundColorSpan(context.getResources().getColor(R.color.DashboardSubText))
                , new RelativeSizeSpan(0.75f));
    }

    /**
     * The OSM form bolds only the first string. The other form first applies bold italic to the
     * "##" part, then italic to the "@@" part of the already styled builder.
     */
    public static CharSequence formatTrackItemText(boolean isOSM, String... strings) {
        if (isOSM)
            return setSpanBetweenTokens("##" + strings[0] + "## " + strings[1]
                    , "##"
                    , new StyleSpan(Typeface.BOLD));
        return setSpanBetweenTokens(
                setSpanBetweenTokens("##" + strings[0] + "## @@" + strings[1] + "@@", "##", new StyleSpan(Typeface.BOLD_ITALIC))
                , "@@", new StyleSpan(Typeface.ITALIC));
    }

    /**
     * A null context yields null instead of styled text.
     */
    public static CharSequence formatTrackDetailText(Context context, String... strings) {
        if(context == null)
            return null;
        return setSpanBetweenTokens(strings[0] + " ##" + strings[1] + "##"
                , "##"
                , new ForegroundColorSpan(context.getResources().getColor(R.color.SubtleTextColor))
                , new RelativeSizeSpan(0.75f)
                , new StyleSpan(Typeface.NORMAL));
    }

    /**
     * A bullet separates the two strings, with no spaces around it.
     */
    public static CharSequence formatCarItemText(Context context, String... strings) {
        return setSpanBetweenTokens("##" + strings[0] + "##" + "\u2022" + strings[1]
                , "##"
                , new ForegroundColorSpan(context.getResources().getColor(R.color.SubtleTextColor))
                , new StyleSpan(Typeface.BOLD));
    }

    /**
     * Handles only the first marker pair. Example: "##AB## cd" with "##" gives startIndex 2 and
     * endIndex 4, so the spans cover "AB" and the result reads "AB cd" with the spans kept on
     * "AB". With no closing marker the text is returned as given.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
        int tokenLength = token.length();
        int startIndex = text.toString().indexOf(token) + tokenLength;
        int endIndex = text.toString().indexOf(token, startIndex);
        if(startIndex > -1 && endIndex > -1){
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            for(CharacterStyle c : cs) {
                ssb.setSpan(c
                        , startIndex
                        , endIndex
                        , 0);
            }

            //delete tokens
            ssb.delete(endIndex, endIndex+tokenLength);
            // The start marker is removed after the end marker because removing it first would
            // shift the end marker left by tokenLength, making endIndex wrong.
            ssb.delete(startIndex-tokenLength, startIndex);
            return ssb;
        }
        return text;
    }

    /**
     * Chooses the minimum digit count by magnitude. Example: 7 gives "07", 42 gives "42" and 250
     * gives "250".
     */
    public static String formatValue(int value){
        if(value < 100){
            numberFormat.applyLocalizedPattern(LESS_HUNDRED);
        } else if(value < 1000){
            numberFormat.applyLocalizedPattern(LESS_THOUSAND);
        } else{
            numberFormat.applyLocalizedPattern(THOUSAND);
        }

        return numberFormat.format(value);
    }
}
