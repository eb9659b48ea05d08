/*
 * A Hadoop job that counts distinct normalised queries in tab-separated query logs, reporting the
 * count only through a job counter. The mapper keeps 7-column lines and normalises column 0 with
 * NearVariantUtil.normalizeQuery. It emits the query as a key with a dummy value, and the
 * framework groups equal keys. The reducer writes no records and adds one to "total-queries" per
 * distinct key, summed over all reduce tasks. main wires the classes together with gzip text
 * output.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.GzipCodec;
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

public class CountUniqQueries 
{
    public static class CountUniqQueriesMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text>
    {
        @Override
        public void configure(JobConf job) {
            job.get("input");
        }
        
        @Override
        public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException               
        {
            // Adding 0 makes the counter appear in the job counters even when no line is
            // malformed.
            reporter.incrCounter("errors", "bad-mapper-input", 0);
            
            // trim() also strips trailing tabs, so a line whose last columns are empty yields
            // fewer than 7 tokens and is rejected below.
            String[] tokens = value.toString().trim().toLowerCase().split("\t",-1);            
            
            if(tokens.length!=7)
            {
                // The actual column count goes into the counter name, so each bad width, such as
                // "bad-mapper-input 5", is counted separately.
                reporter.incrCounter("errors", "bad-mapper-input "+tokens.length, 1);
                return;
            }
            
            String query = tokens[0].trim();
            if(query.length() == 0)
            {
            	reporter.incrCounter("errors", "empty-raw-query", 1);
            	return;
            }
            
            // Normalisation can turn a non-empty raw query into an empty string, which is why it
            // is checked again here under a separate counter.
            query = NearVariantUtil.normalizeQuery(query);
            if(query.length() == 0)
            {
            	reporter.incrCounter("errors", "empty-canon-query", 1);
            	return;
            }
            
            // Only the key matters, because the reducer never reads the values.
            output.collect(new Text(query), new Text("0"));
        }
    }
    
    public static class CountUniqQueriesReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> 
    {
        @Override
        public void configure(JobConf job) {
            job.get("input");            
        }
        
        @Override
        public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException 
        {            
            // Called once per distinct key, so the counter's total over all 100 reducers equals
            // the number of unique normalised queries.
            reporter.incrCounter("errors", "total-queries", 1);
        }
    }
    
    public static void main(String[] args) throws IOException 
    {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        
        // Exactly two paths must remain once the generic Hadoop options are removed.
        if (otherArgs.length != 2) 
        {
            System.err.println("Usage: CountUniqQueries  <query-logs-dir> <out-dir>" + otherArgs.length);
            System.exit(2);
        }

        JobConf job = new JobConf(conf, CountUniqQueries.class);
        job.setJobName("CountUniqQueries");
        job.set("input", otherArgs[0]);
        // Set o/p key type
        job.setOutputKeyClass(Text.class);
        // Set o/p value type
        job.setOutputValueClass(Text.class);
        
        // Set mapper and reducer classes
        job.setMapperClass(CountUniqQueriesMapper.class);
        job.setReducerClass(CountUniqQueriesReducer.class);
        job.setNumReduceTasks(100);

        // Set i/p format
        job.setInputFormat(TextInputFormat.class);
        // Set o/p format
        job.setOutputFormat(TextOutputFormat.class);
        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
        // Set i/p paths and o/p paths
        Path[] inputPaths = new Path[1];
        inputPaths[0] = new Path(otherArgs[0]);
        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));
        JobClient.runJob(job);
    }
}
