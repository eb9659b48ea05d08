/*
 * Finds query pairs that are linked through an acronym dictionary, using a Hadoop job whose mapper
 * does the matching and whose reducer passes records through unchanged. The dictionary is a
 * tab-separated file of short form and long form. It is lowercased and loaded twice into static
 * fields: a short-to-many-long map and a long-to-short map. The mapper's configure fills both
 * before any map call. Each input line has two tab-separated columns, and generatePhrases expands
 * each column into its contiguous word spans. A pair is emitted only when a long form in the first
 * column has its short form in the second, and a short form in the second has a long form in the
 * first.
 */
package com.yahoo.curveball.common;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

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
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.IdentityReducer;
import org.apache.hadoop.util.GenericOptionsParser;

public class Acronym {

	/**
	 * These maps are shared by all mapper instances in the JVM and stay null until configure or
	 * the fallback in map loads them.
	 */
	public static HashMap<String, HashSet<String>> shortToLong = null;
	public static HashMap<String, String> longToShort = null;
	
	/**
	 * Default dictionary path, replaced by the job's acronymDict setting in configure.
	 */
	public static String acronymFile = "acronyms.txt";
	

	
	/**
	 * Maps each short form to a set of long forms, so one abbreviation can have several
	 * expansions. Only lines with exactly two tab-separated columns are kept. If the file can't be
	 * opened or read, the error is printed and the entries read so far, possibly none, are
	 * returned instead of an exception.
	 */
	public static HashMap<String, HashSet<String>> readFileIntoHashMap(String acronymFile){
		
		BufferedReader br = null;
		HashMap<String, HashSet<String>> output = new HashMap<String, HashSet<String>>();
		 
		try {
			System.out.println("Reading file: " + acronymFile);
			String sCurrentLine;
			br = new BufferedReader(new FileReader(acronymFile));
			
			while ((sCurrentLine = br.readLine()) != null) {
				
				String currentLine = sCurrentLine.toLowerCase();
				
				// The -1 limit keeps trailing empty fields, so a line like rn followed by a tab
				// gives two tokens with an empty long form instead of one token.
				String[] tokens = currentLine.split("\t", -1);
				
				if(tokens.length != 2)
					continue;
				
				//skip entries whose short and long forms are identical
				if(tokens[0].equalsIgnoreCase(tokens[1]))
					continue;
				
				if(!output.containsKey(tokens[0]))
				{
					HashSet<String> tmp = new HashSet<String>();
				    tmp.add(tokens[1]);					
					output.put(tokens[0], tmp);
				}
				else
				{
					HashSet<String> tmp = output.get(tokens[0]);
					tmp.add(tokens[1]);
					
					//Re-insert the updated hashset into the map
					output.remove(tokens[0]);
				  	output.put(tokens[0], tmp);

				} 
			}
		} catch (IOException e) {
			System.out.println("failed to process " + acronymFile);
			e.printStackTrace();
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return output;
    }
	
	/**
	 * Maps each long form to one short form; when a long form appears on several lines, the last
	 * one read wins. Lines whose two columns are equal are kept here. Read errors are handled as
	 * in readFileIntoHashMap and return a partial map.
	 */
	public static HashMap<String, String> readFileIntoLongToShortMap(String acronymFile){
		
		BufferedReader br = null;
		HashMap<String, String> output = new HashMap<String, String>();
		 
		try {
			System.out.println("Reading file: " + acronymFile);
			String sCurrentLine;
			br = new BufferedReader(new FileReader(acronymFile));
			
			while ((sCurrentLine = br.readLine()) != null) {
				
				String currentLine = sCurrentLine.toLowerCase();
				
				String[] tokens = currentLine.split("\t", -1);
				
				if(tokens.length != 2)
					continue;
				
					output.put(tokens[1], tokens[0]);
				
			}
		} catch (IOException e) {
			System.out.println("failed to process " + acronymFile);
			e.printStackTrace();
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return output;
  }

	/**
	 * Clears phraseTerms and fills it with every contiguous span of tokens joined by single
	 * spaces, except the span covering all tokens. For [a, b, c] the result is a, a b, b, b c, c.
	 * A one-token array yields an empty set, because its only span is the whole array.
	 */
	public static void generatePhrases(String[] tokens, HashSet<String>phraseTerms){
		
		int startIndex=0;
		phraseTerms.clear();
		int indexSize = tokens.length -1;
		
		for(; startIndex <= indexSize; ++startIndex){
			
			int endIndex = startIndex;
			for(; endIndex <= indexSize; ++endIndex)	{
				//skip the complete query as a phrase
				if(startIndex == 0 && endIndex == indexSize )
					continue;
			
				String phraseToPush = "";
				for(int i=startIndex; i<=endIndex; ++i){
						phraseToPush += tokens[i];
						phraseToPush += " ";
				}
					
					phraseTerms.add(phraseToPush.trim());		
				}
			}
		
	}
    public static class AcronymMapper extends MapReduceBase 
            implements Mapper<Object, Text, Text, Text> {

	public void configure(JobConf job)
	{
		// configure runs once per task before map, so the static maps are loaded before the first
		// record.
		acronymFile =  job.get("acronymDict");
		System.out.println("Loding acronym dict: " + acronymFile);
		
		shortToLong = readFileIntoHashMap(acronymFile);
	    longToShort = readFileIntoLongToShortMap(acronymFile);
		
	}
	
         /**
          * Worked case: with the dictionary line rn<tab>registered nurse, the pair registered
          * nurse jobs / rn jobs matches in both directions. It emits key registered nurse jobs
          * with value rn jobs<tab>rn<tab>registered nurse.
          */
         @Override
         public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException 

        {
             String[] tokens = value.toString().toLowerCase().split("\t", -1);
             String col0 = tokens[0];
             String col1 = tokens[1];
             System.out.println("Col0 " + col0 + " Col1 " + col1);
             String[] tokensCol0 = col0.toLowerCase().trim().split(" ", -1);
             HashSet<String> phraseTermsCol0 = new HashSet<String>();
             generatePhrases(tokensCol0, phraseTermsCol0);
             System.out.println("all grams from " + col0);
             for(String s:phraseTermsCol0)
            	 System.out.println("phraseTermsCol0 contains " + s);
             
             String[] tokensCol1 = col1.toLowerCase().split(" ", -1);
             HashSet<String> phraseTermsCol1 = new HashSet<String>();
             System.out.println("all grams from " + col1);
             generatePhrases(tokensCol1, phraseTermsCol1);
             
             for(String s:phraseTermsCol1)
            	 System.out.println("phraseTermsCol1 contains " + s);
             
             // Fallback when configure has not loaded the maps; it reads acronyms.txt relative to
             // the task's working directory.
             if(longToShort == null)
            	longToShort = readFileIntoLongToShortMap("acronyms.txt");
            if(shortToLong == null)
            	shortToLong = readFileIntoHashMap("acronyms.txt");
            
            System.out.println("RN " + shortToLong.get("rn"));
            System.out.println("Registered nurse " + longToShort.get("registered nurse"));
            System.out.println("royal navy " + longToShort.get("royal navy"));

             boolean flag1 = false;
             boolean flag2 = false;
             StringBuilder allShortForms = new StringBuilder();
             // First direction: a span of column 0 counts when it is a known long form and its
             // short form is among column 1's spans.
             for(String s: phraseTermsCol0)
             {
            	 System.out.println("Searching " + s.trim());
            	 String t1 = longToShort.get(s.trim());
            	 System.out.println("longToShort.get(" + s.trim() + ")" + t1);
            	 System.out.println(" phraseTermsCol1.contains( " + t1 + " " + phraseTermsCol1.contains(t1));
            	if(longToShort.containsKey(s.trim())  && phraseTermsCol1.contains(t1)){
            			 allShortForms.append(longToShort.get(s.trim()));
            			 allShortForms.append(",");
            			 flag1 = true;
            	}
             }
             
             	 

           StringBuilder allLongForms = new StringBuilder();
           // Second direction: a span of column 1 that is a known short form contributes each of
           // its long forms that also appears among column 0's spans.
           for(String s: phraseTermsCol1)
            {
           	 System.out.println("Searching " + s.trim());
          		HashSet<String> t2 = shortToLong.get(s.trim());
           	 System.out.println("shortToLong.get(s.trim()  " + t2);
           	 if(t2 != null) {
           		 for(String a:t2) {
           			 System.out.println(" phraseTermsCol0.contains(t2) " + phraseTermsCol0.contains(a.trim()));
           			 if(shortToLong.containsKey(s.trim()) && phraseTermsCol0.contains(a.trim())){
             			 allLongForms.append(a.trim());
             			 allLongForms.append(",");
             			 flag2 = true;
                	}
           		 }
           	 }
           
            }
          
           // Both directions must match. Each builder then holds at least one entry followed by a
           // comma, so removing the last character drops only that trailing comma.
           if(flag1 && flag2)
        	{
            	   	String outcol3 = allShortForms.toString();
            	   	outcol3= outcol3.substring( 0, outcol3.length()-1);
            	   	String outcol4 = allLongForms.toString();
            	   	outcol4 =outcol4.substring( 0, outcol4.length()-1);
           	   		output.collect(new Text(col0), new Text(col1 + "\t" + outcol3 + "\t" + outcol4)); 
        	}

        }
    }

  
    
    /**
     * Takes the dictionary path, the input path of query pairs and the output directory. Output is
     * gzip text; a failed job is printed rather than rethrown.
     */
    public static void main(String[] args) throws IOException {

        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
      
        if (otherArgs.length != 3) {
          System.err.println("Usage: <acronymDict> <QueryPairAgg2> <Output> " +otherArgs.length);
          System.exit(2);
        }
    	
		JobConf job = new JobConf(conf, Acronym.class);

        job.setJobName("Acronym");
        job.set("acronymDict", otherArgs[0]);
        System.out.println("Acronym dictionary " + otherArgs[0]);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setMapperClass(AcronymMapper.class);
        job.setReducerClass(IdentityReducer.class);

        job.setInputFormat(TextInputFormat.class);
        job.setOutputFormat(TextOutputFormat.class);

        TextOutputFormat.setCompressOutput(job, true);
        TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

        FileInputFormat.setInputPaths(job, new Path(otherArgs[1]));

        FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

                try {
					JobClient.runJob(job);
				} catch (Exception e) {
					e.printStackTrace();
				}
    }
}
