/*
 * Pig UDF turning the query in field 1 into Canon's phrase form with option 0; a null query, empty
 * tuple or thrown exception yields null.
 */
package com.yahoo.curveball.common;

import java.io.IOException;

import lib.Canon;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

@SuppressWarnings("deprecation")
public class GetPhraseCanon extends EvalFunc<String>{

  private Canon canon;

  @Override
  public String exec(Tuple input) throws IOException {            
    
    // One Canon per UDF instance, set up from field 0 at the first exec and kept for all later
    // rows.
    if (canon == null) {
      canon = new Canon();
      canon.init((String)input.get(0));
    }       
    
    if (input == null || input.size() == 0) {
      return null;
    }

    try {
      String query = (String) input.get(1);
      
      if (query == null) {
        return null;
      }

      String phraseCanon = canon.getPhraseForm(query, 0);
      return phraseCanon;
    } 
    catch (Exception e) {
      System.err.println("Failed to process input; error - " + e.getMessage());
      return null;
    }
  }

}
