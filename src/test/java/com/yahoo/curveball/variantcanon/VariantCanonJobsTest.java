/*
 * Runs four variant-canon jobs, each through its main method via run, on small input files built
 * with in, and compares the output lines with an expected list. Two cases also check counters in
 * the text that run returns: bad input lines, split-join rewrites and templates dropped for low
 * support.
 */
package com.yahoo.curveball.variantcanon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.curveball.JobTestBase;

import org.junit.Test;

public class VariantCanonJobsTest extends JobTestBase {

    @Test
    public void canonExplorerRewritesVariantCanons() throws Exception {
        String out = out();
        // The first three fields are kept, the fourth is rewritten and a flag is appended that is
        // true only for the split-join rewrite. Here "jet blue flight" becomes "jetblue flights",
        // and the line "bad" is counted as bad input.
        String counters = run(CanonExplorer::main, in("splitjoin.txt", "jet blue\tjetblue"),
                in("canon.txt", "jet blue flights\tjet blue flights\tjetblue flight\tjet blue flight\tx",
                        "nyc hotel\tx\ty\tnyc hotel\tz", "united airways\tx\ty\tunited airways\tz", "bad"), out);
        assertEquals(list("jet blue flights\tjet blue flights\tjetblue flight\tjetblue flights\ttrue",
                "nyc hotel\tx\ty\tnew york city hotels\tfalse", "united airways\tx\ty\tunited airlines\tfalse"),
                lines(out));
        assertTrue(counters.contains("split-join=1"));
        assertTrue(counters.contains("bad-mapper-input=1"));
    }

    @Test
    public void generatePluralsPairsEachWordWithItsPlural() throws Exception {
        String out = out();
        // Each word of the fourth field is paired with its plural in both directions, with count
        // 1. The plural is formed even for "cheap", and the line "bad" adds nothing.
        run(GeneratePlurals::main, in("log.txt", "x\tx\tx\tcheap hotel", "bad"), out);
        assertEquals(list("cheap\tcheaps\t1", "cheaps\tcheap\t1", "hotel\thotels\t1", "hotels\thotel\t1"),
                lines(out));
    }

    @Test
    public void nGramMapperCountsSingularPluralRewrites() throws Exception {
        String out = out();
        // The first and third fields are compared. The two hotel lines both give hotels to hotel,
        // so the count is 2, while car to cars is absent from the output.
        run(NGramMapper::main, in("coclicks.txt", "cheap hotel\tx\tcheap hotels\tx\tx",
                "hotel deals\tx\thotels deals\tx\tx", "car\tx\tcars\tx\tx"), out);
        assertEquals(list("hotels\thotel\t2"), lines(out));
    }

    @Test
    public void stopWordTemplatesExtractsTheStopWordBetweenTemplates() throws Exception {
        String out = out();
        // Both lines have "in" added after the same word. The cars template has support 2 against
        // 10 for hotels, so it is counted as low support and only the hotels line is written.
        String counters = run(StopWordTemplates::main, in("stop.txt", "in"),
                in("templates.txt", "(hotels)(.*)\t(hotels in)(.*)\t10\t0.5\tx\tx",
                        "(cars)(.*)\t(cars in)(.*)\t2\t0.5\tx\tx"), out);
        assertEquals(list("PRE: hotels in\thotels\t(hotels)(.*)\t(hotels in)(.*)"), lines(out));
        assertTrue(counters.contains("low-support=1"));
    }
}
