/*
 * Replaces Czech accented letters, upper and lower case, with their unaccented base letter, one
 * character for one. String length and every other character stay unchanged. Example: "Žluťoučký
 * kůň" becomes "Zlutoucky kun".
 */
package cz.ixvovo.android.common;

import java.util.HashMap;

public class StringAccentRemover {

    /**
     * Characters not in this map, including accented letters of other languages, pass through
     * unchanged.
     */
    private final static HashMap<Character, Character> accents = new HashMap<Character, Character>() {{
        put('Ě', 'E');
        put('Š', 'S');
        put('Č', 'C');
        put('Ř', 'R');
        put('Ž', 'Z');
        put('Ý', 'Y');
        put('Á', 'A');
        put('Í', 'I');
        put('É', 'E');
        put('Ň', 'N');
        put('Ť', 'T');
        put('Ď', 'D');
        put('Ú', 'U');
        put('Ů', 'U');
        put('ě', 'e');
        put('š', 's');
        put('č', 'c');
        put('ř', 'r');
        put('ž', 'z');
        put('ý', 'y');
        put('á', 'a');
        put('í', 'i');
        put('é', 'e');
        put('ň', 'n');
        put('ť', 't');
        put('ď', 'd');
        put('ú', 'u');
        put('ů', 'u');
    }};

    /**
     * A null word throws at toCharArray.
     */
    public static String removeAccents(String word) {
        char wordArray[] = word.toCharArray();
        for (int i = 0; i < wordArray.length; i++) {
            Character newChar = accents.get(wordArray[i]);
            if (newChar != null) {
                wordArray[i] = newChar;
            }
        }
        return new String(wordArray);
    }
}
