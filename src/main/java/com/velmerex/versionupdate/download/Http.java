/*
 * Static helpers for one-shot HTTP calls with Apache HttpClient. post sends a JSON body and get
 * fetches a URI, and both return the response body as UTF-8 text. Each call builds its own client
 * with 30-second connect and read timeouts and shuts its connection manager down in finally, so no
 * state is shared between calls. A status other than 200 becomes an UpdateException that carries
 * the HTTP status code and reason phrase. Protocol and I/O failures become
 * ERROR_NETWORK_TRANSMISSION, so callers handle a single exception type.
 */
package com.velmerex.versionupdate.download;

import com.velmerex.versionupdate.UpdateException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class Http {
	public enum Type
	{
		POST,
		GET
	}
	
	/**
	 * Only static members are used, so instances are never created.
	 */
	private Http() {}
	
	public static final String FAIL = "fail";
	public static final String SUEECSS = "success";
	/**
	 * Milliseconds, as HttpClient expects for CONNECTION_TIMEOUT and SO_TIMEOUT.
	 */
	public static final int TIMEOUT = 30 * 1000;
	
	public static final String CONTENT_TYPE = "Content-type";
	public static final String CONTENT_TYPE_XML = "application/xml";
	public static final String CONTENT_TYPE_JSON = "application/json";
	
	public static String post(String uri, String json) 
				throws UpdateException{
		
		HttpPost request = new HttpPost(uri);
		// Declares a JSON request and asks for a JSON reply.
		request.setHeader("Accept", "application/json");
        request.setHeader(CONTENT_TYPE, CONTENT_TYPE_JSON);  
        HttpClient client = null;
        HttpResponse httpResponse = null;
        
        try {
        	// Encoding the body as UTF-8 can throw UnsupportedEncodingException, which is caught
        	// below.
        	StringEntity se = new StringEntity(json,"UTF-8");            
            request.setEntity(se);            
            client = new DefaultHttpClient();
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);  
            client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
            httpResponse = client.execute(request);             
            StatusLine status = httpResponse.getStatusLine();                
            // Only 200 counts as success; any other status, including other 2xx codes, goes to the
            // exception branch.
            if(status.getStatusCode() == HttpStatus.SC_OK) {
                // The body is read fully here, before finally shuts the connection manager down.
                return EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
            } else {
            	// The HTTP status itself becomes the exception's error code, e.g. 404 with "Not
            	// Found".
            	throw new UpdateException(status.getStatusCode(), status.getReasonPhrase());
            }            
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, e.getMessage());
		} finally {
        	if (client != null) {
                // Shutting down the manager closes this call's connections, since every call makes
                // a new client.
                client.getConnectionManager().shutdown();          
        	}
        	if (request != null) {
        		request.abort();
        		request = null;
        	}
        	client = null;
        	httpResponse = null;
        }
	}

	public static String get(String username, String password, String uri)
			throws UpdateException {
		// Stays empty when a 200 response has no entity.
		String result = "";
		HttpClient client = null;
		HttpGet get = null;
		HttpResponse httpresponse = null;
		
		try {
			client = new DefaultHttpClient();
			// 请求超时
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
			// 读取超时
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);        	
        	get = new HttpGet(uri);
        	httpresponse = client.execute(get);
        	final StatusLine status = httpresponse.getStatusLine();
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity resEntity = httpresponse.getEntity();                
                if (resEntity != null) {
                	result = EntityUtils.toString(resEntity, "UTF-8");                    
                } 
            } else {
            	throw new UpdateException(status.getStatusCode(), status.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new UpdateException(UpdateException.ERROR_NETWORK_TRANSMISSION, e.getMessage());
		} finally {
        	if (client != null) {
        		 client.getConnectionManager().shutdown();
        	}        	
        	if (get != null) {
        		// Aborting after shutdown makes sure the request holds no connection whatever path
        		// the call took.
        		get.abort();
            }
        	
        	httpresponse = null;
        	client = null;
        	get = null;
        }
        return result;        
	}
}
