/*
 * Pushes tab-separated key/value pairs to a key-value HTTP gateway through a proxy. The mapper
 * emits column 1 as key and column 2 as value. The reducer then issues one GET per value, with
 * both parts URL-encoded into a SET path. The reducer collects nothing, so the gzip output
 * directory ends up with no records.
 */
package com.yahoo.curveball.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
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

public class HTTPProxyTest {

  /*
   * Sends every key/value pair of the input as an HTTP SET request
   * through an HTTP proxy.
   **/

  public static class HTTPProxyTestMapper extends MapReduceBase implements
      Mapper<Object, Text, Text, Text> {
    
    public void configure(JobConf job) {      
      // The value is read and discarded; the mapper does not use it.
      job.get("input");
    }

    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
    throws IOException {

      // Adding zero only registers the counter; no row is ever counted as bad here.
      reporter.incrCounter("errors", "bad-mapper-input", 0);      
      // Lowercasing happens before the split, so stored keys and values are lowercase; a line
      // without a tab makes tokens[1] throw.
      String[] tokens = value.toString().toLowerCase().split("\t", -1);
      output.collect(new Text(tokens[0]), new Text(tokens[1]));
    }
    
  }

  public static class HTTPProxyTestReducer extends MapReduceBase implements
      Reducer<Text, Text, Text, Text> {

    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
        Reporter reporter) throws IOException {
      
      String k = key.toString();
      
      while (values.hasNext()) {
        String v = values.next().toString();
        // URLEncoder uses form encoding, so a key "new york" appears as new+york in the path.
        URL url = new URL("http://kv-gateway.example:7379/SET/" + URLEncoder.encode(k, "UTF-8") + "/" + URLEncoder.encode(v, "UTF-8"));
        
        // These are JVM-wide system properties, so they also route any other plain HTTP URL
        // connection made in the same task JVM; setting them before openStream makes this request
        // use the proxy.
        System.setProperty("http.proxyHost", "proxy.example");
        System.setProperty("http.proxyPort", "4080");
        // Opening the stream sends the request; the response body is never read, and a failed
        // request throws IOException out of reduce.
        InputStream in = url.openStream();
        
        in.close();
      }
    }
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 2) {
      System.err.println("Usage: HTTPProxyTest   <bid-tokens> <out-dir>" + otherArgs.length);
      System.exit(2);
    }
    JobConf job = new JobConf(conf, HTTPProxyTest.class);

    job.setJobName("HTTPProxyTest");

    job.set("input", otherArgs[0]);
    
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(HTTPProxyTestMapper.class);
    job.setReducerClass(HTTPProxyTestReducer.class);

    job.setNumReduceTasks(5);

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
