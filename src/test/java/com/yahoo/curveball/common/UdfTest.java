package com.yahoo.curveball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yahoo.curveball.JobTestBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.pig.EvalFunc;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.Tuple;
import org.apache.pig.data.TupleFactory;
import org.junit.Test;

public class UdfTest extends JobTestBase {

    static Object exec(EvalFunc<?> udf, Object... fields) throws Exception {
        return udf.exec(TupleFactory.getInstance().newTuple(Arrays.asList(fields)));
    }

    static HashSet<String> split(Object value) {
        return new HashSet<String>(Arrays.asList(((String) value).split("\t")));
    }

    @Test
    public void urlDecodeDecodesAndLowerCases() throws Exception {
        assertEquals("cheap hotels", exec(new URLDecode(), "Cheap%20Hotels "));
        assertNull(exec(new URLDecode(), (Object) null));
        assertEquals("free 100%", exec(new URLDecode(), "Free 100%"));
    }

    @Test
    public void filterSplitjoinComparesWithoutSpaces() throws Exception {
        assertEquals("TRUE", exec(new FilterSplitjoin(), "jet blue", "JetBlue"));
        assertEquals("FALSE", exec(new FilterSplitjoin(), "jet blue", "jet black"));
        assertEquals("TRUE", exec(new FilterSplitjoin(), null, "jet"));
    }

    @Test
    public void containsAccentedCharacterKeepsNonAsciiQueries() throws Exception {
        assertEquals("café", exec(new ContainsAccentedCharacter(), "café"));
        assertNull(exec(new ContainsAccentedCharacter(), "cafe"));
    }

    @Test
    public void canonUdfsGiveExactPhraseAndVariantCanons() throws Exception {
        assertEquals("cafe hotels", exec(new GetExactCanon(), "data", "Café  Hotels!"));
        assertEquals("cafe hotel", exec(new GetPhraseCanon(), "data", "Café  Hotels!"));
        assertEquals("cafe hotel", exec(new GetVariantCanon(), "data", "Hotels Café"));
        assertEquals("hotel cafe", exec(new GetVariantCanonPhrase(), "data", "Hotels Café"));
        assertEquals("cheap hotel\tcheap hotels", exec(new CanonicalizeRawQuery(), "data", "Cheap Hotels"));
        assertNull(exec(new GetExactCanon(), "data", null));
    }

    @Test
    public void canonicalizeKeepsDistinctVariantCanons() throws Exception {
        assertEquals("hotel\tcheap hotel", exec(new Canonicalize(), "data", "hotels\thotel\tcheap hotels\tHotels!"));
        assertEquals("\u0001", exec(new Canonicalize(), "data", "hotels\thotel"));
        assertEquals(new HashSet<String>(Arrays.asList("hotel", "motel")),
                split(exec(new CanonicalizeStrings(), "data", "hotels\tmotel\thotel")));
        assertEquals("\u0001", exec(new CanonicalizeStrings(), "data", "hotels\thotel"));
    }

    @Test
    public void filterBiddedTermDropsNavigationalAndOneCharacterTerms() throws Exception {
        FilterBiddedTerm udf = new FilterBiddedTerm();
        String file = in("navigational.txt", "facebook");
        assertEquals("\u0001", exec(udf, file, "facebook"));
        assertEquals("\u0001", exec(udf, file, "a"));
        assertEquals("hotels", exec(udf, file, "hotels"));
    }

    @Test
    public void wordRemoverUdfAppendsTheTermWithoutStopWords() throws Exception {
        assertEquals("hotels in paris\u0001hotels paris",
                exec(new WordRemoverUDF(), in("stop.txt", "in"), "hotels in paris"));
    }

    @Test
    public void yellStemmerStemsEachWord() throws Exception {
        assertEquals("Cheap hotel in la vega", exec(new YellStemmer(), "Cheap hotels in las vegas"));
        assertEquals("", exec(new YellStemmer(), ""));
    }

    @Test
    public void pigRunsAUdfByItsClassName() throws Exception {
        PigServer pig = new PigServer(ExecType.LOCAL);
        pig.registerQuery("q = LOAD '" + in("queries.txt", "Cheap Hotels", "Café") + "' AS (query:chararray);");
        pig.registerQuery("c = FOREACH q GENERATE com.yahoo.curveball.common.GetPhraseCanon('data', query);");
        Iterator<Tuple> it = pig.openIterator("c");
        assertEquals("cheap hotel", it.next().get(0));
        assertEquals("cafe", it.next().get(0));
        pig.shutdown();
    }
}
