/*
 * Runs a Hadoop job that filters eight-column rows of pair statistics by a score threshold. For
 * each row, the mapper computes a Jaccard ratio, overlap divided by (bidUrls + queryUrls -
 * overlap), and a score equal to the smaller of the two click values. It drops rows whose overlap
 * is 0 or 1 and keeps rows whose score is above the threshold given on the command line, keyed by
 * query. The reducer writes every value unchanged, so the output is the kept rows grouped by
 * query.
 */
package com.yahoo.curveball.common;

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

public class RelevanceScorer {

	public static class RelevanceScorerMapper extends MapReduceBase implements
			Mapper<Object, Text, Text, Text> {

		/**
		 * Parsed once per mapper in configure from the "threshold" job setting, which main always
		 * sets; a non-numeric value makes the tasks fail.
		 */
		double threshold;

		public void configure(JobConf job) {
			String input = job.get("threshold");
			threshold = Double.parseDouble(input);
		}

		public void map(Object key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			reporter.incrCounter("errors", "bad-mapper-input", 0);

			String[] tokens = value.toString().toLowerCase().split("\t", -1);

			reporter.incrCounter("errors", "black-list-url", 0);

			// Lines that do not have exactly eight columns are counted and skipped.
			if (tokens.length != 8) {
				reporter.incrCounter("errors", "bad-mapper-input", 1);
				return;
			}

			String bid = tokens[0];
			String query = tokens[1];
			double overlap = Double.parseDouble(tokens[2]);
			double bidClicks = Double.parseDouble(tokens[3]);
			double queryClicks = Double.parseDouble(tokens[4]);
			double dotProduct = Double.parseDouble(tokens[5]);

			// note that denominator can be 0.
			double bidUrls = Double.parseDouble(tokens[6]);
			double queryUrls = Double.parseDouble(tokens[7]);
			// For example, bidUrls 10, queryUrls 6 and overlap 4 give a union of 12 and a jaccard
			// of 0.333.
			double union = queryUrls + bidUrls - overlap;

			// Because this is double division, a zero union gives Infinity or NaN instead of
			// throwing.
			double jaccard = overlap / union;

			// score is the smaller of the two click values; for example, 0.4 and 0.7 give 0.4.
			double score = bidClicks;
			if (bidClicks > queryClicks)
				score = queryClicks;

			reporter.incrCounter("errors", "bad-score", 0);
			reporter.incrCounter("errors", "bad-jaccard", 0);

			reporter.incrCounter("errors", "single-url-overlap", 0);
			reporter.incrCounter("errors", "no-overlap", 0);

			// The overlap checks come first, so a row with an overlap of 0 or 1 is never written,
			// whatever its score.
			if (overlap == 0) {
				reporter.incrCounter("errors", "no-overlap", 1);
				return;
			}

			if (overlap == 1) {
				reporter.incrCounter("errors", "single-url-overlap", 1);
				return;
			}

			// A score or jaccard above 1 is only counted; the row can still be written.
			if (score > 1)
				reporter.incrCounter("errors", "bad-score", 1);

			if (jaccard > 1)
				reporter.incrCounter("errors", "bad-jaccard", 1);

			// The comparison is strict, so a score equal to the threshold is dropped. The output
			// column order differs from the input: bid, queryClicks, bidClicks, queryUrls,
			// bidUrls, overlap, score, jaccard, dotProduct.
			if (score > threshold)
				output.collect(new Text(query), new Text(bid + "\t"
						+ queryClicks + "\t" + bidClicks + "\t" + queryUrls
						+ "\t" + bidUrls + "\t" + overlap + "\t" + score + "\t"
						+ jaccard + "\t" + dotProduct));


		}
	}

	public static class RelevanceScorerReducer extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {
		/**
		 * Writes every value of the key unchanged.
		 */
		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			while (values.hasNext()) {
				Text v = values.next();
				output.collect(key, v);

			}
		}
	}

	public static void main(String[] args) throws IOException {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		// Three arguments are required: the threshold, the input directory and the output
		// directory.
		if (otherArgs.length != 3) {
			System.err
					.println("Usage: RelevanceScorer <threshold>   <coclicks-url-count> <out-dir>"
							+ otherArgs.length);
			System.exit(2);
		}

		JobConf job = new JobConf(conf, RelevanceScorer.class);
		job.setJobName("RelevanceScorer");

		// The threshold is passed as text and parsed in each mapper's configure, so a bad number
		// fails the tasks rather than main.
		job.set("threshold", otherArgs[0]);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setMapperClass(RelevanceScorerMapper.class);
		job.setReducerClass(RelevanceScorerReducer.class);
		job.setNumReduceTasks(200);

		job.setInputFormat(TextInputFormat.class);
		job.setOutputFormat(TextOutputFormat.class);
		TextOutputFormat.setCompressOutput(job, true);
		TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

		Path[] inputPaths = { new Path(otherArgs[1]) };
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

		JobClient.runJob(job);
	}
}
