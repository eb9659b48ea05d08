/*
 * Runs a Hadoop job whose mapper normalizes the fourth tab-separated field of each input line and
 * writes it beside the first three, as gzip-compressed text. The mapper's configure loads a phrase
 * replacement table into a static map. It reads the table from the file named by the "splitjoin"
 * property, which main sets from its first argument. map then turns dots into spaces and applies
 * whole-token phrase replacements through splitJoin. It then applies a fixed sequence of substring
 * rewrites and singular-to-plural conversions, and collapses whitespace. Counters in the "errors"
 * group record malformed lines, lines the phrase table changed, and each singular form that was
 * pluralized.
 */
package com.yahoo.curveball.variantcanon;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class CanonExplorer {

	public static class CanonExplorerMapper extends MapReduceBase implements
			Mapper<Object, Text, Text, Text> {

		/**
		 * Phrase-to-replacement table shared by every call in the task's JVM; configure fills it,
		 * and it must be filled before splitJoin reads it.
		 */
		public static HashMap<String, String> splitJoinMap;

		public void configure(JobConf job) {

			// The path comes from the "splitjoin" property that main sets from its first
			// command-line argument; the loaded table is also printed to the task's standard
			// output.
			String file = job.get("splitjoin");
			splitJoinMap = NearVariantUtil.readFileIntoHashMap(file, 0, 1);
			System.out.println(splitJoinMap);

		}

		/*
		 * Replaces word n-grams (longest first, down to unigrams) that appear in the split/join map.
		 */
		String splitJoin(String variantCanon, Reporter reporter) {

			// Tries phrase lengths from six words down to one, regenerating the n-grams from the
			// current string on each pass, so a longer phrase is replaced before its shorter parts
			// can match, and later passes see earlier replacements.
			for (int i = 6; i >= 1; --i) {

				ArrayList<String> ngrams = NearVariantUtil.generateWordNGram(variantCanon, i);
				for (int j = 0; j < ngrams.size(); ++j) {

					String phrase = ngrams.get(j);
					if (phrase != null) {

						if (splitJoinMap.containsKey(phrase)) {

							String replace = splitJoinMap.get(phrase);
							// The lookarounds match the phrase only where whitespace or a string
							// end bounds it, so with an entry for "jet blue" the text "jet blues"
							// is left alone; quote and quoteReplacement keep regex characters and
							// $ or \ on either side literal.
							variantCanon = variantCanon.replaceAll("(?<!\\S)" + Pattern.quote(phrase) + "(?!\\S)",
									Matcher.quoteReplacement(replace));

						}

					}

				}

			}

			return variantCanon;

		}

		/**
		 * Pluralizes every substring occurrence of singular only when plural appears nowhere in
		 * the text; the guard keeps "hotels" from becoming "hotelss", and it also leaves "hotel
		 * hotels" unchanged. Given "cheap hotel", the counter "normalized hotel" rises by one and
		 * "cheap hotels" is returned.
		 */
		String convertToPlural(String singular, String plural, String variantCanon, Reporter reporter) {

			if (variantCanon.contains(plural) == false) {

				if (variantCanon.contains(singular)) {
					reporter.incrCounter("errors", "normalized " + singular, 1);
				}
				variantCanon = variantCanon.replace(singular, plural);

			}

			return variantCanon;

		}

		public void map(Object key, Text value, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {

			// Adding zero registers the counter so it appears in the job counters even when every
			// line is well formed.
			reporter.incrCounter("errors", "bad-mapper-input", 0);
			// Lowercasing comes before all rewrites, so every pattern below is lowercase; the -1
			// limit keeps trailing empty fields, so a line ending in a tab still has its five
			// fields counted.
			String[] tokens = value.toString().toLowerCase().split("\t", -1);

			if (tokens.length != 5) {

				reporter.incrCounter("errors", "bad-mapper-input", 1);

			}

			else {

				String rawQuery = tokens[0];
				String spellCorrected = tokens[1];
				String bingCanon = tokens[2];
				String variantCanon = tokens[3];
				String origVariantCanon = variantCanon;

				// Dots become spaces before the phrase table is applied, so "disney.world" is
				// matched as the two tokens "disney world"; doubled spaces this creates are
				// collapsed near the end.
				variantCanon = variantCanon.replace(".", " ");

				String sj = splitJoin(variantCanon, reporter);
				boolean sjFlag = false;

				// sjFlag is true only when the phrase table changed the text; it is written as the
				// last output column.
				if (sj.equals(variantCanon) == false) {

					sjFlag = true;
					reporter.incrCounter("errors", "split-join", 1);

				}

				variantCanon = sj;

				// These are plain substring replacements applied in order, each seeing the result
				// of the ones before it; compound forms such as "vacationrentals" are split here,
				// before the singular/plural steps below.
				variantCanon = variantCanon.replace("vacationrentals", "vacation rentals");
				variantCanon = variantCanon.replace("cheaptickets", "cheap tickets");
				variantCanon = variantCanon.replace("vacationrental", "vacation rental");
				variantCanon = variantCanon.replace("disneyworld", "disney world");
				variantCanon = variantCanon.replace("cruises", "cruise");
				variantCanon = variantCanon.replace("airports", "airport");
				variantCanon = variantCanon.replace("suites", "suite");
				variantCanon = variantCanon.replace("holidays", "holiday");
				// This also hits "airline" inside "airlines", and "air line" inside "air lines",
				// producing "airliness"; the "airliness" replacement further down turns that back
				// into "airlines".
				variantCanon = variantCanon.replace("airline", "airlines");
				variantCanon = variantCanon.replace("air line", "airlines");
				variantCanon = variantCanon.replace("air lines", "airlines");

				// Order matters because each call does nothing once its plural is present: "cheap
				// flight" becomes "cheap flights" at the "flight" call, so the later "cheap
				// flight" call finds the plural and leaves it.
				variantCanon = convertToPlural("duck tour", "duck tours", variantCanon, reporter);
				variantCanon = convertToPlural("hotel", "hotels", variantCanon, reporter);
				variantCanon = convertToPlural("motel", "motels", variantCanon, reporter);
				variantCanon = convertToPlural("vacation", "vacations", variantCanon, reporter);
				variantCanon = convertToPlural("flight", "flights", variantCanon, reporter);
				variantCanon = convertToPlural("rental", "rentals", variantCanon, reporter);
				variantCanon = convertToPlural("flight", "flights", variantCanon, reporter);
				variantCanon = convertToPlural("resort", "resorts", variantCanon, reporter);
				variantCanon = convertToPlural("vacation", "vacations", variantCanon, reporter);
				variantCanon = convertToPlural("airline", "airlines", variantCanon, reporter);
				variantCanon = convertToPlural("beach", "beaches", variantCanon, reporter);
				variantCanon = convertToPlural("flight", "flights", variantCanon, reporter);
				variantCanon = convertToPlural("airline", "airlines", variantCanon, reporter);
				variantCanon = convertToPlural("discount", "discounts", variantCanon, reporter);
				variantCanon = convertToPlural("activity", "activities", variantCanon, reporter);
				variantCanon = convertToPlural("apartment", "apartments", variantCanon, reporter);
				variantCanon = convertToPlural("cheap ticket", "cheap tickets", variantCanon,
						reporter);
				variantCanon = convertToPlural("vacation rental", "vacation rentals", variantCanon,
						reporter);
				variantCanon = convertToPlural("cheap flight", "cheap flights", variantCanon,
						reporter);
				variantCanon = convertToPlural("cheap vacation", "cheap vacations", variantCanon,
						reporter);
				variantCanon = convertToPlural("alaska airlines", "alaskan airline", variantCanon,
						reporter);
				variantCanon = convertToPlural("ryan airlines", "ryan air", variantCanon, reporter);
				variantCanon = convertToPlural("ryanair", "ryan air", variantCanon, reporter);

				// The longest suffix must go first: running "san francisco ca" before "san
				// francisco california" would leave "san franciscolifornia".
				variantCanon = variantCanon.replace("san francisco california", "san francisco");
				variantCanon = variantCanon.replace("san francisco calif", "san francisco");
				variantCanon = variantCanon.replace("san francisco ca", "san francisco");
				variantCanon = variantCanon.replace("los angeles ca", "los angeles");
				variantCanon = variantCanon.replace("nyc", "new york city");
				variantCanon = variantCanon.replace("slc", "salt lake city");
				variantCanon = variantCanon.replace("salt lake city utah", "salt lake city");
				variantCanon = variantCanon.replace("los angeles airport", "lax");

				variantCanon = variantCanon.replace("us airway", "us airlines");
				variantCanon = variantCanon.replace("qatar airway", "qatar airlines");
				variantCanon = variantCanon.replace("etihad airway", "etihad airlines");
				variantCanon = variantCanon.replace("emirates airway", "emirates airlines");
				variantCanon = variantCanon.replace("thai airway", "thai airlines");
				variantCanon = variantCanon.replace("united airway", "united airlines");
				variantCanon = variantCanon.replace("united airways", "united airlines");
				// Repairs the doubled ending produced earlier: "airlines" at the "airline" step,
				// or "united airways" at the "united airway" step, both give "...airliness".
				variantCanon = variantCanon.replace("airliness", "airlines");

				// These run after the generic airway/airline normalization and map a few names
				// back to a specific form.
				variantCanon = variantCanon.replace("british airlines", "british airways");
				variantCanon = variantCanon.replace("allegiant airlines", "allegiant air");

				// Removes a "from: " marker, then trims and collapses runs of spaces left by the
				// dot and phrase replacements, so "jet  blue" reaches the next line as "jet blue".
				variantCanon = variantCanon.replace("from: ", " ").trim().replaceAll(" +", " ");

				variantCanon = variantCanon.replace("jet blue", "jetblue");

				// The key is the first three input fields joined by tabs and the value is the
				// normalized text plus the split-join flag, giving five tab-separated columns.
				output.collect(new Text(rawQuery + "\t" + spellCorrected + "\t" + bingCanon), new Text(variantCanon + "\t" + sjFlag));

			}

		}

	}

	public static class CanonExplorerReducer extends MapReduceBase implements
			Reducer<Text, Text, Text, Text> {

		/**
		 * Writes each distinct key once with a null value, which TextOutputFormat writes as the
		 * key alone, and counts one "variant-canon" per key.
		 */
		public void reduce(Text key, Iterator<Text> values, OutputCollector<Text, Text> output,
				Reporter reporter) throws IOException {

			reporter.incrCounter("errors", "variant-canon", 1);
			output.collect(key, null);

		}

	}

	public static void main(String[] args) throws IOException {

		Configuration conf = new Configuration();
		// GenericOptionsParser consumes Hadoop options such as -D, leaving three positional
		// arguments: the split-join table, the input path and the output directory.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		if (otherArgs.length != 3) {
			System.err.println("Usage: CanonExplorer  <splitjoinfile>  <canon-onput>  <out-dir>"
					+ otherArgs.length);
			System.exit(2);
		}

		JobConf job = new JobConf(conf, CanonExplorer.class);
		job.setJobName("CanonExplorer");

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.set("splitjoin", otherArgs[0]);

		job.setMapperClass(CanonExplorerMapper.class);
		job.setReducerClass(CanonExplorerReducer.class);
		job.setNumReduceTasks(0);

		job.setInputFormat(TextInputFormat.class);
		job.setOutputFormat(TextOutputFormat.class);
		TextOutputFormat.setCompressOutput(job, true);
		TextOutputFormat.setOutputCompressorClass(job, GzipCodec.class);

		Path[] inputPaths = new Path[1];
		inputPaths[0] = new Path(otherArgs[1]);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(otherArgs[2]));

		JobClient.runJob(job);

	}

}
