/*
 * Runs a Hadoop job that groups tab-separated co-click rows by query pair and sums up their
 * clicks. The mapper keeps five-column lines, keys each one by its first and third columns, and
 * carries the second and fourth columns as the two click values; the fifth column is dropped. The
 * reducer adds up both click columns over all rows of a pair, sums the products of each row's two
 * clicks, and writes the pair only when more than five rows were seen. main connects the two
 * classes into one job with gzip-compressed text output.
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

//This experiment is used for finding cosine-similarity
public class QueryPairAggregator {

	public static class QueryPairAggregatorMapper extends MapReduceBase implements
			Mapper<Object, Text, Text, Text> {

		public void map(Object key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			reporter.incrCounter("errors", "bad-mapper-input", 0);

			// The whole line is lowercased before splitting, so query pairs that differ only in
			// case end up under the same key. The limit of -1 keeps trailing empty fields, so a
			// line that ends in a tab still has all five columns counted.
			String[] tokens = value.toString().toLowerCase().split("\t", -1);

			reporter.incrCounter("errors", "black-list-url", 0);

			// A line with any other column count, such as four or six, is counted under
			// bad-mapper-input and skipped.
			if (tokens.length != 5) {
				reporter.incrCounter("errors", "bad-mapper-input", 1);
				return;
			}

			String exactMatchQuery = tokens[0];
			String exactMatchQueryClicks = tokens[1];

			String variantQuery = tokens[2];
			String variantQueryClicks = tokens[3];

			// The key "exact\tvariant" sends every row of the same ordered pair to one reduce
			// call, and the reducer parses the "clicks\tclicks" value.
			output.collect(
					new Text(exactMatchQuery + "\t" + variantQuery),
					new Text(exactMatchQueryClicks + "\t" + variantQueryClicks));

		}
	}

	/**
	 * Per query pair, emits the number of entries, the click totals of both
	 * queries and the dot product of their clicks.
	 */
	public static class QueryPairAggregatorReducer extends MapReduceBase
			implements Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			// The totals start at -1, which marks "no row yet", so the first row's clicks replace
			// the marker instead of being added to it.
			double overlap = 0, exactMatchClicksTotal = -1, variantClicksTotal = -1, exactMatchClicks = 0, variantClicks = 0;

			reporter.incrCounter("errors", "exact-match-click-mismatch", 0);
			reporter.incrCounter("errors", "variant-click-mismatch", 0);
			reporter.incrCounter("errors", "low-click-overlap", 0);

			double dotProduct = 0;
			// Sum the clicks and accumulate their dot product
			while (values.hasNext()) {
				Text v = values.next();
				String[] tokens = v.toString().split("\t", -1);

				// A non-numeric click field makes parseDouble throw NumberFormatException, which
				// fails the task.
				exactMatchClicks = Double.parseDouble(tokens[0]);
				variantClicks = Double.parseDouble(tokens[1]);

				if (exactMatchClicksTotal < 0)
					exactMatchClicksTotal = exactMatchClicks;
				else {
					exactMatchClicksTotal += exactMatchClicks;

				}
				if (variantClicksTotal < 0)
					variantClicksTotal = variantClicks;
				else {
					variantClicksTotal += variantClicks;

				}

				// For example, rows (3,2) and (1,4) give a dot product of 3*2+1*4=10 and totals of
				// 4 and 6.
				dotProduct += (variantClicks * exactMatchClicks);

				overlap++;
			}

			// overlap counts the rows of the pair, so a pair needs at least six rows; pairs with
			// five or fewer are only counted.
			if (overlap > 5) {
				// All four values are doubles, so the row count prints as, for example, "6.0".
				output.collect(key, new Text(overlap + "\t" + exactMatchClicksTotal + "\t" + variantClicksTotal + "\t" + dotProduct));
						
			} else {
				reporter.incrCounter("errors", "low-click-overlap", 1);
			}

		}
	}

	public static void main(String[] args) throws IOException {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		// Exactly two arguments must remain after the generic Hadoop options, or the usage line is
		// printed with the argument count appended and the program exits with status 2.
		if (otherArgs.length != 2) {
			System.err
					.println("Usage: QueryPairAggregator   <coclicks> <out-dir>"
							+ otherArgs.length);
			System.exit(2);
		}

		JobConf job = new JobConf(conf, QueryPairAggregator.class);
		job.setJobName("QueryPairAggregator");

		job.set("flag", otherArgs[0]);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setMapperClass(QueryPairAggregatorMapper.class);
		job.setReducerClass(QueryPairAggregatorReducer.class);
		// The job uses the default partitioning on the full pair key, spread over 300 reduce
		// tasks.
		job.setNumReduceTasks(300);

		job.setInputFormat(TextInputFormat.class);
		job.setOutputFormat(TextOutputFormat.class);
		TextOutputFormat.setCompressOutput(job, true);
		TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

		Path[] inputPaths = { new Path(otherArgs[0]) };
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(otherArgs[1]));

		// runJob blocks until the job ends and throws IOException if the job fails.
		JobClient.runJob(job);
	}
}
