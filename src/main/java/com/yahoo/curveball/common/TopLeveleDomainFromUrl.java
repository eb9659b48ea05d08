/*
 * Parses a fixed sample URL with the Commons HttpClient URI class and prints only its host part; a
 * malformed URL raises URIException.
 */
package com.yahoo.curveball.common;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

public class TopLeveleDomainFromUrl {

    public static void main(String[] args) throws URIException {
        String url = "http://www.wellsfargo.com/online-banking";

        
        URI uri = new URI(url);
        String host = uri.getHost();
        
        System.out.println(host);
        
    }



}
