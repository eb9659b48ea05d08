/*
 * A Hadoop job that keeps only the variants that are also advertiser bid terms, paired with the
 * queries they came from. The mapper reads lines without a tab as seven-field comma records and
 * emits the normalized seventh field with a three-field marker value. It reads tab lines as a
 * query followed by its variants and emits each variant with the query as the value. The reducer
 * writes variant and query pairs only for keys that received both a marker and at least one query.
 */
package com.yahoo.curveball.nearvariant;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.ArrayList;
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
 *  Joins the variants with the phrases input by advertisers.
 *
 *  Variant side: tab separated, field 0 is the original query,
 *  the remaining fields are its variants.
 *
 *  Advertiser side: seven comma separated fields,
 *  6 - BidTerm
 **/
public class BidTermJoin {

  public static class BidTermJoinMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text> {

    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      reporter.incrCounter("errors", "bad-mapper-input", 0);
      String[] tokens = value.toString().toLowerCase().split("\t", -1);

      if(tokens.length == 1){
        // The comma split is done on the raw text rather than the lowercased tokens, so the bid
        // term's case is whatever normalizeQuery returns.
        tokens = value.toString().split(",", -1);

        if(tokens.length != 7){
          reporter.incrCounter("errors", "bad-mapper-input", 1);
          return;
        }
        String bidTerm = NearVariantUtil.normalizeQuery(tokens[6]);

        // The marker splits into three tab fields in the reducer, which is how it is told apart
        // from a query value.
        output.collect(new Text(bidTerm), new Text("\t" + "0" + "\t" + "0"));
        return;
      }

      // The mapping is inverted so the reducer groups by variant: "q\tv1\tv2" emits (v1, q) and
      // (v2, q).
      for(int i=1; i < tokens.length ; i++){
       output.collect(new Text(tokens[i]), new Text(tokens[0]));
      }
    }
  }

  public static class BidTermJoinReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {

    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      boolean bidTerm = false;
      boolean variant = false;
      ArrayList<String> orig = new ArrayList<String>();
      while(values.hasNext()){
        Text v = values.next();

        String[] tokens = v.toString().split("\t", -1);
        // A query value cannot contain a tab, since it came from a tab split, so it always has one
        // field.
        if(tokens.length == 3){
          bidTerm = true;
        }else{
          variant = true;
          orig.add(tokens[0]);
        }
      }
      // The join matches only if normalizeQuery and the lowercased variant produce identical
      // strings; a query repeated for one variant is written once per occurrence.
      if(bidTerm && variant){
        for(String o : orig){
          output.collect(key, new Text(o));
        }
      }
    }
  }

  public static void main(String[] args) throws IOException {

    Configuration conf = new Configuration();

    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 3) {
      System.err.println("Usage: BidTermJoin   <BID TERMS> <VARIANT SCORER> <out-dir>" + otherArgs.length);
      System.exit(2);
    }

    JobConf job = new JobConf(conf, BidTermJoin.class);
    job.setJobName("BidTermJoin");

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(BidTermJoinMapper.class);
    job.setReducerClass(BidTermJoinReducer.class);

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
