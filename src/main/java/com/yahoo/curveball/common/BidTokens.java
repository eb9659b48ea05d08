/*
 * Map-only Hadoop job that inverts bid terms into a token index. Each input line is one bid term,
 * normalized with NearVariantUtil.normalizeQuery. One record is written per space-separated token,
 * with the token as key and the normalized term as value. Because main sets zero reduce tasks, map
 * output goes straight to gzip-compressed text files and BidTokensReducer is never invoked.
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

public class BidTokens {
    
    public static class BidTokensMapper extends MapReduceBase 
            implements Mapper<Object, Text, Text, Text> {
        
        @Override
        public void configure(JobConf job) {
            job.get("input");
        }
        
         @Override
         public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException 

        {
             // initialize counter to 0 so that it will show up in the
             // statistics
             reporter.incrCounter("errors", "bad-mapper-input", 0);
             
             // The line is lowercased before splitting; a line containing any tab has more than
             // one column and is counted, not thrown.
             String[] tokens = value.toString().toLowerCase().split("\t", -1);
             //has to have a single column
             if(tokens.length != 1 )
             { 
            	 reporter.incrCounter("errors", "bad-mapper-input", 1);
            	 return;
             }
             
             String bidTerm = tokens[0];
             
             bidTerm = NearVariantUtil.normalizeQuery(bidTerm);

            // A token that occurs twice in a term is emitted once per occurrence. If the
            // normalized term holds consecutive spaces, the -1 limit keeps the empty tokens
            // between them, and those are emitted as keys too.
            String[] allTokens = bidTerm.split(" ", -1);
           
            for(int tokenCntr = 0; tokenCntr < allTokens.length; ++tokenCntr)
            {
            	output.collect(new Text(allTokens[tokenCntr]) , new Text(bidTerm));

             
             }

        }
    }

  public static class BidTokensReducer extends MapReduceBase  implements Reducer<Text, Text, Text, Text> {
      
      @Override
      public void reduce(Text query, Iterator<Text> values, OutputCollector<Text, Text> context, Reporter reporter) throws IOException {
  
      }
  }
    
    /**
     * Expects two arguments, the bid-term input path and the output directory. runJob throws an
     * IOException when the job fails, so a failure ends main with that exception.
     */
    public static void main(String[] args) throws IOException {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
      
        if (otherArgs.length != 2) {
          System.err.println("Usage: BidTokens <query-logs> <phrase dict> <out-dir>" +otherArgs.length);
          System.exit(2);
        }
    	
		JobConf job = new JobConf(conf, BidTokens.class);

        job.setJobName("BidTokens");
        job.set("input", otherArgs[0]);


        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setMapperClass(BidTokensMapper.class);
        job.setReducerClass(BidTokensReducer.class);
        job.setNumReduceTasks(0);


        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);

        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

        Path[] inputPaths = new Path[1];
        inputPaths[0] = new Path(otherArgs[0]);
        FileInputFormat.setInputPaths(job, inputPaths);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

                JobClient.runJob(job);
    }
}
