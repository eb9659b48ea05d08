/*
 * Joins exact-match bid URL clicks with query-log clicks on the normalised URL. The mapper tags
 * each kept line as key "url\ta" (4 columns) or "url\tz" (7 columns). The partitioner and grouping
 * comparator use only the first key column, so one reduce call gets both kinds for a URL. The
 * full-key sort puts all "a" values before any "z" value, and the reducer depends on that order.
 * It sums clicks per query into two maps, then pairs each exact-match query with each other query.
 * A pair is emitted only when it passes the check named by the "flag" setting.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.HashMap;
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

/*
 *  Input 1:    query logs (7 columns)
 *              query, url in column 3, clicks in column 7
 *  Input 2:    exact match url clicks (4 columns)
 *              query   bid     url     clicks
 * 
 *              ===Mapper===
 *              ---4 column lines---
 *                  Output:<url, flag=a> <query, clicks, bid>
 *              ---7 column lines---
 *                  Output:<url, flag=z> <query, clicks>
 *              ===Partitioner===
 *               Partition and group by url
 *               
 *              ===Reducer===
 *              Collect clicks of the exact match queries and of the other queries of a url, 
 *              and emit the pairs that pass the check selected by the flag parameter.
*/

public class ExactMatchCoClicks
{
    public static class ExactMatchCoClicksMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text>
    {
    	/**
    	 * Filled once per mapper task from the file named by "blacklist" and checked together with
    	 * the two LexicalMatchConstants URL sets.
    	 */
    	HashSet<String> blackList;
    	
        @Override
        public void configure(JobConf job) {
            String file = job.get("blacklist");
            blackList = NearVariantUtil.readFileIntoHashSet(file);            
        }
        @Override
        public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException               
        {
            reporter.incrCounter("errors", "bad-mapper-input", 0);
            // The whole line is lowercased before splitting, so queries, bids and URLs are all
            // compared in lower case.
            String[] tokens = value.toString().toLowerCase().split("\t",-1);
            
            reporter.incrCounter("errors", "black-list-url", 0);
            
            // Only the two known widths are used, and every other line is counted and dropped.
            if(tokens.length != 4 && tokens.length != 7)
            {
                reporter.incrCounter("errors", "bad-mapper-input", 1);
                return;
            }
            // query bid url click_count
            
            String query, bid, url, clicks;                              
            // Exact-match records carry the bid as a third value field, and that field count is
            // what lets the reducer tell them from log records.
            if(tokens.length == 4) 
            {
	            query = NearVariantUtil.normalizeQuery(tokens[0]);
	            bid = tokens[1];                    
	            url = tokens[2]; 
	            url = NearVariantUtil.normalizeUrl(url);
	            clicks = tokens[3];
	            reporter.incrCounter("errors", "black-list-empty", 0);
	            
	            // Counts each record seen while the blacklist set is empty, so an empty blacklist
	            // shows up in the job counters.
	            if(blackList.isEmpty())
	            	reporter.incrCounter("errors", "black-list-empty", 1);
	            
	            // A URL in any of the three sets is dropped, and in this branch that drop is not
	            // counted.
	            if(!blackList.contains(url) && ! LexicalMatchConstants.BLACKLIST_URLS.contains(url) && !LexicalMatchConstants.SECONDARY_BLACKLIST_URLS.contains(url))
	            	output.collect(new Text(url + "\t" + "a"), new Text(query + "\t" + clicks + "\t" + bid));
	            else
	            	return;
            } 
            else 
            {
            	 // Log layout: the query is in column 0, the URL in column 2 and the clicks in
            	 // column 6.
            	 String canonQuery = NearVariantUtil.normalizeQuery(tokens[0]);
            	 url  = tokens[2].toLowerCase();
            	 url = NearVariantUtil.normalizeUrl(url);
            	 clicks = tokens[6];
            	 
            	 reporter.incrCounter("errors", "black-list-empty", 0);
            	 if(blackList.isEmpty())
            		 reporter.incrCounter("errors", "black-list-empty", 1);
            		 
                 if(!blackList.contains(url) && ! LexicalMatchConstants.BLACKLIST_URLS.contains(url) && !LexicalMatchConstants.SECONDARY_BLACKLIST_URLS.contains(url))
                	 output.collect(new Text(url + "\t" + "z"), new Text(canonQuery + "\t" + clicks));
                 else
                	 reporter.incrCounter("errors", "black-list-url", 1);
            }
        }
    }        
    	   

    //  Pairs the exact match queries of a url with the other queries clicked on it
    public static class ExactMatchCoClicksReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> 
    {        	    	
    	/**
    	 * Rebuilt at the start of each reduce call, so clicks never carry over from one URL to the
    	 * next.
    	 */
    	HashMap<String, Double> exactMatchQueriesClicksMap;
    	HashMap<String, Double> variantMatchQueriesClickMap;
    	/**
    	 * Selects the pairing rule: phrase_match, exact_match, ortho_match, no_constraint_match or
    	 * abbr_match. Any other value emits nothing.
    	 */
    	String flag;
    	HashSet<String> stopWords;
       	
    	@Override
        public void configure(JobConf job) {
            flag = job.get("flag");
    		String file1 = job.get("stopword");
            stopWords = NearVariantUtil.readFileIntoHashSet(file1);            
        }    	
    	
        @Override
    	// key  = url + flag
        //  values - <query, clicks, bid> for exact match queries (flag a, sorted first)
        //           <query, clicks>      for the other queries   (flag z)
    	public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException 
        {
    		exactMatchQueriesClicksMap = new HashMap<String, Double>();
    		variantMatchQueriesClickMap = new HashMap<String, Double>();
    		
            String[] tokens = null;
            reporter.incrCounter("errors", "dup-bid-value", 0);
            reporter.incrCounter("errors", "no-url-match-with-exact", 0);
            
            while (values.hasNext()) 
            {
                Text v = values.next();
                tokens = v.toString().split("\t",-1);
                
                // The bid field is not used here, and a clicks field that is not numeric throws
                // NumberFormatException out of reduce.
                if(tokens.length == 3)
                {
                	String query = tokens[0];
                	double clicks = Double.parseDouble(tokens[1]);
                	
                	NearVariantUtil.incrMap(exactMatchQueriesClicksMap, query, clicks);
                }
                
                if(tokens.length == 2)
                {
                	// Because "a" sorts before "z", an empty exact-match map at the first log
                	// value means the URL has no exact-match record, so the whole group ends with
                	// no output.
                	if(exactMatchQueriesClicksMap.isEmpty())
                	{
                		reporter.incrCounter("errors", "no-url-match-with-exact", 1);
                		return;
                	}
                	
                	String query = tokens[0];
                	double clicks = Double.parseDouble(tokens[1]);
                	
                	NearVariantUtil.incrMap(variantMatchQueriesClickMap, query, clicks);
                }
            } // end while value iterator
            
        	Iterator<String> exactIt = exactMatchQueriesClicksMap.keySet().iterator();
        	// The first key column is the URL, which is the same for every key in the group and is
        	// emitted as the output value.
        	String[] subTokens = key.toString().split("\t", -1);
        	while(exactIt.hasNext())
        	{
        		String exQuery = exactIt.next();
        		Iterator<String> variantIt = variantMatchQueriesClickMap.keySet().iterator();
        		while(variantIt.hasNext())  {
        			String query = variantIt.next();
        			double clicks = variantMatchQueriesClickMap.get(query);
                	
                	// A query is never paired with itself.
                	if(exQuery.equals(query)) continue;
                	
                	// For example, exact query "tv" is skipped and counted once for each candidate
                	// query.
                	if((flag.equals("phrase_match")) && (exQuery.length() < 5)) 
                	{
                		reporter.incrCounter("errors", "small-query", 1);
                		continue;
                	}
                	                	                		                	
                	double exClicks = exactMatchQueriesClicksMap.get(exQuery);
                	
                	if((flag.equals("phrase_match")))
                	{                                        
                		// Plain substring test, so exact "red shoes" with "cheap red shoes" is
                		// emitted.
                		if(query.contains(exQuery))                                     
                			output.collect(new Text(exQuery + "\t" + exClicks + "\t" + query + "\t" + clicks),
	                                       new Text(subTokens[0]));
                	}
                	
                	if(flag.equals("exact_match")) 
		            {
                		// Compares lengths after stop-word removal, so 10 and 14 chars give a
                		// difference of 4 and the pair is kept.
                		String tmpexQuery = NearVariantUtil.removeStopWords(exQuery, stopWords); 
                		String tmpQuery = NearVariantUtil.removeStopWords(query, stopWords);
                		
                		int lengthDiff = Math.abs(tmpexQuery.length() - tmpQuery.length());
                		if(lengthDiff <= 5)
			            {
			                output.collect(new Text(exQuery + "\t" + exClicks + "\t" + query + "\t" + clicks),
			                                new Text(subTokens[0]));
			            }
			            else
			            {			            		
			            	reporter.incrCounter("errors", "length-is-more-than-7-character", 1);
			            }
		            }
                	
                	if(flag.equals("ortho_match"))
                	{
                		if(NearVariantUtil.isOrthoVariant(exQuery, query)) {
                			output.collect(new Text(exQuery + "\t" + exClicks + "\t" + query + "\t" + clicks),
                                    new Text(subTokens[0])); 
                		}	         
                		else 
                			reporter.incrCounter("errors", "not-ortho-variant", 1);
                	}
                	
                	// Every distinct pair for the URL is emitted.
                	if(flag.equals("no_constraint_match"))
                	{                	
	                	output.collect(new Text(exQuery + "\t" + exClicks + "\t" + query + "\t" + clicks),
	                                   new Text(subTokens[0]));
                	}

                	if(flag.equals("abbr_match")) {
                		String abbrForm = NearVariantUtil.findBestLongForm(query, exQuery);
                			                			
	                	// Tried in both directions, and the reverse lookup runs only when the
	                	// first returns null.
	                	if(abbrForm != null || NearVariantUtil.findBestLongForm(exQuery, query) != null) {
	                		output.collect(new Text(exQuery + "\t" + exClicks + "\t" + query + "\t" + clicks),
	                                new Text(subTokens[0]));
	                	}
                	}
                }
        	}
        	
        }// end for reduce function
    }

    
    // main method to run the mapreduce.
    public static void main(String[] args) throws IOException 
    {
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        
        // The six arguments are: flag, blacklist file, query logs, exact-match clicks, output dir
        // and stop-word file.
        if (otherArgs.length != 6) 
        {
            System.err.println("Usage: ExactMatchCoClicks <flag> <blacklist-url-file> <query-logs> <exac-match-url-clicks> <out-dir> <stopword>" + otherArgs.length);
            System.exit(2);
        }

        // create new job
        JobConf job = new JobConf(conf, ExactMatchCoClicks.class);
        job.setJobName("ExactMatchCoClicks");  
        // These settings are read back in the mapper and reducer configure methods.
        job.set("flag", otherArgs[0]);// set parameters 
        job.set("blacklist", otherArgs[1]);
        job.set("stopword", otherArgs[5]);
        
        // Set o/p key type
        job.setOutputKeyClass(Text.class);
        // Set o/p value type
        job.setOutputValueClass(Text.class);
        
        // Set mapper and reducer classes
        job.setMapperClass(ExactMatchCoClicksMapper.class);
        job.setReducerClass(ExactMatchCoClicksReducer.class);
        job.setNumReduceTasks(513);

        // Without this comparator, "url\ta" and "url\tz" would reach separate reduce calls, and
        // every "z" call would end at the no-exact-match check.
        job.setOutputValueGroupingComparator(CustomMR.FirstColumnKeyGroupComparator.class);
        job.setPartitionerClass(CustomMR.FirstColumnPartitioner.class);

        // Set i/p format
        job.setInputFormat(TextInputFormat.class);
        // Set o/p format
        job.setOutputFormat(TextOutputFormat.class);
        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);
        // Set i/p paths and o/p paths
        Path []inputPaths = new Path[2];
        // Both inputs go through the same mapper, which tells them apart by column count.
        inputPaths[0] = new Path(otherArgs[2]);
        inputPaths[1] = new Path(otherArgs[3]);
        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[4]));
        JobClient.runJob(job);       
    }                 
}
