/*
 * A Hadoop job that keeps query and correction pairs that pass a near-variant test, then groups
 * the corrections by query. Each mapper loads a stop-word set in configure from the path stored
 * under "stopwords" in the job configuration, before any map call. The reducer joins a query's
 * distinct-from-query corrections with tabs, so each query yields one output line. Ten reducers
 * write gzip output.
 */
package com.yahoo.curveball.nearvariant;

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

/**
 *  Check NearVariant ! 
 * 
 *  Field 0 - query 
 *  Field 1 - corrected query 
 **/
public class CheckNearVariant {


  public static class CheckNearVariantMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text> {

    /**
     * Filled once per map task in configure and shared by all of that task's map calls.
     */
    HashSet<String> stopwords;
    public void configure(JobConf job) {
      String file = job.get("stopwords");
      System.out.println("Stop word file: "+ file);
      stopwords= NearVariantUtil.readFileIntoHashSet(file);
    }


    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      System.out.println("Value is " + value.toString());
      String[] tokens = value.toString().toLowerCase().split("\t", -1);
      // Lines with fewer than two fields are counted and skipped, and fields after the second are
      // ignored.
      if(tokens.length < 2){
        reporter.incrCounter("errors", "bad-mapper-input", 1);
        return;
      }

      String query = tokens[0];
      String correctedQuery = tokens[1];

      System.out.println("Comparing " + query + " corrected query " + correctedQuery);
      boolean flag = true;

      // with stop words the near variant check decides, otherwise the pair is kept
      if(null != stopwords){
        flag = NearVariantUtil.isNearVariant(stopwords,query, correctedQuery);
      }else{
        if(NearVariantUtil.isNearVariant(stopwords,query, correctedQuery, false, false) > 0){
          flag = true; 
        }
      }
      if(flag){
        System.out.println("writing " + query + " " + correctedQuery);
        output.collect(new Text(query), new Text(correctedQuery));
      }
    }
  }


  public static class CheckNearVariantReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      // This counts keys, one per reduce call, not the number of corrections.
      reporter.incrCounter("errors", "num-variants", 1);
      StringBuilder sb = new StringBuilder();
      while(values.hasNext()){
        Text v = values.next();
        String[] tokens = v.toString().split("\t", -1);
        // With key "foo" and values "foo" and "fo", only "fo" is kept.
        if(key.toString().equals(tokens[0])){
          continue;
        }else{
          sb.append(tokens[0]).append("\t");
        }
      }
      // If every value equals the key, the key is still written, with an empty value.
      output.collect(key, new Text(sb.toString().trim()));


    }
  }

  public static void main(String[] args) throws IOException {

    Configuration conf = new Configuration();

    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // The arguments are, in order, the stop-word path, the input and the output; the first reaches
    // the mappers through the "stopwords" setting.
    if (otherArgs.length != 3 ) {
      System.err.println("Usage: CheckNearVariant  <stopwords>  <input> <output> " + otherArgs.length);
      System.exit(2);
    }

    JobConf job = new JobConf(conf, CheckNearVariant.class);
    job.setJobName("CheckNearVariant");

    job.set("stopwords", otherArgs[0]);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(CheckNearVariantMapper.class);
    job.setReducerClass(CheckNearVariantReducer.class);

    job.setNumReduceTasks(10);

    job.setInputFormat(TextInputFormat.class);
    job.setOutputFormat(TextOutputFormat.class);

    // compress the output
    TextOutputFormat.setCompressOutput(job, true);
    TextOutputFormat.setOutputCompressorClass(job,
        GzipCodec.class);

    System.out.println("Input " + otherArgs[1]);
    System.out.println("Output " + otherArgs[2]);

    FileInputFormat.setInputPaths(job ,new Path(otherArgs[1]));
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));
    JobClient.runJob(job);
  }
}
