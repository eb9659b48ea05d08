/*
 * Pig UDF returning "TRUE" when both fields match once whitespace is removed and case ignored, or
 * when either is null, and "FALSE" otherwise.
 */
package com.yahoo.curveball.common;

import java.io.IOException;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class FilterSplitjoin extends EvalFunc<String>{
  
  public String exec(Tuple input) throws IOException {
    
    try {
      
      String col1 = (String)input.get(0);
      String col2 = (String)input.get(1);
      
      if (col1 ==null || col2 == null)
        return "TRUE";
      
      String col1Tmp = col1.replaceAll("\\s+", "");
      String col2Tmp = col2.replaceAll("\\s+", "");
      
      if (!col1Tmp.equalsIgnoreCase(col2Tmp))
        return "FALSE";
      else
        return "TRUE";
           
      
    } catch(Exception e) {
      System.err.println("Failed to process input; error - " + e.getMessage());
      // Reached e.g. when a field is not a String and the cast fails.
      return null;
    }    
  }
}
