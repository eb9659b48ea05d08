/*
 * Joins bid rows with click rows in one MapReduce job, telling the two inputs apart only by column
 * count. The mapper tags each bid with 'a'. It tags each click with 'z' once the click's query and
 * URL are normalized and the URL has passed three blacklists. The reducer holds the latest bid in
 * a group and pairs it with every click after it, writing gzip-compressed tab-separated lines.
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

public class ExactQueryUrlClickJoin {

  /*
   * INPUT 1 (3 columns): query \t bid-phrase \t ...
   *
   * INPUT 2 (7 columns): query \t ... \t url \t ... \t clicks (url in column 3, clicks in column 7)
   *
   * Map output is keyed by (query \t 'a') for bid rows and (canonical query \t 'z') for click rows,
   * so the bid arrives before the clicks of the same query in the reducer.
   *
   * OUTPUT:
   *  query \t bid-phrase \t url \t clicks
   **/

  public static class ExactQueryUrlClickJoinMapper extends MapReduceBase implements
  Mapper<Object, Text, Text, Text> {
     
    /**
     * Filled once per map task in configure and only read by map afterwards.
     */
    HashSet<String> blackList;
    
    public void configure(JobConf job) {

      String file = job.get("blacklist");
      blackList = NearVariantUtil.readFileIntoHashSet(file);
    }

    public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
        throws IOException {

      // Adding zero makes the counter show up in the job counters even when no row is bad.
      reporter.incrCounter("errors", "bad-mapper-input", 0);
      // The whole row is lowercased before splitting, so bid queries, bid phrases, URLs and
      // blacklist lookups all see lowercase text; the -1 limit keeps trailing empty columns so the
      // column count stays exact.
      String[] tokens = value.toString().toLowerCase().split("\t", -1);
      
      if (tokens.length != 3 && tokens.length != 7) {
        reporter.incrCounter("errors", "bad-mapper-input", 1);
        return;
      }
      
      if (tokens.length == 3) {
        
        // bid-phrase
        String query = tokens[0];      
        String bid = tokens[1];      
        
        // The bid key keeps the raw lowercased query, not the normalized one, so a bid only meets
        // clicks whose normalized query is exactly that text.
        output.collect(new Text(query + "\t" + "a"), new Text(bid));
        return;
      }
      
      String canonQuery = NearVariantUtil.normalizeQuery(tokens[0]);
      String url = tokens[2];
      url = NearVariantUtil.normalizeUrl(url);
      
      reporter.incrCounter("errors", "black-list-empty", 0);
      // Only counted; with an empty blacklist the two constant lists still filter.
      if (blackList.isEmpty()) {
        reporter.incrCounter("errors", "black-list-empty", 1);
      }
      
      // These are exact string lookups on the normalized URL, so entries must be in that same form
      // to drop a row.
      if (blackList.contains(url) || 
          LexicalMatchConstants.BLACKLIST_URLS.contains(url) ||
          LexicalMatchConstants.SECONDARY_BLACKLIST_URLS.contains(url))
        return;        

      String clicks = tokens[6];
      output.collect(new Text(canonQuery + "\t" + "z"), new Text(url + "\t" + clicks));
    }

  }
  
  
  public static class ExactQueryUrlClickJoinReducer extends MapReduceBase implements
  Reducer<Text, Text, Text, Text> {

    public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
        Reporter reporter) throws IOException {

      String[] tokens = null;
      String bidValue = "";
      
      reporter.incrCounter("errors", "dup-bid-value", 0);
      reporter.incrCounter("errors", "no-exact-match", 0);
      
      int numQueries = 0;
      while (values.hasNext()) {
        Text v = values.next();
        tokens = v.toString().split("\t", -1);
        
        // One token means a bid, since click values always carry a tab; a second bid in the same
        // group is counted and replaces the first, so later clicks pair with the newest bid.
        if (tokens.length == 1) {          
          if (bidValue.length() > 0) {
            reporter.incrCounter("errors", "dup-bid-value", 1);
          }
          bidValue = tokens[0];
        }
        
        if (tokens.length == 2) {          
          if (bidValue.length() > 0) {
            String[] grouptoken = key.toString().split("\t", -1);          
            String query = grouptoken[0];
            numQueries++;
            // Key "query\tbid" plus value "url\tclicks" gives four output columns, e.g. group
            // "shoes" with bid "buy shoes" and click value "u\t5" becomes shoes, buy shoes, u, 5
            // separated by tabs.
            output.collect(new Text(query + "\t" + bidValue), v);
          } else {
            // A click seen before any bid ends the whole group, skipping its remaining values and
            // the summary counters below.
            reporter.incrCounter("errors", "no-exact-match", 1);
            return;
          }
        }

      }
      
      if (bidValue.length() > 0)
        reporter.incrCounter("errors", "# exact match bids", 1);
      // Reached only by groups that did not return early; a bid with numQueries 0 had no clicks
      // after it.
      if (numQueries == 0 && bidValue.length() > 0)
        reporter.incrCounter("errors", "no-queries-for-exact-match-bids", 1);
      if (numQueries > 0 && bidValue.length() > 0)
        reporter.incrCounter("errors", "exact-match-bids-with-queries-present", 1);
      
    }
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = new Configuration();
    String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
    if (otherArgs.length != 4) {
      System.err
          .println("Usage: ExactQueryUrlClickJoin  <blaclist> <inp1> <inp2> <out-dir>" + otherArgs.length);
      System.exit(2);
    }
    JobConf job = new JobConf(conf, ExactQueryUrlClickJoin.class);

    job.setJobName("ExactQueryUrlClickJoin");

    job.set("flag", otherArgs[0]);
    // Both keys get the blacklist path; the mapper reads only "blacklist".
    job.set("blacklist", otherArgs[0]);
    
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    job.setMapperClass(ExactQueryUrlClickJoinMapper.class);
    job.setReducerClass(ExactQueryUrlClickJoinReducer.class);

    job.setNumReduceTasks(400);

    job.setOutputValueGroupingComparator(CustomMR.FirstColumnKeyGroupComparator.class);
    job.setPartitionerClass(CustomMR.FirstColumnPartitioner.class);

    job.setInputFormat(TextInputFormat.class);
    job.setOutputFormat(TextOutputFormat.class);
    TextOutputFormat.setCompressOutput(job, true);
    TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

    Path[] inputPaths = new Path[2];
    inputPaths[0] = new Path(otherArgs[1]);
    inputPaths[1] = new Path(otherArgs[2]);

    FileInputFormat.setInputPaths(job, inputPaths);
    FileOutputFormat.setOutputPath(job, new Path(otherArgs[3]));

    JobClient.runJob(job);

  }

}
