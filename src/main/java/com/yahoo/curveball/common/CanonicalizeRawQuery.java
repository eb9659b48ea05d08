/*
 * Pig UDF that returns a raw query's phrase-canonical and exact-canonical forms from Canon, joined
 * by a tab.
 */
package com.yahoo.curveball.common;

import java.io.IOException;

import lib.Canon;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

/**
* Apply canon tool for each row in <raw query>
* Output query phrase_canon exact_canon
*
*/

public class CanonicalizeRawQuery extends EvalFunc<String> {
   private Canon canon;

   /**
    * Field 0 is passed to Canon.init only on the first call, when this instance's Canon is built;
    * field 1 is the raw query. A null query, or any exception during canonicalizing, returns null
    * instead of failing the Pig job.
    */
   @Override
   public String exec(Tuple input) throws IOException {

       if (canon == null) {
           canon = new Canon();
           canon.init((String)input.get(0));
       }

       if (input == null || input.size() == 0) {
           return null;
       }

       try {
           String rawQuery = (String) input.get(1);
           
           if (rawQuery == null) {
               return null;
           }

           String phraseCanon = canon.getPhraseForm(rawQuery, 0);
           String exactCanon = canon.getCanonForm(rawQuery, 0);
           String phraseCanonPlusExactCanon = phraseCanon + "\t" + exactCanon;
           return phraseCanonPlusExactCanon;
       } catch (Exception e) {
           System.err.println("Failed to process input; error - " + e.getMessage());
           return null;
       }
   }
}
