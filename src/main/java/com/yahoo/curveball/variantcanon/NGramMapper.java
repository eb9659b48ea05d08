/*
 * Runs a Hadoop job that counts singular/plural word pairs seen between the first and third
 * tab-separated fields of five-field input lines. The mapper compares every word of the first
 * field with every word of the third. For each differing pair that the inflector relates as
 * singular and plural, it emits the pair with the lexically greater word first, so both directions
 * share one key. The reducer counts how often each pair was emitted and writes only pairs seen
 * more than once. A separate helper emits n-gram pairs with similar character bigrams from a query
 * and rewrite.
 */
package com.yahoo.curveball.variantcanon;

import org.atteo.evo.inflector.English;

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

 public class NGramMapper {

	public static class NGramMapperMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text> {

		public void configure(JobConf job) {

			job.get("input");

		}

		/**
		 * For n-gram sizes three down to zero, compares every query n-gram with every rewrite
		 * n-gram after removing their spaces, and emits the pair with value 1 when their
		 * character-bigram similarity from NearVariantUtil exceeds 0.75.
		 */
		public void generateNGramOutput(String query, String rewrite, OutputCollector<Text, Text> output) throws IOException {

			for (int i = 3; i >= 0; --i) {

				ArrayList<String> queryNGrams = NearVariantUtil.generateWordNGram(query, i);
				ArrayList<String> rewriteNGrams = NearVariantUtil.generateWordNGram(rewrite, i);

				for (int j = 0; j < queryNGrams.size(); ++j) {

					String queryNGram = queryNGrams.get(j).replace(" ", "");
					for (int k = 0; k < rewriteNGrams.size(); ++k) {
						
						//replacing space with "" allows us to catch errors like jetblue -> jet blue
						String rewriteNGram = rewriteNGrams.get(k).replace(" ", "");
						
						double twoGramSimilarity = NearVariantUtil.findCharacterNGramSimilarity(queryNGram, rewriteNGram, 2);
						if (twoGramSimilarity > 0.75) {

							output.collect(new Text(queryNGram + "\t" + rewriteNGram), new Text("1"));

						}

					}

				}

			}

		}
		
		/**
		 * True when check equals the form the inflector returns for unigram with count 1 or with
		 * count 2; unigram itself is not compared with check, since map skips identical words
		 * beforehand.
		 */
		private boolean isSingularPluralVariationBase(String unigram, String check) {
			
			String singular = English.plural(unigram, 1);
			String plural = English.plural(unigram, 2);
			
			if (singular.equals(check)) {
				
				return true;
				
			} else if(plural.equals(check)) {
				
				return true;
				
			} else {
				
				return false;
				
			}
			
		}
		
		/**
		 * Tries both directions, so "hotel"/"hotels" is found whichever word comes first, as long
		 * as inflecting one of them yields the other.
		 */
		private boolean isSingularPluralVariation(String word1, String word2) {
			
			if (isSingularPluralVariationBase(word1, word2) || isSingularPluralVariationBase(word2, word1)) {
				
				return true;
				
			}
			
			return false;
			
		}

		public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			
			reporter.incrCounter("errors", "bad-mapper-input", 0);

			// Lowercasing makes the word comparisons case-insensitive; the -1 limit keeps trailing
			// empty fields in the five-field count.
			String[] tokens = value.toString().toLowerCase().split("\t", -1);
			if (tokens.length != 5) {

				reporter.incrCounter("errors", "bad-mapper-input", 1);

			} else {

				String query = tokens[0];
				String rewrite = tokens[2];
				
				//extract unigram values 
				ArrayList<String> queryNGrams = NearVariantUtil.generateWordNGram(query, 1);
				ArrayList<String> rewriteNGrams = NearVariantUtil.generateWordNGram(rewrite, 1);
				boolean sp = false;
				
				// Compares the full cross product of word positions, so one line can emit the same
				// pair more than once, for example when a word repeats in the query.
				for (int i = 0; i < queryNGrams.size(); ++i) {
					
					String queryNGram = queryNGrams.get(i).replace(" ", "");
					for (int j = 0; j < rewriteNGrams.size(); ++j) {
						
						String rewriteNGram = rewriteNGrams.get(j).replace(" ", "");
						
						if (queryNGram.equals(rewriteNGram) == false) {
							
							sp = isSingularPluralVariation(queryNGram, rewriteNGram);
							// Adding zero only registers the counter so it shows even when no pair
							// is found.
							reporter.incrCounter("errors", "sp-variation", 0);
							
							if (sp) {
								
								reporter.incrCounter("errors", "sp-variation", 1);
								// Puts the lexically greater word first: "hotels" against "hotel"
								// gives the key "hotels\thotel" whether the plural was in the
								// query or the rewrite, so the reducer counts both directions
								// together.
								if (queryNGram.compareTo(rewriteNGram) > 0) {
									
									reporter.incrCounter("errors", "sp-variation-no", 1);
									output.collect(new Text(queryNGram + "\t" + rewriteNGram), new Text("1"));								
									
								} else {
									
									reporter.incrCounter("errors", "sp-variation-yes", 1);
									output.collect(new Text(rewriteNGram + "\t" + queryNGram), new Text("1"));								
									
								}
								
							}							
							
						}
						
					}
					
				}

			}

		}

	}

	public static class NGramMapperReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {

		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

			// Counts the values instead of summing them and drops pairs seen only once, so a pair
			// emitted three times is written as "hotels\thotel\t3".
			int i = 0;
			while (values.hasNext()) {

				values.next();
				++i;

			}
			
			if (i > 1) {
				
				output.collect(key, new Text(i+""));
				
			}

		}

	}

	public static void main(String[] args) throws IOException {

		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Expects the input path and the output directory; 50 reduce tasks share the pair keys.
		if (otherArgs.length != 2) {
			System.err.println("Usage: NGramMapper   <co-clicks> <out-dir>" + otherArgs.length);
			System.exit(2);
		}

		JobConf job = new JobConf(conf, NGramMapper.class);
		job.setJobName("NGramMapper");

		job.set("input", otherArgs[0]);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setMapperClass(NGramMapperMapper.class);
		job.setReducerClass(NGramMapperReducer.class);
		job.setNumReduceTasks(50);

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
