/*
 * Runs a Hadoop job that builds a deduplicated list of word pairs linking query tokens to their
 * inflected forms. The mapper takes the fourth field of each four-field line and splits it on
 * single spaces. For each token whose inflector form for count 1 or count 2 differs from it, the
 * mapper emits the pair in both orders. The reducer writes each distinct pair once with the value
 * 1, across 100 reduce tasks, as gzip-compressed text.
 */
package com.yahoo.curveball.variantcanon;

import org.atteo.evo.inflector.English;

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

public class GeneratePlurals {

	public static class GeneratePluralsMapper extends MapReduceBase implements Mapper<Object, Text, Text, Text> {

		public void map(Object key, Text value, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {
			
			reporter.incrCounter("errors", "bad-mapper-input", 0);
			
			// Trimming drops whitespace around the line before splitting; with limit -1, a line
			// needs exactly three tabs to give four fields.
			String[] tokens = value.toString().trim().toLowerCase().split("\t", -1);

			if (tokens.length != 4) {
				
				reporter.incrCounter("errors", "bad-mapper-input", 1);
				
			} else {

				String query = tokens[3];
				// Splitting on a single space with limit -1 keeps empty tokens where spaces
				// repeat.
				tokens = query.split(" ", -1);
				String unigram = "";
				
				for (int i = 0; i < tokens.length; ++i) {
					
					unigram = tokens[i];
					String singular = English.plural(unigram, 1);
					// For "hotel", count 2 gives "hotels", so the pairs "hotel\thotels" and
					// "hotels\thotel" are emitted.
					String plural = English.plural(unigram, 2);
					
					if (singular.equals(unigram) == false) {
						
						/*
						 * emit the pair in both directions: unigram -> variant and variant -> unigram
						 */
						
						output.collect(new Text(unigram + "\t" + singular), new Text("1"));
						output.collect(new Text(singular + "\t" + unigram), new Text("1"));
						
					}
					
					if (plural.equals(unigram) == false) {
						
						output.collect(new Text(unigram + "\t" + plural), new Text("1"));
						output.collect(new Text(plural + "\t" + unigram), new Text("1"));
						
					}
					
				}

			}

		}

	}

	public static class GeneratePluralsReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {

		/**
		 * The values are ignored, so a pair produced from many queries yields one output line,
		 * "word\tvariant\t1".
		 */
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

			output.collect(key, new Text("1"));

		}

	}

	public static void main(String[] args) throws IOException {

		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Expects the query-log input path and the output directory once the generic Hadoop
		// options are removed.
		if (otherArgs.length != 2) {
			System.err.println("Usage: GeneratePlurals  <query-logs-dir> <out-dir>" + otherArgs.length);
			System.exit(2);
		}

		JobConf job = new JobConf(conf, GeneratePlurals.class);
		job.setJobName("GeneratePlurals");

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setMapperClass(GeneratePluralsMapper.class);
		job.setReducerClass(GeneratePluralsReducer.class);
		job.setNumReduceTasks(100);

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
