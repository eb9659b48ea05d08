/*
 * Drives the ExactMatchCoClicks reducer directly with each flag value, checking which co-clicked
 * query pairs it emits and which counters it raises. Also checks that CustomMR's comparator and
 * partitioner look only at the first tab-separated column.
 */
package com.yahoo.curveball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.yahoo.curveball.JobTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Test;

public class RulesTest extends JobTestBase {

    // runs ExactMatchCoClicks' reducer on one URL's values, exact match queries first
    List<String> coClicks(String flag, CountingReporter reporter, String... values) throws Exception {
        JobConf job = new JobConf();
        job.set("flag", flag);
        // Supplies a stop-word file containing "in".
        job.set("stopword", in("stop.txt", "in"));
        ExactMatchCoClicks.ExactMatchCoClicksReducer reducer = new ExactMatchCoClicks.ExactMatchCoClicksReducer();
        reducer.configure(job);
        List<Text> texts = new ArrayList<Text>();
        for (String value : values) {
            texts.add(new Text(value));
        }
        List<String> out = new ArrayList<String>();
        // The collector records each output as key, tab, value; the reporter is the caller's, so
        // its counts accumulate across calls.
        reducer.reduce(new Text("hotels.com\ta"), texts.iterator(), (k, v) -> out.add(k + "\t" + v), reporter);
        out.sort(null);
        return out;
    }

    @Test
    public void exactMatchCoClicksFlagsChooseThePairs() throws Exception {
        // Only the first value has the third "bid" column, which marks the exact-match query the
        // other queries are paired with.
        String[] values = { "new york hotel\t10\tbid", "ny hotel\t4", "new york hotels\t3", "cheap new york hotel\t2" };
        String ny = "new york hotel\t10.0\tny hotel\t4.0\thotels.com";
        String plural = "new york hotel\t10.0\tnew york hotels\t3.0\thotels.com";
        String cheap = "new york hotel\t10.0\tcheap new york hotel\t2.0\thotels.com";
        CountingReporter reporter = new CountingReporter();

        assertEquals(list(cheap, plural), coClicks("phrase_match", reporter, values));
        assertEquals(list(plural), coClicks("exact_match", reporter, values));
        // The reporter is shared, so this is the total over the phrase_match and exact_match calls
        // so far.
        assertEquals(2, reporter.count("length-is-more-than-7-character"));
        assertEquals(list(plural), coClicks("ortho_match", reporter, values));
        assertEquals(2, reporter.count("not-ortho-variant"));
        assertEquals(list(cheap, plural, ny), coClicks("no_constraint_match", reporter, values));
        assertEquals(list(ny), coClicks("abbr_match", reporter, values));

        // The "spa"/"spas" pair emits nothing and raises small-query.
        assertEquals(list(), coClicks("phrase_match", reporter, "spa\t1\tbid", "spas\t1"));
        assertEquals(1, reporter.count("small-query"));
        // Here the value with the bid column comes second, so nothing is emitted and
        // no-url-match-with-exact is counted.
        assertEquals(list(), coClicks("no_constraint_match", reporter, "hotels\t1", "hotel\t1\tbid"));
        assertEquals(1, reporter.count("no-url-match-with-exact"));
    }

    @Test
    public void customMRGroupsAndPartitionsByTheFirstColumn() {
        CustomMR.FirstColumnKeyGroupComparator comparator = new CustomMR.FirstColumnKeyGroupComparator();
        // Keys with the same first column compare equal whatever follows, so one reduce call
        // receives them all.
        assertEquals(0, comparator.compare(new Text("hotel\ta"), new Text("hotel\tz")));
        assertNotEquals(0, comparator.compare(new Text("hotel\ta"), new Text("hotels\ta")));

        CustomMR.FirstColumnPartitioner partitioner = new CustomMR.FirstColumnPartitioner();
        for (String query : Arrays.asList("hotel", "cheap flights", "car rental")) {
            // Keys sharing a first column must land in the same partition, here out of 513.
            assertEquals(partitioner.getPartition(new Text(query + "\ta"), null, 513),
                    partitioner.getPartition(new Text(query + "\tz"), null, 513));
        }
    }
}
