package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class CleanVariantDictionary {
    public static void main(String[] args) {
    	System.out.println("Cleaning variant dictioanry");
    	String stopWordFile = "/Users/jdoe/clean_variant_dictionary/stopwords_small.txt";
    	HashSet<String> stopwords = NearVariantUtil.readFileIntoHashSet(stopWordFile);
    	
    	String inputVariantDictionary = "/Users/jdoe/clean_variant_dictionary/us_variants_latest.tsv";
    	String outputCleanVariantDict = "/Users/jdoe/clean_variant_dictionary/us_variants_latest.tsv.clean";
    	String outputCleanVariantDictErr = "/Users/jdoe/clean_variant_dictionary/us_variants_latest.tsv.err";
    	
    	String line = null;
    	try 
    	{
	        FileReader fileReader = new FileReader(inputVariantDictionary);
	        BufferedReader bufferedReader = new BufferedReader(fileReader);
	        
	        FileWriter fileWriterCorrect = new FileWriter(outputCleanVariantDict);
	        BufferedWriter bufferedWriterCorrect = new BufferedWriter(fileWriterCorrect);
	        
	        FileWriter fileWriterErr = new FileWriter(outputCleanVariantDictErr);
	        BufferedWriter bufferedWriterErr = new BufferedWriter(fileWriterErr);
	        			        
	        while((line = bufferedReader.readLine()) != null) 
	        {
	        	String[] tokens = line.toLowerCase().split("\t", -1);
	        	HashSet<String> uniqVariant= new HashSet<String>();
	        	HashSet<String> uniqVariantErr= new HashSet<String>();
	        	String cleanOut = "";
	        	String cleanErr = "";
	        	
	        	for(int i=0;i<tokens.length;i++)
	        	{
	        		int totalMatch = 0;
	        		int totalMismatch = 0;
	        		String biddedTerm = tokens[i];
	        		for(int j=0;j<tokens.length;j++)
	        		{
	        			String query = tokens[j];
	        			
	        			if(!biddedTerm.equalsIgnoreCase(query))
	        			{
		        			boolean flag = true;
		        			if(null != stopwords)
		        				flag = NearVariantUtil.isNearVariant(stopwords,biddedTerm, query);
		        			else
		        				if(NearVariantUtil.isNearVariant(stopwords,biddedTerm, query, false, false) > 0)
		        					flag = true;
		        			
		        			if(flag)
		        			{
		        				totalMatch++;
		        			}
		        			else
		        			{
		        				// retry with only alphanumeric characters
		        				String biddedTermClean = biddedTerm.replaceAll("[^a-zA-Z0-9]+", ""); 
		        				String queryClean = query.replaceAll("[^a-zA-Z0-9]+", "");
		        				
		        				boolean flag1 = true;
			        			if(null != stopwords)
			        				flag1 = NearVariantUtil.isNearVariant(stopwords,biddedTermClean, queryClean);
			        			else
			        				if(NearVariantUtil.isNearVariant(stopwords,biddedTermClean, queryClean, false, false) > 0)
			        					flag1 = true;			        			
			        			
		        				if(flag1)
		        					totalMatch++;
		        				else
		        					totalMismatch++;
		        			}
	        			}		        			
	        			
	        		}		        			
	        					        		
	        		double matchRatio = (double)totalMatch/(double)tokens.length;
	        		if(matchRatio > 0.5)
	        			uniqVariant.add(biddedTerm);
	        		else
	        			uniqVariantErr.add(biddedTerm);

	        	}
	        	
	        	cleanOut = StringUtils.join(uniqVariant,"\u0001");
	        	if(!cleanOut.isEmpty())
	        		cleanOut = cleanOut + "\n";
	        	bufferedWriterCorrect.write(cleanOut);
	        	
	        	cleanErr = StringUtils.join(uniqVariantErr,"\u0001");
	        	if(!cleanErr.isEmpty())
	        		cleanErr = cleanErr + "\n";
	        	bufferedWriterErr.write(cleanErr);
	        }
	        
	        // Always close files.
	        bufferedReader.close();         
	        bufferedWriterCorrect.close();  
	        bufferedWriterErr.close();
    	}
		catch(Exception e) 
        {
        	e.printStackTrace();
        }
	}
}
