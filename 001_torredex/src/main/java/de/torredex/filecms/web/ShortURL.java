/*
 * Converts non-negative ints to and from a compact base-51 text, using the characters of ALPHABET
 * as digits with the most significant digit first.
 */
package de.torredex.filecms.web;

public class ShortURL {
    public static final String ALPHABET =
            "23456789bcdfghjkmnpqrstvwxyzBCDFGHJKLMNPQRSTVWXYZ-_";
    public static final int    BASE =
            ALPHABET.length();
    
    /**
     * Example: 100 gives remainder 49 ('-') and then quotient 1 ('3'), so the result is "3-". Zero
     * and negative numbers give an empty string.
     */
    public static String encode(int num) {
        StringBuilder str = new StringBuilder();
        while (num > 0) {
            str.insert(0, ALPHABET.charAt(num % BASE));
            num = num / BASE;
        }
        return str.toString();
    }
    
    /**
     * Reverses encode: "3-" gives 1*51+49 = 100, and the empty string gives 0.
     */
    public static int decode(String str) {
        int num = 0;
        for (int i = 0 ; i < str.length() ; i++) {
            int index = ALPHABET.indexOf(str.charAt(i));
            if (index < 0) {
                throw new IllegalArgumentException("Zeichen nicht im Alphabet: " + str.charAt(i));
            }
            num = num * BASE + index;
        }
        return num;
    }
}
