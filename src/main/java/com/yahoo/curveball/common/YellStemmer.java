/*
 * A Pig eval function that rewrites the text in the first tuple field as its stems, using the Yell
 * library. Each call initialises the library from a libyell directory under the process's PWD and
 * opens English. It then tokenizes the text and releases the language and the library in a finally
 * block, so no library state survives between calls. Tokens of types 1, 2 and 255 are dropped.
 * Each other token contributes its first stem, or its original text if it has none, and these are
 * joined by single spaces.
 */
package com.yahoo.curveball.common;

import com.yahoo.yell.YellAPI;
import com.yahoo.yell.YellException;
import com.yahoo.yell.YellLang;
import com.yahoo.yell.YellToken;
import com.yahoo.yell.YellTokenIterator;
import com.yahoo.yell.YellTokenList;
import com.yahoo.yell.YellTokenizationAction;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class YellStemmer extends EvalFunc<String> {

    /**
     * One trailing copy of this separator is removed after the token loop.
     */
    private static final String TOKENIZE_DELIMITER = " "; 

    private YellAPI yellApi;
    private YellLang yellLang;


    @Override
    public String exec(Tuple input) throws IOException {
        // A null or empty tuple returns null before the library is touched.
        if (input == null || input.size() == 0) {
            return null;
        }

        try {
            // Setup runs on every call because cleanup frees the library at the end of each call.
            setup();
            String query = (String) input.get(0);
            System.out.println("processing query: " + query);
            return tokenize(query);

        } catch (YellException e) {
            // YellException is not an IOException, so it is wrapped to leave the method signature
            // unchanged.
            throw new RuntimeException(e);
        } finally {
            try {
                // Cleanup errors are printed, not rethrown, so they never replace the returned
                // value or the original exception.
                cleanup();
            } catch (YellException e) {
                e.printStackTrace();
            }
        }
    }

    // SETUP 
    private void setup() throws YellException {
        // If PWD is unset, string concatenation yields the root path "null/libyell".
        String pwd   = System.getenv("PWD");
        String yellRootDir = pwd  + "/libyell";
        String yellConfFile = "libyell.config";
        System.out.println("** Yell Root: " + yellRootDir);
        System.out.println("** Yell Conf: " + yellConfFile);

        yellApi = new YellAPI();
        yellApi.yellInit(yellRootDir, yellConfFile, 0);

        yellLang = yellApi.yellLangOpen("en");
    }

    // CLEANUP
    private void cleanup() throws YellException {
        // The language handle is closed before the library is freed, the reverse of the order in
        // setup.
        if (yellLang != null) {
            try {
                yellApi.yellLangClose(yellLang);
            } catch (YellException e) {
                System.err.println("** Failed to close YellLang");
                throw e;
            }
        }

        try {
            yellApi.yellFree();
        } catch (YellException e) {
            System.err.println("** Failed to free YellAPI");
            throw e;
        }
    }

    // Simple Tokenizer
    private String tokenize(String input) throws UnsupportedEncodingException, YellException {
        YellTokenizationAction opts = new YellTokenizationAction();

        // options for tokenization
        opts.segmentationOption = 0;
        // The option numbers are passed to the library unchanged; segmentation starts at 0 and has
        // the value 2 ORed into it.
        opts.segmentationOption |= 2;

        opts.transformationOption = new int[1];
        opts.transformationOption[0] = 0;
        opts.normalizationOption = 4;
        opts.stemOption = 8;
        opts.posOption = 2;

        System.out.println("tokenizing " + input);

        // tokenize
        YellTokenList tokenList = yellApi.yellTextTokenize(yellLang, opts, input);
        YellTokenIterator iter = tokenList.yellTokenListGetFirst();

        YellToken token;

        StringBuilder tokens = new StringBuilder();
        // Both branches must call yellTokenIterNext; without it the same token would be read
        // forever.
        while ((token = iter.yellTokenIterGetToken()) != null) {
            int type = token.yellTokenGetType();
            System.out.println("Inside while loop, token type is "+ type);
            // Skipped tokens add neither text nor a separator.
            if(type ==1  || type == 2 || type == 255){
                iter.yellTokenIterNext();
                continue;
            }

            if (token.yellTokenGetNumStems() > 0) {
                tokens.append(token.yellTokenGetStem(0));
            }else{
                tokens.append(token.yellTokenGetOriginal());
            }
            tokens.append(TOKENIZE_DELIMITER);
            iter.yellTokenIterNext();
        }

        // This drops the single trailing separator, so "a b " becomes "a b"; the length check
        // keeps an empty input from deleting past the start.
        if(tokens.length() > 0 && TOKENIZE_DELIMITER.length() > 0){
            tokens.deleteCharAt(tokens.length()-1);
        }

        String stemmedQuery = tokens.toString();
        System.out.println("User query: "+ input + " stemmedQuery " + stemmedQuery);
        return stemmedQuery;
    }
}
