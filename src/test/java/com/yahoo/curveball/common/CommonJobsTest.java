package com.yahoo.curveball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yahoo.curveball.JobTestBase;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class CommonJobsTest extends JobTestBase {

    // a query log line: query, -, url, -, -, -, clicks
    static String log(String query, String url, int clicks) {
        return query + "\tq\t" + url + "\tc\td\te\t" + clicks;
    }

    @Test
    public void acronymReadsTheDictionaryGivenAsArgument() throws Exception {
        String dict = in("dict.txt", "rn\tregistered nurse");
        String out = out();
        run(Acronym::main, dict, in("pairs.txt", "registered nurse salary\trn salary", "cheap flights\tcheap flight"), out);
        assertEquals(list("registered nurse salary\trn salary\trn\tregistered nurse"), lines(out));
    }

    @Test
    public void bidTokensIndexesEachWordOfABidTerm() throws Exception {
        String out = out();
        String counters = run(BidTokens::main, in("bids.txt", "Cheap Hotels!", "two\tcolumns"), out);
        assertEquals(list("cheap\tcheap hotels", "hotels\tcheap hotels"), lines(out));
        assertTrue(counters.contains("bad-mapper-input=1"));
    }

    @Test
    public void blackListURLFinderKeepsURLsClickedForManyQueries() throws Exception {
        String out = out();
        String counters = run(BlackListURLFinder::main, "4", "0.5", in("log.txt",
                log("hotels", "http://www.popular.com/", 1), log("flights", "popular.com", 1),
                log("cars", "https://popular.com", 1), log("cars", "rare.com", 1), log("???", "rare.com", 1)), out);
        assertEquals(list("popular.com"), lines(out));
        assertTrue(counters.contains("empty-canon-query=1"));
    }

    @Test
    public void bmmAnalyzerFindsModifiedBidWordsMissingFromTheQuery() throws Exception {
        String out = out();
        run(BMMAnalyzer::main, in("bmm.txt", "1\u0001cheap hotel\u0001+cheap +hotels",
                "2\u0001cheap hotels\u0001+cheap hotels", "3\u0001cheap hotels\u0001cheap motels"), out);
        assertEquals(list("1\tcheap hotel\t+cheap +hotels"), lines(out));
    }

    @Test
    public void countUniqQueriesCountsNormalizedQueries() throws Exception {
        String out = out();
        String counters = run(CountUniqQueries::main, in("log.txt", log("Hotels", "a.com", 1),
                log("hotels!", "b.com", 1), log("cheap  flights", "a.com", 1), log("???", "a.com", 1), "a\tb"), out);
        assertTrue(counters.contains("total-queries=2"));
        assertTrue(counters.contains("empty-canon-query=1"));
        assertTrue(counters.contains("bad-mapper-input 2=1"));
    }

    @Test
    public void exactMatchCoClicksPairsQueriesClickedOnTheSameURL() throws Exception {
        String out = out();
        String counters = run(ExactMatchCoClicks::main, "ortho_match", in("blacklist.txt", "blocked.com"),
                in("log.txt", log("Hotels", "http://www.hotels.com/", 5), log("cheap hotels", "hotels.com", 3),
                        log("hotels", "http://www.google.com/", 9), log("hotels", "blocked.com", 9)),
                in("exact.txt", "hotel\thotel\twww.hotels.com\t20"), out, in("stop.txt", "the"));
        assertEquals(list("hotel\t20.0\thotels\t5.0\thotels.com"), lines(out));
        assertTrue(counters.contains("black-list-url=2"));
        assertTrue(counters.contains("not-ortho-variant=1"));
    }

    @Test
    public void exactQueryUrlClickJoinJoinsBidsWithTheirClicks() throws Exception {
        String out = out();
        String counters = run(ExactQueryUrlClickJoin::main, in("blacklist.txt", "blocked.com"),
                in("bids.txt", "hotel\thotel bid\tx"), in("log.txt", log("Hotel", "http://www.hotels.com/", 7),
                        log("hotel", "blocked.com", 2), log("flights", "kayak.com", 3)), out);
        assertEquals(list("hotel\thotel bid\thotels.com\t7"), lines(out));
        assertTrue(counters.contains("no-exact-match=1"));
    }

    @Test
    public void generateAbbreviationsKeepsShortFormsOfTheWholeQuery() throws Exception {
        String out = out();
        run(GenerateAbbreviations::main, in("pairs.txt", "registered nurse\tx\trn",
                "cheap american airlines flights\tx\taa", "american airlines\tx\taa", "red cross\tx\trx"), out);
        assertEquals(list("american airlines\taa", "registered nurse\trn"), lines(out));
        // a second run into the same output folder fails
        assertThrows(IOException.class, () -> run(GenerateAbbreviations::main, in("more.txt", "x y\tx\txy"), out));
    }

    @Test
    public void queryPairAggregatorSumsPairsSeenOnMoreThanFiveURLs() throws Exception {
        String[] input = new String[7];
        for (int i = 0; i < 6; i++) {
            input[i] = "hotel\t2\thotels\t3\turl" + i;
        }
        input[6] = "car\t1\tcars\t1\turl";
        String out = out();
        String counters = run(QueryPairAggregator::main, in("coclicks.txt", input), out);
        assertEquals(list("hotel\thotels\t6.0\t12.0\t18.0\t36.0"), lines(out));
        assertTrue(counters.contains("low-click-overlap=1"));
    }

    // more distinct bad lines, and blacklisted URLs, than a job may have counters
    static String[] logWithManyBadLines(String... lines) {
        String[] log = Arrays.copyOf(lines, lines.length + 240);
        for (int i = 0; i < 120; i++) {
            log[lines.length + 2 * i] = "bad line " + i;
            log[lines.length + 2 * i + 1] = log("cheap hotels", "blocked" + i + ".com", 1);
        }
        return log;
    }

    static String blacklist() {
        StringBuilder urls = new StringBuilder("blocked.com");
        for (int i = 0; i < 120; i++) {
            urls.append("\nblocked").append(i).append(".com");
        }
        return urls.toString();
    }

    @Test
    public void querySelectorKeepsTheLogLinesOfSelectedQueries() throws Exception {
        String out = out();
        String counters = run(QuerySelector::main, in("blacklist.txt", blacklist()),
                in("selected.txt", "cheap%20hotels\t10\tx\tx\tx", "free 100%\t10\tx\tx\tx"),
                in("log.txt", logWithManyBadLines(log("Cheap Hotels", "http://hotels.com/", 5),
                        log("cheap hotels", "blocked.com", 1), log("cheap hotels", "search.yahoo.com", 1),
                        log("flights", "kayak.com", 4), log("free 100%", "deals.com", 2))), out);
        assertEquals(list("cheap hotels\tq\thttp://hotels.com/\tc\td\te\t5", "free 100%\tq\tdeals.com\tc\td\te\t2"),
                lines(out));
        assertTrue(counters.contains("no-query-data-yet=1"));
        assertTrue(counters.contains("bad-mapper-input=120"));
    }

    @Test
    public void relevanceScorerScoresPairsAboveTheThreshold() throws Exception {
        String out = out();
        String counters = run(RelevanceScorer::main, "0.1", in("pairs.txt", "bid\tquery\t3\t0.5\t0.4\t0.2\t5\t4",
                "bid\tother\t1\t0.5\t0.4\t0.2\t5\t4", "bid\tlow\t3\t0.05\t0.4\t0.2\t5\t4"), out);
        assertEquals(list("query\tbid\t0.4\t0.5\t4.0\t5.0\t3.0\t0.4\t0.5\t0.2"), lines(out));
        assertTrue(counters.contains("single-url-overlap=1"));
    }

    @Test
    public void stopWordRemoverGroupsTermsByTheirFormWithoutStopWords() throws Exception {
        String out = out();
        String counters = run(StopWordRemover::main, in("stop.txt", "of", "the"),
                in("terms.txt", "bank of america", "bank america", "the"), out);
        assertEquals(list("bank america|bank of america"), lines(out));
        assertTrue(counters.contains("empty-after-stop-word-removal=1"));
    }

    @Test
    public void tmpVariantGenFindsSplitFormsOfAWord() throws Exception {
        String out = out();
        run(TmpVariantGen::main, in("pairs.txt", "ebay\te-bay", "ebay\tebay", "jet\tjet blue"), out);
        assertEquals(list("ebay\te-bay"), lines(out));
    }

    @Test
    public void trimQueriesByVolumeJoinsBidsWithClicksByLineKind() throws Exception {
        String bids = in("bids.txt", "x\tx\tCheap Hotels\t1\tx\tx\t0.5\tx", "x\tx\tFlights\t2\tx\tx\t0.7\tx",
                "cheap%20flights", "100%\tx", "a\tb\tc\td");
        String clicks = in("clicks.txt", "Cheap Hotels\t50\tx", "cheap%20flights\t5\tx", "100%\t20\tx",
                "flights\t30\tx", "CHEAP HOTELS\t15\tx");
        String out = out();
        String counters = run(TrimQueriesByVolume::main, "exact_match", "10", bids, clicks, out);
        assertEquals(list("100%\t0.01\t20.0", "cheap hotels\t0.5\t65.0"), lines(out));
        assertTrue(counters.contains("bad-mapper-input=1"));

        out = out();
        run(TrimQueriesByVolume::main, "phrase_match", "10", bids, clicks, out);
        assertEquals(list("100%\t0.01\t20.0", "flights\t0.7\t30.0"), lines(out));
    }

    @Test
    public void trimTailQueriesNormalizesClicksOfSelectedQueries() throws Exception {
        String out = out();
        String counters = run(TrimTailQueries::main, in("blacklist.txt", blacklist()),
                in("selected.txt", "cheap hotels\t100\tx"),
                in("log.txt", logWithManyBadLines(log("Cheap Hotels", "hotels.com", 25),
                        log("cheap hotels", "www.blocked.com/", 5), log("flights", "kayak.com", 4))), out);
        assertEquals(list("cheap hotels\tq\thotels.com\tc\td\te\t0.25"), lines(out));
        assertTrue(counters.contains("no-query-data-yet=1"));
        assertTrue(counters.contains("black-list-url=121"));
    }

    @Test
    public void zeroAdQueriesKeepsKeysWithoutAds() throws Exception {
        String out = out();
        String counters = run(ZeroAdQueries::main,
                in("log.txt", "cheap%20hotels\tcheap hotel\texact\t1\t0", "flights\tflight\tf\t1\t3", "x\t\ty\t1\t0",
                        "cheap%20hotels\tcheap hotel\texact\t1\t"),
                in("dict.txt", "cheap%20hotels\tcheap hotel\texact\t2\t0", "flights\tflight\tf\t1\t0"), out);
        assertEquals(list("cheap hotels\tcheap hotel\texact\t0\t0"), lines(out));
        assertTrue(counters.contains("empty phrase canon=1"));
        assertTrue(counters.contains("non-exact-match=1"));
        assertTrue(counters.contains("bad-mapper-input=1"));
    }
}
