/*
 * Runs a Hadoop job that maps each input line to a copy with its stop words removed, and groups
 * the original lines by that reduced form. The mapper loads the stop-word set in configure from
 * the path in the "stopword" setting, drops tokens that match it exactly, and emits the reduced
 * form as key with the whole original line as value. The reducer gathers the distinct originals
 * that differ from the key and writes them tab-joined after the key. Because main sets "|" as the
 * output separator, each output line reads "reduced|original1\toriginal2".
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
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
 * Input: one term per line, words separated by spaces.
 * Output: term without stop words | original terms that map to it.
 */
public class StopWordRemover {

  public static class StopWordRemoverMapper extends MapReduceBase 
  implements Mapper<Object, Text, Text, Text> {
    /**
     * The empty set from the constructor is replaced by the file contents in configure.
     */
    Set<String> stopWords;
    public StopWordRemoverMapper(){
      stopWords = new HashSet<String>();
    }

    public void configure(JobConf job){
      String file = job.get("stopword");
      stopWords = NearVariantUtil.readFileIntoHashSet(file);
      System.out.println("size of stopWords: "+stopWords.size());
    }

    public void map(Object key, Text value, OutputCollector<Text, Text> output, 
        Reporter reporter) throws IOException {
      //split on space
      String[] tokens = value.toString().split(" ",-1);
      StringBuilder builder = new StringBuilder();
      // The limit of -1 lets runs of spaces produce empty tokens; each one is still followed by a
      // space, so "a  b" keeps its double space.
      for (String token:tokens){
        if (stopWords.contains(token))
          continue;
        builder.append(token).append(" ");
      }
      String termWithoutStopWord = builder.toString().trim();
      // A line made only of stop words becomes empty; it is counted and not emitted.
      if (termWithoutStopWord.length() > 0) {
        output.collect(new Text(termWithoutStopWord),new Text(value.toString())); 
      }
      else
        reporter.incrCounter("errors", "empty-after-stop-word-removal", 1);
    }
  }

  // Collects the distinct original terms that differ from the term without stop words.
  public static class StopWordRemoverReducer extends MapReduceBase 
  implements Reducer<Text, Text, Text, Text> {

    public StopWordRemoverReducer() {
    }

    public void reduce(Text key,
        Iterator<Text> values,
        OutputCollector<Text, Text> output, 
        Reporter reporter) throws IOException {
      // The HashSet removes duplicate originals, and the order of the joined output follows the
      // set's iteration order, not the input order.
      Set<String> uniqValue = new HashSet<String>();
      String keyString = key.toString();
      while (values.hasNext()) {
        String tmp = values.next().toString();
        // if term with stop words removed not equal the term before stop words removal. Then it's a valid new bidded term.
        if (!keyString.equals(tmp)) {
          uniqValue.add(tmp);
        }
      }
      String retStr = "";
      // The key is written only if at least one original line differs from it, that is, only if at
      // least one original had stop words removed.
      if (!uniqValue.isEmpty()) {
        retStr = StringUtils.join(uniqValue, "\t");
        output.collect(key, new Text(retStr));         
      }
      else {
        reporter.incrCounter("info", "no-new-bidded-term-after-stop-word-removal", 1);
      }
    }
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = new Configuration();
    String[] otherArgs = 
      new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 3) {
      System.err.println("Usage: StopWordRemover  <stopwordFile> <input-dir> <output-dir>" 
          + otherArgs.length);
      System.exit(2);
    }
    // This is set on conf before the JobConf is built from it, so TextOutputFormat writes "|"
    // between key and value instead of a tab.
    conf.set("mapred.textoutputformat.separator", "|");

    JobConf job = new JobConf(conf, StopWordRemover.class);
    job.setJobName("StopWordRemover");
    job.set("stopword", otherArgs[0]);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setMapperClass(StopWordRemoverMapper.class);
    job.setReducerClass(StopWordRemoverReducer.class);
    job.setNumReduceTasks(20);
    job.setOutputValueGroupingComparator(CustomMR.FirstColumnKeyGroupComparator.class);
    job.setPartitionerClass(CustomMR.FirstColumnPartitioner.class);

    job.setInputFormat(TextInputFormat.class);
    job.setOutputFormat(TextOutputFormat.class);
    TextOutputFormat.setCompressOutput(job, true);
    TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

    FileInputFormat.setInputPaths(job, new Path(otherArgs[1]));
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

    // A failed job has its stack trace printed, and the exception is then rethrown, so main still
    // ends with the failure.
    try {
      JobClient.runJob(job);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }
}
