/*
 * Checks the static helpers of NearVariantUtil directly, without running a job. Covered are query
 * and URL normalizing, the rule number isNearVariant returns for a pair, and how its stop-word set
 * and two flags change that number. It also covers one-edit spelling variants, finding the long
 * form of an abbreviation, word and character n-grams, and the null returned when a file can't be
 * read.
 */
package com.yahoo.curveball.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class NearVariantUtilTest {

    /**
     * Shared by the isNearVariant cases; the cases that pass null instead show that rule 1 depends
     * on it.
     */
    static final HashSet<String> STOP_WORDS = new HashSet<String>(Arrays.asList("in", "the"));

    @Test
    public void normalizesQueriesAndUrls() {
        // Lower-cases, turns the hyphen into a space, drops "!!" and trims the outer spaces, yet
        // keeps "%" and "+".
        assertEquals("cheap hotels 100% a+b", NearVariantUtil.normalizeQuery("  Cheap-Hotels!! 100% a+b "));
        // Input made only of punctuation gives an empty string, not null.
        assertEquals("", NearVariantUtil.normalizeQuery("?!."));
        // The heavy form also URL-decodes, so %20 becomes a space, while a bare "100%" that is not
        // a valid escape is kept as it is.
        assertEquals("cheap hotels", NearVariantUtil.normalizeQueryHeavy("Cheap%20Hotels"));
        assertEquals("100%", NearVariantUtil.normalizeQueryHeavy("100%"));
        assertEquals("hotels.com/deals", NearVariantUtil.normalizeUrl(" HTTPS://www.Hotels.com/deals/ "));
    }

    @Test
    public void isNearVariantReturnsTheFirstRuleThatHolds() {
        // The rule numbers run from 1 to 5 and 0 means none holds. Here "in" is dropped, case is
        // ignored and the words are reordered, which is enough for rule 1.
        assertEquals(1, NearVariantUtil.isNearVariant(STOP_WORDS, "hotels in paris", "Paris Hotels", true, true));
        assertEquals(2, NearVariantUtil.isNearVariant(STOP_WORDS, "jet blue", "jetblue", true, true));
        assertEquals(3, NearVariantUtil.isNearVariant(null, "cheap hotel", "cheap hotels", false, false));
        assertEquals(4, NearVariantUtil.isNearVariant(null, "resturant", "restaurant", false, false));
        assertEquals(5, NearVariantUtil.isNearVariant(null, "rn salary", "registered nurse salary", false, false));
        assertEquals(0, NearVariantUtil.isNearVariant(null, "cheap flights", "car rental", false, false));
        // The three-argument form returns a boolean rather than the rule number.
        assertTrue(NearVariantUtil.isNearVariant(STOP_WORDS, "the hotel", "hotel"));
        assertFalse(NearVariantUtil.isNearVariant(STOP_WORDS, "cheap flights", "car rental"));
    }

    @Test
    public void isNearVariantFlagsDecideOnStopWordsAndOrder() {
        // The third argument lets stop words be dropped and the fourth lets word order differ.
        // "paris hotels" needs both set to reach rule 1, and a null stop set gives 0 even with
        // both set.
        assertEquals(0, NearVariantUtil.isNearVariant(STOP_WORDS, "the hotel", "hotel", false, false));
        assertEquals(1, NearVariantUtil.isNearVariant(STOP_WORDS, "the hotel", "hotel", true, false));
        assertEquals(0, NearVariantUtil.isNearVariant(STOP_WORDS, "paris hotels", "hotels paris", true, false));
        assertEquals(1, NearVariantUtil.isNearVariant(STOP_WORDS, "paris hotels", "hotels paris", true, true));
        assertEquals(0, NearVariantUtil.isNearVariant(null, "the hotel", "hotel", true, true));
    }

    @Test
    public void orthoVariantsAreOneEditApartFromFiveCharacters() {
        // The true cases differ by one removed hyphen, one accent, one swap of neighbouring
        // letters or one added letter. "card" is rejected even though it is one substitution away,
        // and "hostal" is two edits from "hotel".
        assertTrue(NearVariantUtil.isOrthoVariant("e-bay", "ebay"));
        assertTrue(NearVariantUtil.isOrthoVariant("café", "cafe"));
        assertTrue(NearVariantUtil.isOrthoVariant("hotel", "hotle"));
        assertTrue(NearVariantUtil.isOrthoVariant("hotel", "hotels"));
        assertFalse(NearVariantUtil.isOrthoVariant("cars", "card"));
        assertFalse(NearVariantUtil.isOrthoVariant("hotel", "hostal"));
    }

    @Test
    public void findBestLongFormNeedsTheWholeTextToMatch() {
        // The result is the words whose initials spell the abbreviation. Extra words around them,
        // as in "cheap ... flights", give null.
        assertEquals("registered nurse", NearVariantUtil.findBestLongForm("registered nurse salary", "rn salary"));
        assertEquals("american airlines", NearVariantUtil.findBestLongForm("american airlines", "aa"));
        assertNull(NearVariantUtil.findBestLongForm("cheap american airlines flights", "aa"));
    }

    @Test
    public void nGramsStayWithinTheWords() {
        // The double space yields no empty word. n above the word count, or 0, gives an empty
        // list.
        assertEquals(Arrays.asList("a b", "b c"), NearVariantUtil.generateWordNGram("a  b c", 2));
        assertTrue(NearVariantUtil.generateWordNGram("a b c", 4).isEmpty());
        assertTrue(NearVariantUtil.generateWordNGram("a b c", 0).isEmpty());
        // generateAllNGrams collects the n-grams of every length from 1 to n into one set.
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "a b", "b c")),
                NearVariantUtil.generateAllNGrams("a b c", 2));
        // "hotel" has the bigrams ho, ot, te, el and "hotels" adds ls, so 4 shared out of 5
        // distinct gives 0.8. One-letter strings have no bigrams and give 0.
        assertEquals(0.8, NearVariantUtil.findCharacterNGramSimilarity("hotel", "hotels", 2), 1e-9);
        assertEquals(0, NearVariantUtil.findCharacterNGramSimilarity("a", "b", 2), 1e-9);
    }

    @Test
    public void unreadableFilesGiveNull() {
        // Both a missing path and a null path give null rather than an empty collection.
        assertNull(NearVariantUtil.readFileIntoHashSet("/nonexistent/file"));
        assertNull(NearVariantUtil.readFileIntoHashSet(null));
        assertNull(NearVariantUtil.readFileIntoHashMap("/nonexistent/file", 0, 1));
    }
}
