/*
 * Builds and sends one form-encoded HTTP request on a shared three-thread pool. A caller chains
 * create, an optional setUsePost, addParam and withCallback, then calls execute; the request
 * fields are read only when the pool thread runs. GET requests put the parameters in the query
 * string and POST requests put them in the body. The outcome reaches the callback on the pool
 * thread, not the main thread.
 */
package com.nortalix.common.http;

import android.net.http.AndroidHttpClient;

import com.nortalix.common.async.AsyncResult;
import com.nortalix.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper {

	private volatile HttpRunnable runnable; 
	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	private String url;
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private AsyncResult<HttpResponse> callback;
	private boolean usePost;
	
	/**
	 * Buffers the whole entity in memory and decodes it as UTF-8; it returns null if reading
	 * fails.
	 */
	public static String readResponseBody(HttpResponse response) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		String html;
		try {
			response.getEntity().writeTo(output);
			html = new String(output.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			html = null;
		}	
		return html;
	}		
	
    private HttpHelper(String url) {
		this.url = url;
	}
    
    public static HttpHelper create(String url) {
    	return new HttpHelper(url);
    }
    
    public HttpHelper setUsePost() {
    	this.usePost = true;
    	return this;
    }
    
    public HttpHelper addParam(String name, Object value) {
    	// The value is stored as its toString text, so a null value throws here.
    	params.add(new BasicNameValuePair(name, value.toString()));
    	return this;
    }
    
    public HttpHelper withCallback(AsyncResult<HttpResponse> callback) {
    	this.callback = callback;
    	return this;
    }
    
	public void execute() {
		runnable = new HttpRunnable();
		executor.submit(runnable);
	}
	
	private class HttpRunnable implements Runnable {
		private AndroidHttpClient client = AndroidHttpClient.newInstance("AndroidClient");
		@Override
		public void run() {
			try {
				HttpUriRequest request;
				if (!usePost) {
					String targetUrl = url;
					if (params.size() > 0) {
						// For example, params q="a b" and n=2 give url?q=a+b&n=2.
						String paramStr =  URLEncodedUtils.format(params, "utf-8");
						targetUrl = url + "?" + paramStr; 
					}
					Log.logDebug("Http", "Getting " + targetUrl);
					request = new HttpGet(targetUrl);
				} else {
					request = new HttpPost(url);
					Log.logDebug("Http", "Posting " + url);
					UrlEncodedFormEntity e = new UrlEncodedFormEntity(params, "utf-8");
					((HttpPost)request).setEntity(e);
				}
				HttpResponse response = client.execute(request);
				if (callback != null) {
					if (response == null) {
						callback.onError(new Exception("Unknown problem"));
					} else {
						callback.onSuccess(response);
					}
				}
			} catch (Exception e) {
				// Exceptions thrown by onSuccess itself are also caught here and passed to
				// onError.
				if (callback != null) {
					callback.onError(e);
				} else {
					Log.logErrorWithThrowable("Http", "Request failed", e);
				}
			} finally {
				// Each run owns its own client, so the client is closed whatever the outcome.
				client.close();
			}
		}
		
	}

}
