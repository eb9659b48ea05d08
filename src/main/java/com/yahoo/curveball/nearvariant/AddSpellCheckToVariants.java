/*
 * A Hadoop job that joins spell-check rows with variant-scorer rows on the lowercased query. The
 * mapper takes a four-field tab line whose first two fields match as a spell-check row, and emits
 * query to correction when the correction is non-empty and differs. Any other line is a variant
 * row: it emits query to a value prefixed with "\t \t", which ensures the value always splits into
 * several fields. The reducer tells the two apart by field count and writes the query, then the
 * correction or a single space, then the variant fields. Queries with no variant data are not
 * written.
 */
package com.yahoo.curveball.nearvariant;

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

/**
 * Adds the spell corrected query to the variant scorer output.
 **/
public class AddSpellCheckToVariants {

  public static class AddSpellCheckToVariantsMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text> {

    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      reporter.incrCounter("errors", "bad-mapper-input", 0);
      String[] tokens = value.toString().toLowerCase().split("\t", -1);

      boolean isSpellCheck = false;
      // Any variant row that happens to have four fields with its first two equal is treated as a
      // spell-check row.
      if(tokens.length == 4 && tokens[0].equals(tokens[1])){
        isSpellCheck = true;
      }

      if(isSpellCheck){
        if(tokens[2].length() > 0 && !tokens[2].equals(tokens[0])){
          output.collect(new Text(tokens[0]), new Text(tokens[2]));
        }
      }else{

          StringBuilder sb = new StringBuilder();

          // For "q\tv1\tv2" this builds "v1\tv2\t", and trim removes the trailing tab.
          for(int i=1; i<tokens.length ; i++){
            sb.append(tokens[i]).append("\t");
          }

          // The prefix gives at least three tab fields, so the reducer never mistakes a variant
          // row for a one-field correction; a line holding only "q" gives the value "\t \t".
          output.collect(new Text(tokens[0]), new Text("\t" + " " + "\t" + sb.toString().trim()));
      }
    }
  }

  public static class AddSpellCheckToVariantsReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      String spellCorrected = "";
      String opValue = "";
      String thisKey = key.toString();
      while(values.hasNext()){
        Text v = values.next();
        String[] tokens = v.toString().split("\t", -1);

        // A one-field value is a correction; if several arrive, the last one iterated is kept.
        if(tokens.length == 1){
          spellCorrected = tokens[0];
        }else{
          // Trim strips the leading "\t \t" again, so "\t \tv1\tv2" becomes "v1\tv2", and a
          // prefix-only value becomes empty.
          opValue = v.toString().trim();
        }
      }

      // A query with only a correction, or with an empty variant row, produces no output.
      if(opValue.length() == 0){
        return;
      }

      if(spellCorrected.length() > 0 && !spellCorrected.equals(key.toString())){
        output.collect(key, new Text(spellCorrected +"\t" + opValue));
      }else{
        // A single space stands in for the missing correction so the output keeps the same column
        // count.
        output.collect(key, new Text(" " + "\t" + opValue));
      }
    }
  }
  public static void main(String[] args) throws IOException {

    Configuration conf = new Configuration();

        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    // The first two paths are both mapped, so either input order gives the same result.
    if (otherArgs.length != 3) {
      System.err.println("Usage: AddSpellCheckToVariants   <spell check> <VARIANT SCORER> <out-dir>" + otherArgs.length);
      System.exit(2);
    }

    JobConf job = new JobConf(conf, AddSpellCheckToVariants.class);
    job.setJobName("AddSpellCheckToVariants");

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(AddSpellCheckToVariantsMapper.class);
    job.setReducerClass(AddSpellCheckToVariantsReducer.class);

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
