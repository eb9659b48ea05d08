/*
 * Pig function that URL-decodes the first field as UTF-8 and returns it lowercased and trimmed;
 * null, missing or blank input returns null.
 */
package com.yahoo.curveball.common;

import java.io.IOException;
import java.net.URLDecoder;

import org.apache.pig.EvalFunc;
import org.apache.pig.data.Tuple;

public class URLDecode extends EvalFunc<String>{

    @Override
    public String exec(Tuple input) throws IOException {
      if (input == null || input.size() == 0) return null;

      if (input.get(0) == null) return null;
      String dec;
      String query = input.get(0).toString().trim();
      if(query.length()==0) return null;
      try {
        dec = URLDecoder.decode(query, "UTF-8");
      } catch (IllegalArgumentException e) {
        dec = query;
      }
      return dec.toLowerCase().trim();
    }
}
