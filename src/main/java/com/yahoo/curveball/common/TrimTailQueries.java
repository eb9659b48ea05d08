/*
 * Hadoop reduce-side join that turns each logged click count into a share of its query's volume.
 * The mapper keys volume lines (three columns) as query plus tag "a" and log lines (seven columns)
 * as normalized query plus tag "z", dropping log lines with blank queries or blacklisted URLs.
 * Partitioning and grouping look only at the query column, while the default sort on the full key
 * puts "a" first, so each reduce call sees the volume before the log lines.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class TrimTailQueries {

    public static class TrimTailQueriesMapper extends MapReduceBase
            implements Mapper<Object, Text, Text, Text> {

        /**
         * Filled in configure before any map call; map reads it on every seven-column line.
         */
        HashSet<String> blackList;

        // load the URL blacklist named in the job configuration
        public void configure(JobConf job) {
            String file = job.get("blacklist");
            blackList = NearVariantUtil.readFileIntoHashSet(file);
            System.out.println("BLACKLIST = " + blackList);
        }

        public void map(Object key, Text value, OutputCollector<Text, Text> output,
                Reporter reporter) throws IOException {
            reporter.incrCounter("errors", "bad-mapper-input", 0);
            // The lowercased, trimmed copy is used only for parsing; the seven-column branch emits
            // the raw line unchanged as its value.
            String[] tokens = value.toString().trim().toLowerCase().split("\t", -1);
            if (tokens.length != 3
                    && tokens.length != 7) {
                reporter.incrCounter("errors", "bad-mapper-input " + tokens.length, 1);
                reporter.incrCounter("errors", "bad-mapper-input", 1);
                return;

            }

            if (tokens.length == 7) {
                String query = tokens[0].trim();
                // Checked both before and after normalization, since a non-empty raw query can
                // normalize to nothing; each case has its own counter.
                if (query.length() == 0) {
                    reporter.incrCounter("errors", "empty-raw-query", 1);
                    return;
                }
                query = NearVariantUtil.normalizeQuery(query);
                if (query.length() == 0) {
                    reporter.incrCounter("errors", "empty-canon-query", 1);
                    return;
                }
                String url = tokens[2];
                url = NearVariantUtil.normalizeUrl(url);
                // The line is dropped if its normalized URL is in the file-loaded set or in either
                // LexicalMatchConstants set.
                if (blackList.contains(url)
                        || LexicalMatchConstants.BLACKLIST_URLS.contains(url)
                        || LexicalMatchConstants.SECONDARY_BLACKLIST_URLS.contains(url)) {
                    reporter.incrCounter("errors", "black-list-url", 1);
                    return;
                }
                output.collect(new Text(query + "\t" + "z"), value);
            } else {
                // The volume query is used as is, without normalizeQuery, so it joins only log
                // queries whose normalized form matches it exactly.
                output.collect(new Text(tokens[0] + "\t" + "a"), new Text(tokens[1]));
            }

        }
    }

    public static class TrimTailQueriesReducer extends MapReduceBase
            implements Reducer<Text, Text, Text, Text> {

        public void configure(JobConf job) {
            job.get("input");
        }

        public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
                Reporter reporter) throws IOException {

            String[] tokens = null;
            // Records whether the volume value has arrived; the "a" tag sorting before "z" puts it
            // first in the group.
            boolean seen = false;
            reporter.incrCounter("errors", "no-query-data-yet", 0);
            reporter.incrCounter("errors", "correct-order", 0);
            double totClicks = 0;
            reporter.incrCounter("errors", "duplicate queries", 0);
            while (values.hasNext()) {
                Text v = values.next();
                tokens = v.toString().split("\t", -1);
                reporter.incrCounter("errors", "token-length = " + tokens.length, 1);
                if (tokens.length == 1) {
                    seen = true;
                    if (totClicks > 0) {
                        reporter.incrCounter("errors", "duplicate queries", 1);
                    }
                    // Assigned, not summed: a repeated volume value replaces the earlier one and
                    // is counted as a duplicate.
                    totClicks = Double.parseDouble(tokens[0]);
                } else {
                    // A log line with no volume before it ends the whole call, so the query's
                    // remaining lines are dropped too.
                    if (!seen) {
                        reporter.incrCounter("errors", "no-query-data-yet", 1);
                        return;
                    }
                    reporter.incrCounter("errors", "correct-order", 1);
                    // Only the first key column is kept, so the tag does not reach the output.
                    String[] subTokens = key.toString().split("\t", -1);
                    double clicks = Double.parseDouble(tokens[6]);
                    // Example: volume 200 and logged clicks 50 give 0.25. Columns 1 to 5 of the
                    // raw line pass through before the ratio.
                    clicks = clicks / totClicks;
                    output.collect(new Text(subTokens[0]), new Text(tokens[1] + "\t" + tokens[2] + "\t" + tokens[3] + "\t" + tokens[4] + "\t" + tokens[5] + "\t" + clicks));
                }
            }
        }
    }

    /**
     * Groups keys by their first tab-separated column only, so "q\ta" and "q\tz" reach one reduce
     * call; passing true to super makes it deserialize keys into Text before compare.
     */
    public static class KeyGroupComparator extends WritableComparator {

        public KeyGroupComparator() {
            super(Text.class, true);
        }

        @Override
        public int compare(WritableComparable w1, WritableComparable w2) {
            String firstColumn1 = ((Text) w1).toString().split("\t", -1)[0];
            String firstColumn2 = ((Text) w2).toString().split("\t", -1)[0];

            return firstColumn1.compareTo(firstColumn2);
        }
    }

    public static class TagPartitioner implements Partitioner<Text, Text> {

        public void configure(JobConf conf) {
        }

        public int getPartition(Text key, Text values, int numPart) {
            try {
                String key_val = key.toString().split("\t", -1)[0];
                // Masking the sign bit keeps the hash non-negative before the modulo; only the
                // trimmed query column counts, so both tags of a query share a partition. Any
                // error sends the key to partition 0.
                return (key_val.trim().hashCode() & Integer.MAX_VALUE) % numPart;
            } catch (Exception e) {
                System.err.println("Error in PearlPartitioner");
                e.printStackTrace();
                return 0;
            }
        }
    }
    public static void main(String[] args) throws IOException {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Four arguments: blacklist file, volume directory, log directory, output directory;
        // output is gzip-compressed text over 100 reducers.
        if (otherArgs.length != 4) {
            System.err.println(
                    "Usage: TrimTailQueries <blacklist> <HeadTorsoQueries> <query-logs-dir> <out-dir>" + otherArgs.length);
            System.exit(2);
        }

        JobConf job = new JobConf(conf, TrimTailQueries.class);
        job.setJobName("TrimTailQueries");
        job.set("blacklist", otherArgs[0]);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setMapperClass(TrimTailQueriesMapper.class);
        job.setReducerClass(TrimTailQueriesReducer.class);

        job.setOutputValueGroupingComparator(KeyGroupComparator.class);
        job.setPartitionerClass(TagPartitioner.class);

        int numReducers = 100;
        job.setNumReduceTasks(numReducers);

        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);
        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

        Path[] inputPaths = new Path[2];
        inputPaths[0] = new Path(otherArgs[1]);
        inputPaths[1] = new Path(otherArgs[2]);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[3]));
        JobClient.runJob(job);
    }
}
