/*
 * Prints each contiguous run of words from a fixed sample query except the run covering the whole
 * query, then appends and prints the query itself, so the full query appears once at the end.
 */
package com.yahoo.curveball.common;

import java.util.Iterator;
import java.util.Vector;

public class Test1 {

    public static void generatePhrases(String[] tokens, Vector<String> phraseTerms) {
        int index1 = 0;
        int index2 = 0;
        int indexSize = tokens.length - 1;

        for (index1 = 0; index1 <= indexSize; index1++) {
            for (index2 = index1; index2 <= indexSize; index2++) {
                // Only the span from first to last token is skipped; for three tokens this leaves
                // five phrases: (0,0), (0,1), (1,1), (1,2), (2,2). Each phrase keeps a trailing
                // space.
                if (!((index1 == 0) && (index2 == indexSize))) {
                    // generate phrase <index1, index2>
                    String phraseToPush = "";
                    for (int i = index1; i <= index2; i++) {
                        phraseToPush += tokens[i];
                        phraseToPush += " ";
                    }
                    phraseTerms.add(phraseToPush);
                }
            }
        }
    }

    public static void main(String[] args) {
        String a = "average rn salaries";
        String[] tokens = a.toLowerCase().split(" ", -1);
        Vector<String> phraseTerms = new Vector<String>();
        generatePhrases(tokens, phraseTerms);
        phraseTerms.add(a);
        Iterator<String> itr = phraseTerms.iterator();
        while (itr.hasNext()) {
            System.out.println(itr.next());
        }
    }
}
