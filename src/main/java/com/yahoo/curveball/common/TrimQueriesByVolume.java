/*
 * Hadoop job that joins bid records and bare query lists with click counts, keeping queries that
 * both carry a bid and exceed a click threshold. The mapper tells record kinds apart by column
 * count and keys each by normalized query; bid-like records carry bid then the tag "z", click
 * records a single number. The reducer sums clicks and takes a bid per query, writing both only
 * when both exist. main hands the match-type flag and threshold to mappers through the job
 * configuration.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.net.URLDecoder;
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

/*
 * Take Raw query log normalize the queries
 */
public class TrimQueriesByVolume {

    public static class TrimQueriesByVolumeMapper extends MapReduceBase
            implements Mapper<Object, Text, Text, Text> {

        /**
         * Both settings must be present: a missing "thresh" fails parseDouble in configure, and a
         * missing "flag" fails the equals checks on bid records.
         */
        String flag ;
        double clickThreshold;
        
        // read match-type flag and click threshold from the job configuration
        public void configure (JobConf job) {
        	flag  = job.get("flag");
        	System.out.println(flag);
        	clickThreshold = Double.parseDouble(job.get("thresh"));
        }
        public void map(Object key, Text value, OutputCollector<Text, Text> output,
                Reporter reporter) throws IOException {
            // Adding zero registers the counter so it shows in the job counters even when no
            // record hits it.
            reporter.incrCounter("errors", "bad-mapper-input", 0);
            String[] tokens = value.toString().trim().toLowerCase().split("\t", -1);
            reporter.incrCounter("errors", "phrase-bid-data-records", 0);
            reporter.incrCounter("errors", "exact-bid-data-records", 0);
            // Accepted widths: 8 for bid data, 1, 2 or 5 for query lists, 3 for query and clicks;
            // any other width is counted and dropped.
            if (tokens.length != 8  // bid_data
            		&& tokens.length != 2
                    && tokens.length != 1
                    && tokens.length != 5
                    && tokens.length != 3)  {  //raw query, clicks
                reporter.incrCounter("errors", "bad-mapper-input", 1);
                return;
            }

            if (tokens.length == 8) {  // if bid_data
            	
		String query = NearVariantUtil.normalizeQuery(tokens[2]);
		String matchType = tokens[3];
		String bidValue = tokens[6];
		// Only match type "1" passes under exact_match and only "2" under phrase_match; any other
		// flag emits nothing for bid records. Column 6 holds the bid.
		if(flag.equals("exact_match") && matchType.equals("1")){
			output.collect(new Text(query), new Text(bidValue+"\t" + "z"));
			reporter.incrCounter("errors", "exact-bid-data-records", 1);
		}
		if(flag.equals("phrase_match") && matchType.equals("2")){
			output.collect(new Text(query), new Text(bidValue+"\t" + "z"));
			reporter.incrCounter("errors", "phrase-bid-data-records", 1);
		}
                return;
            }
            if (tokens.length == 2 || tokens.length == 1 || tokens.length == 5) {
                String query = NearVariantUtil.normalizeQuery(tokens[0]);
                try {
                    // The line was lowercased before decoding, so lowercasing again covers escapes
                    // like %41 that decode to upper case; a malformed escape makes decode throw
                    // and the normalized, undecoded query is kept.
                    query = URLDecoder.decode(query, "UTF-8");
                    query = query.toLowerCase();
                } catch (IllegalArgumentException  e) {
                    query = NearVariantUtil.normalizeQuery(tokens[0]);
                }
                // A fixed bid gives these queries a two-field value, so the reducer treats them
                // like bid records.
                String bidValue = "0.01";
                output.collect(new Text(query), new Text(bidValue + "\t" + "z"));
		return;
            }
            if (tokens.length == 3) {   //raw query, clicks
	       	String query = NearVariantUtil.normalizeQueryHeavy(tokens[0]);
		double clicks = Double.parseDouble(tokens[1]);
		// Strictly greater: with thresh 5, a query with 5 clicks is dropped. The value has no tab,
		// which marks it as a click record in the reducer.
		if(clicks > clickThreshold){
			output.collect(new Text(query), new Text(clicks+""));
		}
		return;
	    }
           
        }
    }

    public static class TrimQueriesByVolumeReducer extends MapReduceBase
            implements Reducer<Text, Text, Text, Text> {

        public void configure(JobConf job) {
            job.get("input");
        }

        public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
                Reporter reporter) throws IOException {

            String[] tokens = null;
            
            reporter.incrCounter("errors", "no-query-data-yet", 0);
            reporter.incrCounter("errors", "correct-order", 0);
            
            double totClicks = 0;
            reporter.incrCounter("errors", "duplicate queries", 0);
            String bidValue = "";

            // One field means clicks and is summed; two means bid data, where the last one
            // iterated wins since value order is not fixed.
            while (values.hasNext()) {
                Text v = values.next();
                tokens = v.toString().split("\t", -1);
                reporter.incrCounter("errors", "token-length = " + tokens.length, 1);
                if (tokens.length == 1) {
                 	if (totClicks > 0) {
                        	reporter.incrCounter("errors", "duplicate queries", 1);
                    	}
			totClicks += Double.parseDouble(tokens[0]);
                } else {
                    reporter.incrCounter("errors", "correct-order", 1);
                    bidValue = tokens[0];
                }
            }

	    if (bidValue.length()==0){
            	reporter.incrCounter("errors", "no-bid-value", 1);
	    }
	  
            // Example: values "0.01\tz" and "12.0" for key q produce q, 0.01, 12.0. A query with
            // clicks but no bid, or a bid but no clicks, is not written.
            if (bidValue.length()>0 && totClicks>0) {
                output.collect(key, new Text(bidValue + "\t" + totClicks));
            }
        }
    }
    public static void main(String[] args) throws IOException {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Five arguments: flag, click threshold, two input directories read together, output
        // directory. Output is gzip-compressed text over 30 reducers, partitioned by the default
        // hash of the full query key.
        if (otherArgs.length != 5) {
            System.err.println(
                    "Usage: TrimTailQueries <flag> <min-clicks> <HeadTorsoQueries> <query-logs-dir> <out-dir>" + otherArgs.length);
            System.exit(2);
        }

        JobConf job = new JobConf(conf, TrimQueriesByVolume.class);
        job.setJobName("TrimTailQueries");
	job.set("flag", otherArgs[0]);
	job.set("thresh", otherArgs[1]);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setMapperClass(TrimQueriesByVolumeMapper.class);
        job.setReducerClass(TrimQueriesByVolumeReducer.class);

        int numReducers = 30;
        job.setNumReduceTasks(numReducers);

        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);
        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

        Path[] inputPaths = new Path[2];
        inputPaths[0] = new Path(otherArgs[2]);
        inputPaths[1] = new Path(otherArgs[3]);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[4]));
        JobClient.runJob(job);
    }
}
