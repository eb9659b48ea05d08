/*
 * Keeps rows whose column 3 may abbreviate the multi-word text in column 1, passing them through
 * an identity reducer. A row is kept when column 1 has several space-separated words and column 3
 * is one word of two to four characters. NearVariantUtil.findBestLongForm must also find a long
 * form for the pair. The pair is then emitted with column 1 as key and column 3 as value.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;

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
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.util.GenericOptionsParser;

public class GenerateAbbreviations {

  public static class GenerateAbbreviationsMapper extends MapReduceBase implements
      Mapper<Object, Text, Text, Text> {
    
    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
    throws IOException {

      // Each line needs at least three tab columns; with fewer, tokens[2] throws and the task
      // fails.
      String tokens [] = value.toString().split("\t", -1);
      String col1 = tokens[0];
      String col3 = tokens[2];
      
      String col1Tokens[] = col1.split(" ", -1);
      String col3Tokens[] = col3.split(" ", -1);
      
      // Splitting on single spaces counts empty tokens from doubled spaces as words; e.g. "world
      // health organization" with "who" passes (3 words, 3 letters).
      if (col1Tokens.length > 1 && col3Tokens.length == 1 
          && (col3Tokens[0].length() == 2 || col3Tokens[0].length() == 3 || col3Tokens[0].length() == 4)) {
        String bestLongForm = NearVariantUtil.findBestLongForm(col1, col3);
        // The long form itself is only tested for null, never written.
        if (bestLongForm != null) {
          output.collect(new Text(col1), new Text(col3));
        }
      }

    }
  }

  public static void main(String[] args) throws IOException {
    
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 2) {
      System.err.println("Usage: VariantIndexer  <inp> <out> " + otherArgs.length);
      System.exit(2);
    }

    JobConf job = new JobConf(conf, GenerateAbbreviations.class);    
    job.setJobName("GenerateAbbreviations");

    job.setMapperClass(GenerateAbbreviationsMapper.class);
    
    // reducer is an identity
    job.setReducerClass(IdentityReducer.class);

    job.setNumReduceTasks(5);

    job.setOutputValueGroupingComparator(CustomMR.FirstColumnKeyGroupComparator.class);
    job.setPartitionerClass(CustomMR.FirstColumnPartitioner.class);

    job.setInputFormat(TextInputFormat.class);
    job.setOutputFormat(TextOutputFormat.class);

    job.setMapOutputKeyClass(Text.class);

    FileInputFormat.setInputPaths(job, new Path(otherArgs[0]));
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

    // Printing then rethrowing puts the stack trace on stderr while still letting the failure
    // escape main.
    try {
      JobClient.runJob(job);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }

  }
}
