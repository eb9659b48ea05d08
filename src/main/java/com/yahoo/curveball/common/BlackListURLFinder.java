/*
 * Hadoop job that lists URLs reached from too many distinct queries. The mapper reads seven-column
 * tab-separated log lines, normalizes the query in column 0 and the URL in column 2 with
 * NearVariantUtil, and emits URL to query. The reducer gathers distinct queries per URL. It writes
 * the URL alone once their count exceeds thresh times queryCount, both of which come from the
 * command line through the job configuration.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.HashSet;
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

public class BlackListURLFinder {

    public static class BlackListURLFinderMapper extends MapReduceBase 
            implements Mapper<Object, Text, Text, Text> {

         @Override
         public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException 

        {
             // initialize counter to 0 so that it will show up in the
             // statistics
             reporter.incrCounter("errors", "bad-mapper-input", 0);
             
             // The whole line is trimmed and lowercased before splitting, so the URL reaches
             // normalizeUrl already lowercased. The counter name for bad lines includes the column
             // count, e.g. bad-mapper-input 6.
             String[] tokens = value.toString().trim().toLowerCase().split("\t", -1);
             //has to have 7 columns separated by tab
             if(tokens.length != 7 )
             { 
            	 reporter.incrCounter("errors", "bad-mapper-input " + tokens.length, 1);
            	 return;
             }
             
             String query = tokens[0].trim();
           
             // There are two separate emptiness checks, one for a blank raw query and one for a
             // query that normalization reduces to nothing. Each has its own counter.
             if(query.length() == 0)
             {
            	 reporter.incrCounter("errors", "empty-raw-query", 1);
            	 return;
             }
             query = NearVariantUtil.normalizeQuery(query);
             
             if(query.length() == 0)
             {
            	 reporter.incrCounter("errors", "empty-canon-query", 1);
            	 return;
             }
             
             String url = tokens[2];
             url = NearVariantUtil.normalizeUrl(url);
         
            
             output.collect(new Text(url), new Text(query));   
 
        }
    }

  public static class BlackListURLFinderReducer extends MapReduceBase 
            implements Reducer<Text, Text, Text, Text> {
      
      /**
       * Both values are set in configure. parseDouble throws if either key is missing or not
       * numeric, which fails the task.
       */
      double totQueries;
      double thresh;
      
      public void configure(JobConf job) {
          String input = job.get("queryCount");
          totQueries = Double.parseDouble(input);

          input = job.get("thresh");
         thresh=  Double.parseDouble(input);
          
      }
      
      /**
       * Stops reading values as soon as the distinct count passes the limit. Example: queryCount
       * 1000 and thresh 0.01 give a limit of 10, so the URL is written at the 11th distinct query.
       * Repeats of the same query are counted once by the set. With a null value, TextOutputFormat
       * writes just the key.
       */
      @Override
      public void reduce(Text urlrec, Iterator<Text> values, OutputCollector<Text, Text> context, Reporter reporter) throws IOException {
          
          HashSet<String> queriesSet = new HashSet<String>();
          boolean flag = false;
          while(values.hasNext()){
              queriesSet.add(values.next().toString());
              
              if(queriesSet.size() > thresh*totQueries) {
            	  flag = true;
            	  break;
              }
          }
          
          if(flag)
              context.collect(urlrec, null);
          
      }
  }
    
    /**
     * Takes the total query count, the threshold fraction, the log input path and the output
     * directory, in that order. The job runs 100 reduce tasks and writes gzip-compressed text.
     */
    public static void main(String[] args) throws IOException {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
      
        if (otherArgs.length != 4) {
          System.err.println("Usage: BlackListURLFinder <queryCount> <thresh>  <query-logs-dir> <out-dir>" +otherArgs.length);
          System.exit(2);
        }
    	
		JobConf job = new JobConf(conf, BlackListURLFinder.class);

        job.setJobName("BlackListURLFinder");
        job.set("queryCount", otherArgs[0]);
        job.set("thresh", otherArgs[1]);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setMapperClass(BlackListURLFinderMapper.class);
        job.setReducerClass(BlackListURLFinderReducer.class);
        job.setNumReduceTasks(100);


        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);

        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

        Path[] inputPaths = new Path[1];
        inputPaths[0] = new Path(otherArgs[2]);
        FileInputFormat.setInputPaths(job, inputPaths);

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[3]));

                JobClient.runJob(job);
    }
}
