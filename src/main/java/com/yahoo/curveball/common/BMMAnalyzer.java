package com.yahoo.curveball.common;

import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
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

public class BMMAnalyzer {
    public static class BMMAnalyzerMapper extends MapReduceBase 
            implements Mapper<Object, Text, Text, Text> {

         @Override
         public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException 

        {
             String[] tokens = value.toString().split("\u0001", -1);

             String bidTerm = tokens[2].trim().toLowerCase();
         
             if(bidTerm.indexOf('+') != -1){
            	 
        		String[] bidTokens = bidTerm.split(" ", -1);
         		
                 String phraseCanonQuery = tokens[1].trim();
                 String[] queryTokens = phraseCanonQuery.split(" ", -1);
                 
                 HashSet<String> queryTokenSet = new HashSet<String>();
                 for(String s1: queryTokens)
                	 queryTokenSet.add(s1);
                 
                 for(String s: bidTokens){
                	 
                	 if((s.indexOf('+') != -1) && !queryTokenSet.contains(s.replaceAll("\\+", "").toLowerCase())){
                		 System.out.println(s + " is not present in queryTokenSet " + StringUtils.join(queryTokens, ','));
                		 output.collect(new Text(tokens[0]), new Text(tokens[1] + "\t" +tokens[2]));
                	 }
                 }
         	
             }
        	 }
        
    }

  
    
    public static void main(String[] args) throws IOException {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
      
        if (otherArgs.length != 2) {
          System.err.println("Usage: BMMAnalyzer  <inp> <out> " +otherArgs.length);
          System.exit(2);
        }
    	
		JobConf job = new JobConf(conf, BMMAnalyzer.class);

        job.setJobName("BMMAnalyzer");
        
        job.setMapperClass(BMMAnalyzerMapper.class);
        job.setReducerClass(IdentityReducer.class);
        
        job.setNumReduceTasks(11);
        job.setOutputValueGroupingComparator(CustomMR.FirstColumnKeyGroupComparator.class);
        job.setPartitionerClass(CustomMR.FirstColumnPartitioner.class);

        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);
        job.setMapOutputKeyClass(Text.class);

        FileInputFormat.setInputPaths(job, new Path(otherArgs[0]));
        FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

                try {
					JobClient.runJob(job);
				} catch (Exception e) {
					e.printStackTrace();
				}
    }
}
