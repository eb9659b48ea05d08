/*
 * Checks, for two sample strings, whether one has no separators and the other equals it once its
 * non-alphanumeric runs are removed, ignoring case, and prints the mapping.
 */
package com.yahoo.curveball.common;

public class Test123 {

    public static void main(String[] args) {
        String col1 = "abcdxyz";
        String col2 = "abcd-xyz";

        String[] col1Tokens = col1.split("[^a-zA-Z0-9]+", -1);
        String[] col2Tokens = col2.split("[^a-zA-Z0-9]+", -1);
        System.out.println(col1Tokens.length);
        System.out.println(col2Tokens.length);

        // With limit -1 a leading or trailing separator yields an empty token, so length 1 means
        // no separator at all; "abcd-xyz" gives 2 tokens and strips to "abcdxyz", which matches
        // col1.
        if (col1Tokens.length == 1 && col2Tokens.length > 1) {
            String tmpCol2 = col2.replaceAll("[^a-zA-Z0-9]+", "");
            System.out.println("After modification col2: " + tmpCol2);
            if (col1.equalsIgnoreCase(tmpCol2)) {
                System.out.println(col1 + " => " + col2);
            }
        }

        if (col2Tokens.length == 1 && col1Tokens.length > 1) {
            String tmpCol1 = col1.replaceAll("[^a-zA-Z0-9]+", "");
            System.out.println(" After modification col1: " + tmpCol1);
            if (col2.equalsIgnoreCase(tmpCol1)) {
                System.out.println("After modification col1: " + col1);
                System.out.println(col1 + " => " + col2);
            }
        }

        int[] data = {10, 20, 30};
    }
}
