/*
 * Fetches a URL with an HTTP GET through the Apache client and returns the body as a stream, a
 * string or a parsed DOM document. getString and getXml both go through getInputStream, which
 * builds its client from vrniHttpParametre, and each of them closes the stream it gets back.
 */
package com.obletix.help;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;

public class HttpHelper {
	
	/**
	 * Each call builds a new client with 5 s timeouts. The caller must close the returned stream.
	 * A status outside 2xx throws, so an error page is never returned as content.
	 */
	public static InputStream getInputStream(String url) throws Exception {
		HttpParams httpParameters = vrniHttpParametre();
		HttpClient httpClient = new DefaultHttpClient(httpParameters);
	
		URI endpoint = new URI(url);
		HttpGet httpget = new HttpGet(endpoint);

		HttpResponse httpResponse;
		httpResponse = httpClient.execute(httpget);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new Exception("HTTP response code " + statusCode);
		}
		HttpEntity respEntity = httpResponse.getEntity();
		return respEntity.getContent();
	}
	
	/**
	 * streamToString reads the body to its end and closes the stream.
	 */
	public static String getString(String url) throws Exception {
		InputStream is = getInputStream(url);
		return streamToString(is);
	}
	
	/**
	 * Parses the body with external general and parameter entities, external DTD loading and
	 * entity expansion switched off; the stream is closed in finally even when parsing throws.
	 */
	public static Document getXml(String url) throws Exception  {
		
		InputStream is = getInputStream(url);
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc;
        try {
            doc = builder.parse(is);
        } finally {
            is.close();
        }
        
        return doc;
	}
	
	/**
	 * Ignores a ParserConfigurationException so that a feature a parser doesn't know about doesn't
	 * stop the factory setup.
	 */
	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}
	}
	
	/**
	 * Reads one byte at a time into a growable buffer until read returns -1, then closes both
	 * streams.
	 */
	private static String streamToString(InputStream is) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(is);
	    ByteArrayBuffer baf = new ByteArrayBuffer(100);
	    int current = 0;
	    while ((current = bis.read()) != -1) {
	       baf.append((byte) current);
	    }
	    
	    // The bytes are decoded with the platform's default charset.
	    String str = new String(baf.toByteArray());
		bis.close();
	    is.close();
	    
	    return str;
	}
	
	
	/**
	 * Builds new parameters on each call: 5,000 ms to connect and 5,000 ms to wait for data on the
	 * socket.
	 */
	public static HttpParams vrniHttpParametre() {
        HttpParams httpParameters = new BasicHttpParams();
        int connection_timeout = 5000;
        int socket_timeout = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, connection_timeout);
        HttpConnectionParams.setSoTimeout(httpParameters, socket_timeout);
 
        return httpParameters;
	}	

}
