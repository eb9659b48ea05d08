/*
 * Test base that writes input files into a per-test temporary folder and runs a program's main on
 * them. It captures the messages logged by the Hadoop Job logger during the run and reads the
 * output part files back as one sorted list. CountingReporter lets a test call an old-API mapper
 * or reducer directly and then read its counters by name.
 */
package com.yahoo.curveball;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// Runs a program's main on files the test writes, and reads back its part files and counters.
public abstract class JobTestBase {

    public interface Main {
        void main(String[] args) throws Exception;
    }

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so names from in and
     * out never clash across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected String in(String name, String... lines) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The lines are joined with newlines plus a final newline and written as UTF-8; an
        // existing file of that name is overwritten.
        Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private int outs;

    protected String out() {
        // Each call returns a new name (out0, out1, ...) but does not create it, so the job under
        // test can create the folder itself.
        return new File(tmp.getRoot(), "out" + outs++).getPath();
    }

    // runs main and returns the counters the job printed
    protected String run(Main main, String... args) throws Exception {
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger logger = Logger.getLogger("org.apache.hadoop.mapreduce.Job");
        logger.addAppender(appender);
        try {
            main.main(args);
        } finally {
            // The appender is removed even when main throws, so appenders don't pile up across
            // tests.
            logger.removeAppender(appender);
        }
        return log.toString();
    }

    // the sorted lines of all part files under dir
    protected List<String> lines(String dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        String[] names = new File(dir).list();
        // Sorting the names fixes the read order; entries not named part-* are skipped.
        Arrays.sort(names);
        for (String name : names) {
            if (!name.startsWith("part-")) {
                continue;
            }
            InputStream stream = new FileInputStream(new File(dir, name));
            if (name.endsWith(".gz")) {
                stream = new GZIPInputStream(stream);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        }
        // Sorting all lines makes assertions independent of how records were split across part
        // files.
        Collections.sort(lines);
        return lines;
    }

    protected static List<String> list(String... lines) {
        return Arrays.asList(lines);
    }

    // a Reporter that keeps the counters, for calling a mapper or reducer directly
    public static class CountingReporter implements Reporter {
        public final Map<String, Long> counts = new HashMap<String, Long>();

        public void incrCounter(String group, String counter, long amount) {
            // Counts are keyed by counter name alone; the group is ignored, so the same name in
            // two groups adds up.
            counts.merge(counter, amount, Long::sum);
        }

        public long count(String counter) {
            return counts.getOrDefault(counter, 0L);
        }

        /**
         * Enum-keyed counters are discarded, and the other Reporter methods do nothing or return
         * null or 0.
         */
        public void incrCounter(Enum<?> key, long amount) {
        }

        public Counters.Counter getCounter(Enum<?> name) {
            return null;
        }

        public Counters.Counter getCounter(String group, String name) {
            return null;
        }

        public InputSplit getInputSplit() {
            return null;
        }

        public float getProgress() {
            return 0;
        }

        public void setStatus(String status) {
        }

        public void progress() {
        }
    }
}
