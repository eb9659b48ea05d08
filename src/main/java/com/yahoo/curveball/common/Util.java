/*
 * Word helpers for queries: splitting on spaces and building contiguous n-grams. main prints a
 * sample query's word count and the n-grams NearVariantUtil produces for a length one less than
 * that count.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Util {

    protected static String[] splitToWords(String query) {
        List<String> res = new LinkedList<String>();
        String[] words = query.split(" ");

        for (String word : words) {
            // Runs of spaces make split return empty strings, e.g. "a  b" gives "a", "", "b";
            // skipping them leaves only words.
            if (word.equals("")) {
                continue;
            }
            res.add(word);
        }

        return res.toArray(new String[res.size()]);
    }

    protected static void makeNGram(String[] words, Set<String> ngrams) {
        int index1 = 0;
        int index2 = 0;
        int indexSize = words.length - 1;
        for (index1 = 0; index1 <= indexSize; index1++) {
            for (index2 = index1; index2 <= indexSize; index2++) {
                // Every contiguous span except the whole query is added; a single word or an empty
                // array adds nothing. Deleting the last char drops the trailing space, and the set
                // collapses repeated phrases.
                if (!((index1 == 0) && (index2 == indexSize))) {
                    // generate phrase <index1, index2>
                    StringBuilder sb = new StringBuilder();
                    for (int i = index1; i <= index2; i++) {
                        sb.append(words[i]);
                        sb.append(" ");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    ngrams.add(sb.toString());

                    sb = null;
                }
            }
        }
    }

    protected static Set<String> getAllNGram(String query, int len) {
        HashSet<String> ngrams = NearVariantUtil.generateAllNGrams(query, len);
        return ngrams;
    }

    // driver code
    public static void main(String[] args) {
        String query = "red leather tennis shoes";
        String[] words = splitToWords(query);
        System.out.println(words.length);

        Set<String> ngramTokens = getAllNGram(query, words.length - 1);


        for (String ngram : ngramTokens) {
            System.out.println(ngram);
        }

    }
}
