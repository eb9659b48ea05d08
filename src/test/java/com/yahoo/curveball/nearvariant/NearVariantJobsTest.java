/*
 * Runs three near-variant jobs, each through its main method via run, on small input files built
 * with in, then compares the output lines with the expected list. Two cases also check the
 * counters text that run returns. CheckNearVariant is run twice on the same pairs, once with a
 * stop-word file and once with a path that does not exist, to show how the missing stop words
 * change which pairs pass.
 */
package com.yahoo.curveball.nearvariant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.curveball.JobTestBase;

import org.junit.Test;

public class NearVariantJobsTest extends JobTestBase {

    @Test
    public void addSpellCheckToVariantsPutsTheCorrectionBeforeTheVariants() throws Exception {
        String out = out();
        // With correction hotels, the variant line "hotles\tv1\tv2" becomes
        // "hotles\thotels\tv1\tv2". For cars the correction equals the query, so a single space
        // takes its place in the output.
        run(AddSpellCheckToVariants::main, in("spell.txt", "hotles\thotles\thotels\tx", "cars\tcars\tcars\tx"),
                in("variants.txt", "hotles\tv1\tv2", "cars\tauto"), out);
        assertEquals(list("cars\t \tauto", "hotles\thotels\tv1\tv2"), lines(out));
    }

    @Test
    public void bidTermJoinKeepsVariantsThatAreBidTerms() throws Exception {
        String out = out();
        // The bid term is the seventh comma-separated field; "a,b" has too few fields and is
        // counted once as bad input. Both variant lines list "cheap hotels", so the output pairs
        // that bid term with each line's first field, while "cheap motels" is not a bid and is
        // dropped.
        String counters = run(BidTermJoin::main, in("bids.txt", "1,2,3,4,5,6,Cheap Hotels", "a,b"),
                in("variants.txt", "hotels cheap\tcheap hotels\tcheap motels", "cheap hotel\tcheap hotels"), out);
        assertEquals(list("cheap hotels\tcheap hotel", "cheap hotels\thotels cheap"), lines(out));
        assertTrue(counters.contains("bad-mapper-input=1"));
    }

    @Test
    public void checkNearVariantKeepsNearVariantPairs() throws Exception {
        String input = in("pairs.txt", "hotels in paris\tparis hotel", "hotels in paris\thotels in paris",
                "cheap flights\tcar rental", "no tab");
        String out = out();
        // With "in" as a stop word, only the first pair is expected; the identical pair and the
        // unrelated pair are dropped, and "no tab" counts as bad input.
        String counters = run(CheckNearVariant::main, in("stop.txt", "in"), input, out);
        assertEquals(list("hotels in paris\tparis hotel"), lines(out));
        assertTrue(counters.contains("bad-mapper-input=1"));

        // without a stop word file every pair is kept
        out = out();
        // The identical pair and "no tab" are still absent from the expected output here.
        run(CheckNearVariant::main, tmp.getRoot() + "/missing.txt", input, out);
        assertEquals(list("cheap flights\tcar rental", "hotels in paris\tparis hotel"), lines(out));
    }
}
