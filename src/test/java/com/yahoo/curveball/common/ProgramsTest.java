package com.yahoo.curveball.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yahoo.curveball.JobTestBase;
import com.yahoo.curveball.variantcanon.ReplaceTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ProgramsTest extends JobTestBase {

    // the lines a program's main prints
    static List<String> printed(Main main) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            main.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        return Arrays.asList(bytes.toString("UTF-8").split("\n"));
    }

    @Test
    public void smallProgramsPrintWhatTheyFind() throws Exception {
        assertEquals(list("Actual query hotels in las vegas stemmed query: hotel in la vega"), printed(Stemmer::main));
        List<String> util = printed(Util::main);
        assertEquals("4", util.get(0));
        assertEquals(new HashSet<String>(list("red", "leather", "tennis", "shoes", "red leather", "leather tennis",
                "tennis shoes", "red leather tennis", "leather tennis shoes")), new HashSet<String>(util.subList(1, 10)));
        List<String> combinations = printed(Combinations::main);
        assertEquals(14, combinations.size());
        assertTrue(combinations.contains(" htis is a tset"));
        assertEquals("MATCHES", combinations.get(13));
        assertEquals(list("amazon com\tamazon.com"), printed(com.yahoo.curveball.common.Test::main));
        assertEquals(list("average ", "average rn ", "rn ", "rn salaries ", "salaries ", "average rn salaries"),
                printed(Test1::main));
        assertEquals(list("1", "2", "After modification col2: abcdxyz", "abcdxyz => abcd-xyz"), printed(Test123::main));
        assertEquals(list("duck tours hotels"), printed(ReplaceTest::main));
        assertEquals(list("www.wellsfargo.com"), printed(TopLeveleDomainFromUrl::main));
    }

    @Test
    public void cleanVariantDictionarySeparatesTermsThatAreNotNearVariants() throws Exception {
        File dir = new File("/Users/jdoe/clean_variant_dictionary");
        File made = dir; // the topmost folder this test makes
        while (!made.getParentFile().exists()) {
            made = made.getParentFile();
        }
        boolean existed = dir.exists();
        dir.mkdirs();
        File stopWords = new File(dir, "stopwords_small.txt");
        File input = new File(dir, "us_variants_latest.tsv");
        File clean = new File(dir, "us_variants_latest.tsv.clean");
        File err = new File(dir, "us_variants_latest.tsv.err");
        try {
            Files.write(stopWords.toPath(), "the\n".getBytes("UTF-8"));
            Files.write(input.toPath(), "hotel\thotels\tthe hotel\tthe hotels\tcar rental\n".getBytes("UTF-8"));
            printed(CleanVariantDictionary::main);
            assertEquals(new HashSet<String>(list("hotel", "hotels", "the hotel", "the hotels")),
                    new HashSet<String>(Arrays.asList(Files.readAllLines(clean.toPath()).get(0).split("\u0001"))));
            assertEquals(list("car rental"), Files.readAllLines(err.toPath()));
        } finally {
            for (File file : Arrays.asList(stopWords, input, clean, err)) {
                file.delete();
            }
            for (File d = dir; !existed && !d.equals(made.getParentFile()); d = d.getParentFile()) {
                d.delete();
            }
        }
    }
}
