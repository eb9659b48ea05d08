/*
 * A Hadoop job that lists query keys whose ad counts sum to zero. The mapper keeps lowercased
 * five-field tab lines whose last field parses as a number. It keys each line by its first three
 * fields, with the match type and ad count as the value. The reducer sums the counts per key, and
 * for a zero total it URL-decodes the key and checks that it still has three fields with the
 * second and third non-empty. It then writes the key, with collapsed whitespace and in lowercase,
 * with the value "0\t0". Rejected records are tallied in "errors" counters instead of failing the
 * task.
 */
package com.yahoo.curveball.common;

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

/**
 * Finds the queries for which no ads were counted.
 *
 *  Input: five tab separated fields; the first three form the key,
 *         the last two are <match type, number of ads>.
 **/
public class ZeroAdQueries {

  public static class ZeroAdQueriesMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text> {

    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      // Adding 0 makes the counter appear in the job report even when no record is bad.
      reporter.incrCounter("errors", "bad-mapper-input", 0);
      String[] tokens = value.toString().toLowerCase().split("\t", -1);

      if(tokens.length != 5){
        reporter.incrCounter("errors", "bad-mapper-input", 1);
        return;
      }
      try {
        // This is checked here so the reducer's parseDouble never meets text from this mapper.
        Double.parseDouble(tokens[4]);
      } catch (NumberFormatException e) {
        reporter.incrCounter("errors", "bad-mapper-input", 1);
        return;
      }

      // "a\tb\tc\t1\t3" becomes the key "a\tb\tc" with the value "1\t3".
      output.collect(new Text(tokens[0]+ "\t" + tokens[1] + "\t" + tokens[2]), new Text(tokens[3] + "\t" + tokens[4]));
    }
  }

  public static class ZeroAdQueriesReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {


    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {


      double totalAds = 0;
      reporter.incrCounter("errors", "non-exact-match", 0);
      while(values.hasNext()){
        String[] tokens = values.next().toString().split("\t", -1);
        String matchType = tokens[0];
        double numAds = Double.parseDouble(tokens[1]);
        // Counts with a match type other than "1" are tallied but still added to the total.
        if(!matchType.equals("1")){
          reporter.incrCounter("errors", "non-exact-match", 1);
        }
        totalAds += numAds;
      }

      // only keys without any ads are written out
      if(totalAds == 0) {
        String query = null;

        try {
          // URLDecoder turns "+" into a space and %09 into a tab, so an encoded tab makes four
          // fields and the key is dropped below.
          query = URLDecoder.decode(key.toString(), "UTF-8");
          String[] tokens = query.split("\t", -1);

          reporter.incrCounter("errors", "extra tab", 0);
          if(tokens.length != 3){
            reporter.incrCounter("errors", "extra tab", 1);
            return;
          }
          // Only the second and third fields must be non-empty; the first may be empty.
          if(tokens[1].length() == 0 || tokens[2].length() == 0){
            reporter.incrCounter("errors", "empty phrase canon", 1);
            return;
          }
          query = query.replace("\n", " ");
          query = query.replaceAll(" +", " ");
          // Lowercasing is repeated because decoded escapes such as %41 can bring back uppercase
          // letters.
          query = query.toLowerCase();
          output.collect(new Text(query),new Text(0 + "\t" +  0));

        } catch(IllegalArgumentException e){
          reporter.incrCounter("errors", "url-decoder-exception", 1);
          return;
        }
      }
    }
  }


  public static void main(String[] args) throws IOException {

    Configuration conf = new Configuration();

        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // Exactly three paths are required: two inputs, both fed to the same mapper, and the output
    // directory.
    if (otherArgs.length != 3) {
      System.err.println("Usage: ZeroAdQueries <query-logs> <phrase dict> <out-dir>" + otherArgs.length);
      System.exit(2);
    }

    JobConf job = new JobConf(conf, ZeroAdQueries.class);
    job.setJobName("ZeroAdQueries");

    job.set("input", otherArgs[0]);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(ZeroAdQueriesMapper.class);
    job.setReducerClass(ZeroAdQueriesReducer.class);

    // The job uses 20 reducers, so the gzip output comes as 20 part files.
    job.setNumReduceTasks(20);

    job.setInputFormat(TextInputFormat.class);
    job.setOutputFormat(TextOutputFormat.class);

    // compress the output
    TextOutputFormat.setCompressOutput(job, true);
    TextOutputFormat.setOutputCompressorClass(job,
        GzipCodec.class);

    Path[] inputPaths = new Path[2];
    inputPaths[0] = new Path(otherArgs[0]);
    inputPaths[1] = new Path(otherArgs[1]);
    FileInputFormat.setInputPaths(job ,inputPaths);
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
    JobClient.runJob(job);
  }
}
