/*
 * Runs a Hadoop job that reads tab-separated lines holding two templates, a support and a score,
 * and keeps pairs whose templates become the same string once stopwords are removed. main stores
 * the stopword file path under the "stopwords" key, and configure loads that file into a shared
 * set before any map call. For each kept pair, the mapper names how the templates differ (a prefix
 * or suffix word) and emits that label as the key. The reducer drops duplicate pairs under each
 * label and writes gzip-compressed text.
 */
package com.yahoo.curveball.variantcanon;

import com.yahoo.curveball.util.NearVariantUtil;

import java.io.IOException;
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

public class StopWordTemplates {


    public static class StopWordTemplatesMapper  extends MapReduceBase
    implements Mapper<Object, Text, Text, Text> {

        /**
         * Static and null until configure fills it, and map reads it through a new iterator on
         * each call.
         */
        public static HashSet<String> stopwords = null;
        public void configure(JobConf job) {

            String file = job.get("stopwords");
            stopwords = NearVariantUtil.readFileIntoHashSet(file);
            
            System.out.println(stopwords);
        }

        /**
         * Compares the text before and after the first "(.*)" in each template. Example: with base
         * "(.*) hotels" and variant "the (.*) hotels", the suffixes both read "hotels" and the
         * base prefix is empty, so the result is "PREFIX_STRIP\tthe".
         */
        public String extractStopWord(String baseTemplate, String swTemplate) {

            // The limit of -1 keeps empty pieces, so "(.*) hotels" splits into "" and " hotels".
            String tokens[] = baseTemplate.split("\\(\\.\\*\\)", -1);
            String basePrefix = tokens[0].replace("(", "").replace(")", "").trim();
            String baseSuffix = tokens[1].replace("(", "").replace(")", "").trim();

            String ret = "";

            tokens = swTemplate.split("\\(\\.\\*\\)", -1);
            String swPrefix = tokens[0].replace("(", "").replace(")", "").trim();
            String swSuffix = tokens[1].replace("(", "").replace(")", "").trim();
        
            // The result stays "MULTI" when neither side matches. The prefix test runs second, so
            // its result replaces the suffix one when both sides match.
            ret = "MULTI";

            if(swSuffix.equals(baseSuffix) ) {
                
                if(basePrefix.isEmpty()) {
                    ret = "PREFIX_STRIP\t" + swPrefix;
                } else {
                    ret = "PRE: " + swPrefix + "\t" + basePrefix;
                }

            }
            
            if(swPrefix.equals(basePrefix) ) {
                
                if(baseSuffix.isEmpty()) {
                    ret = "SUFFIX_STRIP\t" + swSuffix;
                } else {
                    ret = "SUF: " + swSuffix + "\t" + baseSuffix;
                }
            }

            return ret;
            
        }

        /**
         * The iterator is used up, so each call needs a new one. Each stopword goes into a regex
         * between word boundaries, so only whole words are removed.
         */
        public String removeStopWords(String template, Iterator<String> it) {

            String stopword = null;
            template = template.replace("(", " ( ");
            template = template.replace(")", " ) ");
            String output = template;

            while (it.hasNext()) {
                stopword = it.next();

                output = output.replaceAll("\\b" + stopword + "\\b", "");
                
            }
            
            // Clean up extra spaces

            output = output.replaceAll(" +", " ");
            // These single-pass replacements leave no space beside any parenthesis. Example: "the
            // (.*) hotels" without "the" becomes " ( .* ) hotels" after collapsing, then
            // "(.*)hotels".
            output = output.replace("( ", "(");
            output = output.replace(" (", "(");
            output = output.replace(" )", ")");
            output = output.replace(") ", ")");


            return output;
            
        }
        
        /**
         * Expects exactly six tab-separated fields and uses only the first four: two templates,
         * support and score.
         */
        public void map(Object key, Text value,
                        OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

            // Adding zero registers the counter, so it shows up even when no line is bad.
            reporter.incrCounter("errors", "bad-mapper-input", 0);
            // The limit of -1 keeps trailing empty fields, so a line with empty trailing fields
            // still counts as six fields.
            String [] tokens = value.toString().toLowerCase().split("\t", -1);

            String outerTemplate = null, innerTemplate = null;


            if(tokens.length != 6) {

                reporter.incrCounter("errors", "bad-mapper-input", 1);
                return;

            } else {
                
                outerTemplate = tokens[0];
                innerTemplate = tokens[1];
                double support = Double.parseDouble(tokens[2]);
                double score = Double.parseDouble(tokens[3]);

                // Pairs are dropped when support is below 5 or score is below 0.1, and each case
                // has its own counter.
                if(support < 5) {
                    reporter.incrCounter("errors", "low-support", 1);
                    return;
                }

                if(score < 0.1) {
                    reporter.incrCounter("errors", "low-score", 1);
                    return;
                }

                String outerTemplateNoStopWords = removeStopWords(outerTemplate, stopwords.iterator());
                String innerTemplateNoStopWords = removeStopWords(innerTemplate, stopwords.iterator());

                // A template counts as the base when stripping leaves it unchanged, so it must
                // already lack stopwords and spaces beside parentheses. If both templates qualify,
                // the pair is emitted once in each direction.
                if(outerTemplateNoStopWords.equals(innerTemplateNoStopWords)) {
                    if(outerTemplateNoStopWords.equals(outerTemplate)) {
                        String extractedStopWord = extractStopWord(outerTemplate, innerTemplate);
                        output.collect(new Text(extractedStopWord), new Text(outerTemplate + "\t" + innerTemplate));
                    }

                    if(innerTemplateNoStopWords.equals(innerTemplate)) {
                        String extractedStopWord = extractStopWord(innerTemplate, outerTemplate); 
                        output.collect(new Text(extractedStopWord), new Text(innerTemplate + "\t" + outerTemplate));
                    }
                }
            }    
               
        }
    }
    
    public static class StopWordTemplatesReducer  extends MapReduceBase
    implements Reducer<Text, Text, Text, Text>  {

        /**
         * A HashSet drops repeated "base\tvariant" values under one label, so the output order
         * within a key follows the set, not the input.
         */
        public void reduce(Text key, Iterator<Text> values,
                           OutputCollector<Text, Text> output, Reporter reporter) throws IOException {

            // We get the stopword as the key. and the entire list of templates which differ in that stopword.
            
            HashSet<String> retSet = new HashSet<String>();
            while(values.hasNext()) {
                Text v = values.next();
                retSet.add(v.toString());
            }

            for (Iterator<String> it = retSet.iterator(); it.hasNext(); ) {
                String v = it.next();            
                output.collect(key, new Text(v));
            }
        }
        
    }

    public static void main(String[] args) throws IOException {
        
        Configuration conf = new Configuration();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // GenericOptionsParser has already removed Hadoop's generic options. Three arguments must
        // remain: the stopword file, the input path and the output directory.
        if (otherArgs.length != 3) {
            System.err.println("Usage: StopWordTemplates  <stopwords>  <co-clicks> <out-dir>" + otherArgs.length);
            System.exit(2);
        }
        
        JobConf job = new JobConf(conf, StopWordTemplates.class);
        job.setJobName("StopWordTemplates");
        // configure reads this path back in every map task.
        job.set("stopwords", otherArgs[0]);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setMapperClass(StopWordTemplatesMapper.class);
        job.setReducerClass(StopWordTemplatesReducer.class);
        
        // The key and value classes set above also serve as the map output types, since no
        // separate map output classes are set.
        job.setNumReduceTasks(50);  
        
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
