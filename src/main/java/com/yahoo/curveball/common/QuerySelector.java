/*
 * Runs a Hadoop job that joins a list of selected queries with query log lines and keeps only the
 * log lines of selected queries. The mapper tells the two inputs apart by column count.
 * Seven-column log lines are normalised, dropped when their url is blacklisted, and tagged "z".
 * Five-column selection lines are URL-decoded, normalised and tagged "a". The partitioner and the
 * grouping comparator look only at the query part of the key, so both kinds of record reach one
 * reduce call. Sorting on the full key puts the "a" marker first, and the reducer depends on that
 * order to decide whether to write the log lines.
 */
package com.yahoo.curveball.common;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
import org.apache.hadoop.io.compress.GzipCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Partitioner;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

/**
 * Keeps the query log lines whose normalized query is in the selected query
 * list, skipping blacklisted urls.
 */
public class QuerySelector {

	public static class QuerySelectorMapper extends MapReduceBase implements
			Mapper<Object, Text, Text, Text> {

		/**
		 * Loaded in configure from the path in the "blacklist" job setting, then checked against
		 * the normalised url of every log line.
		 */
		HashSet<String> blackList;
		public void configure(JobConf job) {
			String file = job.get("blacklist");
			blackList = NearVariantUtil.readFileIntoHashSet(file);
		}

		public void map(Object key, Text value,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			reporter.incrCounter("errors", "bad-mapper-input", 0);

			// trim runs before split, so trailing tabs are removed along with other whitespace and
			// do not count as empty columns.
			String[] tokens = value.toString().trim().toLowerCase().split("\t", -1);
			// A bad line is counted twice: once under a counter that names its column count, such
			// as "bad-mapper-input 6", and once under the overall total.
			if ((tokens.length != 5) && (tokens.length != 7)) {
				reporter.incrCounter("errors", "bad-mapper-input "
						+ tokens.length, 1);
				reporter.incrCounter("errors", "bad-mapper-input", 1);
				return;
			}
			// Query log line
			if (tokens.length == 7) {
				String query = tokens[0].trim();
				if (query.length() == 0) {
					reporter.incrCounter("errors", "empty-raw-query", 1);
					return;
				}
				// Normalising can empty a query that was not empty before, so this case gets its
				// own counter.
				query = NearVariantUtil.normalizeQuery(query);
				if (query.length() == 0) {
					reporter.incrCounter("errors", "empty-canon-query", 1);
					return;
				}
				String url = tokens[2];

				// The url is normalised before the lookup so that it is compared in the same form
				// as the entries of the three blacklists.
				url = NearVariantUtil.normalizeUrl(url);

				reporter.incrCounter("errors", "black-list-empty", 0);

				// An empty blacklist file is only counted; lines still pass through, filtered by
				// the two LexicalMatchConstants sets alone.
				if (blackList.isEmpty())
					reporter.incrCounter("errors", "black-list-empty", 1);

				if (blackList
						.contains(url)
						|| LexicalMatchConstants.BLACKLIST_URLS.contains(url)
						|| LexicalMatchConstants.SECONDARY_BLACKLIST_URLS
								.contains(url))
					return;

				// The value is the original input line, not the trimmed and lowercased copy; the
				// reducer later takes its columns 1 to 6.
				output.collect(new Text(query + "\t" + "z"), value);

			} else {
				// Selected query line; the "a" tag sorts it before the log lines
				String query = tokens[0];
				// If the token has a malformed escape, decode throws IllegalArgumentException; the
				// token is then kept as it was (already lowercased) and the error is counted.
				try {
					query = URLDecoder.decode( tokens[0], "UTF-8" ).toLowerCase();
				} catch (IllegalArgumentException e) {
					reporter.incrCounter("errors", "url-decoder-exception", 1);
				}
				query = NearVariantUtil.normalizeQuery(query);
				// The value is the second column alone, so it holds no tab; the reducer recognises
				// a selection marker by that single token.
				output.collect(new Text(query + "\t" + "a"), new Text(tokens[1]));
				
			}
		}
	}

	/**
	 * Emits the query log lines of a query only if the query was selected.
	 */
	public static class QuerySelectorReducer extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {

		public void configure(JobConf job) {
			job.get("input");

		}

		public void reduce(Text key, Iterator<Text> values,
				OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {

			String[] tokens = null;
			boolean seen = false;
			reporter.incrCounter("errors", "no-query-data-yet", 0);
			reporter.incrCounter("errors", "correct-order", 0);
			double totClicks = 0;
			reporter.incrCounter("errors", "duplicate queries", 0);
			// Values in a group arrive in full-key order, so a query's "a" marker comes before its
			// "z" log lines.
			while (values.hasNext()) {
				Text v = values.next();
				tokens = v.toString().split("\t", -1);
				reporter.incrCounter("errors",
						"token-length = " + tokens.length, 1);
				// Duplicate markers just set seen again, so each selection line beyond the first
				// has no effect.
				if (tokens.length == 1) {
					seen = true;
					continue;// selected query marker, not written out
				}
				// If a log line comes first, the group has no marker, and returning drops the rest
				// of that query's log lines.
				if (seen == false) {
					// the query was not selected, drop its log lines
					reporter.incrCounter("errors", "no-query-data-yet", 1);
					return;
				}

				reporter.incrCounter("errors", "correct-order", 1);
				String[] subTokens = key.toString().split("\t", -1);
				// The output key is the normalised query without its tag, and it replaces column 0
				// of the raw log line.
				output.collect(new Text(subTokens[0]), new Text(tokens[1]
						+ "\t" + tokens[2] + "\t" + tokens[3] + "\t"
						+ tokens[4] + "\t" + tokens[5] + "\t" + tokens[6]));

			}

		}
	}

	/**
	 * Groups reduce input by the first tab-separated field only, so "q\ta" and "q\tz" form one
	 * group while sorting still uses the full key.
	 */
	public static class KeyGroupComparator extends WritableComparator {
		public KeyGroupComparator() {
			// Passing true makes the comparator create Text instances, so the object compare
			// method below receives deserialised keys.
			super(Text.class, true);
		}

		@SuppressWarnings("rawtypes")
		public int compare(WritableComparable w1, WritableComparable w2) {

			String firstColumn1 = ((Text) w1).toString().split("\t", -1)[0];
			String firstColumn2 = ((Text) w2).toString().split("\t", -1)[0];
			return firstColumn1.compareTo(firstColumn2);
		}
	}

	public static class TagPartitioner implements Partitioner<Text,Text> {
		public void configure(JobConf conf){}	
		public int getPartition(Text key,Text values, int numPart)
		{
			try {
				// Hashing only the query part sends both tagged keys of a query to the same
				// reducer; the & clears the sign bit so the remainder is never negative.
				String key_val = key.toString().split("\t", -1)[0];//first field
				return (key_val.trim().hashCode() & Integer.MAX_VALUE)
						% numPart;

			} catch (Exception e) {
				System.err.println("Error in PearlPartitioner");
				e.printStackTrace();
				return 0; // error
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Configuration conf = new Configuration();
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		// Four arguments are required: the blacklist file, the selected-query input, the query-log
		// directory and the output directory.
		if (otherArgs.length != 4) {
			System.err
					.println("Usage: QuerySelector <blacklist> <HeadTorsoQueries> <query-logs-dir> <out-dir>"
							+ otherArgs.length);
			System.exit(2);
		}

		JobConf job = new JobConf(conf, QuerySelector.class);
		job.setJobName("QuerySelector");

		job.set("blacklist", otherArgs[0]);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setMapperClass(QuerySelectorMapper.class);
		job.setReducerClass(QuerySelectorReducer.class);
		job.setOutputValueGroupingComparator(KeyGroupComparator.class);
		job.setPartitionerClass(TagPartitioner.class);
		job.setNumReduceTasks(50);

		job.setInputFormat(TextInputFormat.class);
		job.setOutputFormat(TextOutputFormat.class);
		TextOutputFormat.setCompressOutput(job, true);
		TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

		// Both inputs are read by the same mapper, which tells them apart by column count.
		Path[] inputPaths = { new Path(otherArgs[1]), new Path(otherArgs[2]) };
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(otherArgs[3]));

		JobClient.runJob(job);
	}
}
