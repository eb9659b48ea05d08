/*
 * Hadoop job that collects, for each separator-free term, the separated spellings that reduce to
 * it. The mapper reads tab-separated pairs and emits the first column as key and the second as
 * value when stripping non-alphanumeric runs from the second yields the first, ignoring case. The
 * reducer removes repeated spellings per key and writes them as one tab-joined line. main wires
 * both with a grouping comparator and partitioner from CustomMR and runs the job synchronously.
 */
package com.yahoo.curveball.common;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class TmpVariantGen {

    public static class TmpVariantGenMapper extends MapReduceBase
            implements Mapper<Object, Text, Text, Text> {

        public void map(Object key, Text value, OutputCollector<Text, Text> output,
                Reporter reporter) throws IOException {
            // Each line needs at least one tab, or tokens[1] throws; columns past the second are
            // ignored.
            String[] tokens = value.toString().split("\t", -1);
            String col1 = tokens[0];
            String col2 = tokens[1];

            String[] col1Tokens = col1.split("[^a-zA-Z0-9]+", -1);
            String[] col2Tokens = col2.split("[^a-zA-Z0-9]+", -1);
            // Example: col1 "abcdxyz" and col2 "ABCD-xyz" give 1 and 2 tokens; stripping yields
            // "ABCDxyz", equal ignoring case, so the pair is emitted. A col1 containing any
            // separator is never a key.
            if (col1Tokens.length == 1 && col2Tokens.length > 1) {
                String tmpCol2 = col2.replaceAll("[^a-zA-Z0-9]+", "");
                if (col1.equalsIgnoreCase(tmpCol2)) {
                    output.collect(new Text(col1), new Text(col2));
                }
            }
        }
    }

    public static class TmpVariantGenReducer extends MapReduceBase
            implements Reducer<Text, Text, Text, Text> {

        public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
                Reporter reporter) throws IOException {

            // The set collapses repeated spellings; the joined order follows HashSet iteration,
            // not input order.
            Set<String> uniqVariants = new HashSet<String>();
            while (values.hasNext()) {
                uniqVariants.add(values.next().toString());
            }
            
            String retStr = "";
            if (!uniqVariants.isEmpty()) {
                retStr = StringUtils.join(uniqVariants, "\t");
                output.collect(key, new Text(retStr));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Exactly two paths must remain after generic Hadoop options are consumed: input, then
        // output.
        if (otherArgs.length != 2) {
            System.err.println(
                    "Usage: VariantIndexer  <inp> <out> " + otherArgs.length);
            System.exit(2);
        }

        JobConf job = new JobConf(conf, TmpVariantGen.class);
        job.setJobName("UnigramVariantsGenerator");
        job.setMapperClass(TmpVariantGenMapper.class);
        job.setReducerClass(TmpVariantGenReducer.class);

        int numReducers = 100;
        job.setNumReduceTasks(numReducers);

        job.setOutputValueGroupingComparator(CustomMR.FirstColumnKeyGroupComparator.class);
        job.setPartitionerClass(CustomMR.FirstColumnPartitioner.class);

        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);
        job.setMapOutputKeyClass(Text.class);
        FileInputFormat.setInputPaths(job, new Path(otherArgs[0]));
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

        // runJob blocks until the job ends and throws if it fails; the trace is printed before
        // rethrowing.
        try {
            JobClient.runJob(job);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
