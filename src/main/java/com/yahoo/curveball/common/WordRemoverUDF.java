/*
 * A Pig eval function that takes a stop-word file path in the first tuple field and a phrase in
 * the second, and returns the phrase followed by the same phrase with its stop words removed. The
 * file path is fixed by the first call, and the stop-word set is filled at most once per instance,
 * so later calls reuse that state whatever path they pass. The two phrases are joined by the \001
 * control character.
 */
package com.yahoo.curveball.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class WordRemoverUDF extends EvalFunc<String>
{
    /**
     * Set after the first load attempt, whether it succeeded or not, so the file is never re-read
     * by this instance.
     */
    boolean setInitialised = false;
    boolean fileInitialised = false;
    boolean fileExists = false;
    Set<String> stopWordSet = new HashSet<String>();
    File stopWordFile = null;

    @Override
    public String exec(Tuple input) throws IOException
    {
        FileReader inputReader = null;
        BufferedReader reader = null;
        String line = null;
        
        String inputQueryFile ="";

        if(input.get(0) != null) {
            inputQueryFile = input.get(0).toString();
        }

        // Only the first call's path counts; any different path in later tuples is ignored.
        if (!fileInitialised) {
            stopWordFile = new File(inputQueryFile);
            fileInitialised = true;
            // If the file is missing on the first call, the set stays empty for good and every
            // token is kept.
            fileExists = stopWordFile.exists();
        }

        if (fileExists && !setInitialised) {
            try {
                inputReader = new FileReader(stopWordFile);
                reader = new BufferedReader(inputReader);
                while ((line=reader.readLine()) != null) {
                    stopWordSet.add(line);
                }
            } catch (Throwable e) {
                System.err.println("Reading failed: " + e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    System.err.println("Error in closing file handle " + e);
                }
            }
            setInitialised = true;
        }

        System.out.println("Size of the stopword set: " + stopWordSet.size());

        // The stop-word set is loaded before this check, so even a null phrase triggers loading.
        if (input.get(1) == null) {
            return null;
        }

        String biddedTerm = input.get(1).toString();

        System.out.println("Reading " + biddedTerm);
        // Runs of spaces, periods and commas count as one separator, and limit -1 keeps trailing
        // empties: "cheap flights." gives "cheap", "flights" and "".
        String[] tokens = biddedTerm.split("( |\\.|,)+", -1);

        StringBuilder sb = new StringBuilder();

        String word = "";
        for(int i=0 ; i<tokens.length ; i++) {
            word = tokens[i];
            // The match is exact and case-sensitive; an empty token is dropped only if the file
            // held a blank line.
            if(!stopWordSet.contains(word)) {
                sb.append(word).append(" ");
            }
        }
        String termWithoutStopWord = sb.toString().trim();

        // With "the" in the set, "the best hotel" gives "the best hotel\001best hotel".
        String ret = biddedTerm + "\001" + termWithoutStopWord;
        return ret;
    }
}
