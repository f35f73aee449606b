/*
 * Sends a POST request to the given URL with 10-second connect and read timeouts, and returns the
 * response body as one trimmed string with its line breaks removed. A protocol or I/O failure
 * returns "fail", and so does a failure to close the stream.
 */
package com.cylara.phoneinvaders;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPGet
{
	private static final String TAG = "com.cylara.geoswordlite.HTTPGet";
	
	public static String GetURL(String URL)
	{
		String response = "";
		HttpClient httpClient;
		HttpPost httpPost;

		HttpParams httpParams = new BasicHttpParams();

		// Both values are in milliseconds: up to 10 s to connect, and up to 10 s waiting between
		// reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		
		httpClient = new DefaultHttpClient(httpParams);
		
		httpPost = new HttpPost(URL);	
		InputStream ins = null;
		try
		{
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			ins = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF8"), 8192);
			
			StringBuilder sb = new StringBuilder();
			String line = "";
			// readLine drops line terminators, so the lines are joined with no separator; a body
			// of "a\nb" becomes "ab".
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
			
			response = sb.toString();
			response = response.trim();
		}
		catch (ClientProtocolException e)
		{
			Log.e(TAG, "ClientProtocolException in HTTPGet");
			response = "fail";
		}
		catch (IOException e)
		{
			// response is still empty when this is logged, because it is only assigned after the
			// whole body has been read.
			Log.e(TAG, "IOException in HTTPGet" + ":" + URL + " response:" + response);			
			response = "fail";
		}
		finally
		{
			if (ins != null)
			{
				try
				{
					ins.close();
				}
				catch (IOException i)
				{
					Log.e(TAG, "IOException closing stream in HTTPGet");			
					// A failed close replaces a body that was already read successfully with
					// "fail".
					response = "fail";
				}
			}
		}
		// When the method returns, the result is either the trimmed body, which may be empty, or
		// "fail".
		return response;
	}
}
