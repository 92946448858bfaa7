/*
 * Keeps the push-server endpoints and credentials as static state and sends GET requests to them.
 * setGcmServerUrl() must run first: it picks a base URL and a credential set by mode name,
 * switches the payment SDK's sandbox mode, lets a local server URL override the base, and derives
 * the register, unregister and replace endpoints that the getters then return. doHttpsGet()
 * encodes a map into a query string and sends it through one lazily built client that all calls
 * share.
 */
package org.lanvalix.mmct.parentapp.model.portal;

import com.hktpayment.tapngosdk.TapNGoSdkSettings;

import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.lanvalix.mmct.parentapp.ParentApp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ServerClient {
	private  static String registerMethod = "";
	private  static String unregisterMethod = "";
	private  static String replaceMethod = "";
	
	private  static String apiusername;
	private  static String apipassword;
	private  static String senderId;
	private  static String forceUpgradeLink = "";

	//TNG checking API parameters
	private  static String querySchoolTngAuthApiUsername = "";
	private	 static String querySchoolTngAuthApiPassword = "";
	
	/**
	 * Index 0 serves both PROD and STAG, index 1 UAT and index 2 DEV.
	 */
	private static String[] GcmServerUrl = {
			"https://push.parentportal.example/",
			"http://flipped.uat.parentportal.example/",
			"http://10.87.60.82:8080/" };

	/***
	 * Push Server HTTP client
	 */
	private static HttpClient client = null;
	
	/***
	 * Push Server HTTP get request
	 */
	public synchronized static String doHttpsGet(HashMap<String, String> data,
			String postData, String url) throws Exception {

		// postData is passed as the charset name given to URLEncoder, not as a body. For example,
		// {"a": "x y"} with "UTF-8" gives the query a=x+y.
		String payload = getRequestData(data, postData).toString();
		String result = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 3000);
		// The shared client keeps the params of whichever call built it; setting httpParams on the
		// request below applies the 3-second timeouts to this request as well.
		HttpClient httpClient = initHttpClient(httpParams);
		HttpGet req = new HttpGet(url + "?" + payload);
		req.addHeader("Content-Type", "text/xml");
		req.setParams(httpParams);
		HttpResponse res;
		try {
			res = httpClient.execute(req);
		} catch(UnknownHostException ext) 
		{ 
			// Network failures are rethrown as plain Exception, so callers cannot catch them by
			// type.
			throw new Exception("Unable to access" + ext.getLocalizedMessage());
		} 		
		catch (SocketException e1) {
			throw new Exception(e1.getLocalizedMessage());
		}
		int statusCode = res.getStatusLine().getStatusCode();

		if (statusCode == HttpStatus.SC_OK) {
			HttpEntity entity = res.getEntity();
			result = EntityUtils.toString(entity);
		} else {
			// The shared client's one connection is freed only once the body is read.
			EntityUtils.consume(res.getEntity());
			throw new Exception("StatusCode is " + statusCode );
		}
		return result;
	}
	
	/**
	 * 把从map中过来的键值对变成url里需要的字符串
	 */
	private static StringBuffer getRequestData(Map<String, String> data,
			String encodePrefix) {
		StringBuffer requestData = new StringBuffer();
		try {
			// Keys are appended unencoded and values encoded; the HashMap gives no fixed pair
			// order. A null value or an unknown charset name ends up as IllegalArgumentException.
			for (Map.Entry<String, String> map : data.entrySet()) {
				requestData.append(map.getKey()).append("=")
						.append(URLEncoder.encode(map.getValue(), encodePrefix))
						.append("&");
			}
			// This drops the trailing '&'. For an empty map an empty string is returned.
			if (requestData.length() > 0) {
				requestData.deleteCharAt(requestData.length() - 1);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return requestData;
	}
	
	/**
	 * This returns the shared client when it is set; otherwise it builds a client with these
	 * params and keeps it as the shared client.
	 */
	public synchronized static HttpClient initHttpClient(HttpParams httpParams) {
		// Later calls get the client built on the first call, whatever params they pass.
		if (client == null) {
			client = new DefaultHttpClient(httpParams);
		}
		return client;
	}
	
	
	public static void setGcmServerUrl(String GcmServerMode)
	{
		String httpsServerUrl="";
		// A null mode throws NullPointerException here. A mode matching none of the four leaves
		// the base empty and the credentials as they were, so without a local server URL the
		// endpoints become bare relative paths such as push_notification/registertoken.
		if(GcmServerMode.equals("PROD"))
		{
			// prod server
			httpsServerUrl = GcmServerUrl[0];
			
			apiusername = "YOUR_PUSH_API_USERNAME";
			apipassword = "YOUR_PUSH_API_PASSWORD";
			//gcm project id
			senderId = "YOUR_PROD_GCM_SENDER_ID";
			forceUpgradeLink = GcmServerUrl[0];
			
			TapNGoSdkSettings.setSandboxMode(false);
			
			querySchoolTngAuthApiUsername = "YOUR_TNG_AUTH_API_USERNAME";
			querySchoolTngAuthApiPassword = "YOUR_PROD_TNG_AUTH_API_PASSWORD";
			
		}else if(GcmServerMode.equals("UAT"))
		{
			// test server  UAT
			httpsServerUrl = GcmServerUrl[1];
			
			apiusername = "YOUR_TEST_PUSH_API_USERNAME";
			apipassword = "YOUR_TEST_PUSH_API_PASSWORD";
			senderId = "YOUR_TEST_GCM_SENDER_ID";
			forceUpgradeLink = GcmServerUrl[1];

			TapNGoSdkSettings.setSandboxMode(true);
			
			querySchoolTngAuthApiUsername = "YOUR_TNG_AUTH_API_USERNAME";
			querySchoolTngAuthApiPassword = "YOUR_TEST_TNG_AUTH_API_PASSWORD";
			
		}else if(GcmServerMode.equals("DEV"))
		{
			// test server  DEV
			httpsServerUrl = GcmServerUrl[2];
			
			apiusername = "YOUR_TEST_PUSH_API_USERNAME";
			apipassword = "YOUR_TEST_PUSH_API_PASSWORD";
			senderId = "YOUR_TEST_GCM_SENDER_ID";
			forceUpgradeLink = GcmServerUrl[2];
			
			TapNGoSdkSettings.setSandboxMode(true);
			
			querySchoolTngAuthApiUsername = "YOUR_TNG_AUTH_API_USERNAME";
			querySchoolTngAuthApiPassword = "YOUR_TEST_TNG_AUTH_API_PASSWORD";

			
		}
		else if(GcmServerMode.equals("STAG"))
		{
		
			// STAGING server
				httpsServerUrl = GcmServerUrl[0];
				
				apiusername = "YOUR_PUSH_API_USERNAME";
				apipassword = "YOUR_PUSH_API_PASSWORD";
				senderId = "YOUR_PROD_GCM_SENDER_ID";
				forceUpgradeLink = GcmServerUrl[0];

				TapNGoSdkSettings.setSandboxMode(false);
				
				querySchoolTngAuthApiUsername = "YOUR_TNG_AUTH_API_USERNAME";
				querySchoolTngAuthApiPassword = "YOUR_PROD_TNG_AUTH_API_PASSWORD";
				
				
		
		}
			
		// A local server URL replaces the mode's base for any mode and also becomes the base of
		// the force-upgrade link.
		if (ParentApp.getLocalServerUrl() != null) {
			httpsServerUrl = ParentApp.getLocalServerUrl() + "/";
			forceUpgradeLink = httpsServerUrl;
		}
		registerMethod = httpsServerUrl + "push_notification/registertoken";
		unregisterMethod = httpsServerUrl + "push_notification/unregistertoken";
		replaceMethod = httpsServerUrl + "push_notification/replacetoken";
	}

	public static String getRegisterMethod() {
		return registerMethod;
	}

	public static String getUnregisterMethod() {
		return unregisterMethod;
	}

	public static String getReplaceMethod() {
		return replaceMethod;
	}

	public static String getApiusername() {
		return apiusername;
	}

	public static String getApipassword() {
		return apipassword;
	}

	public static String getSenderId() {
		return senderId;
	}

	public static String getForceUpgradeLink() {
		
		// Before setGcmServerUrl() has run, this returns only the path
		// forceupgrade/queryappversion.
		return forceUpgradeLink + "forceupgrade/queryappversion";
	}
	
	public static String getQuerySchoolTngAuthApiUsername()
	{
		return querySchoolTngAuthApiUsername;
	}

	public static String getQuerySchoolTngAuthApiPassword()
	{
		return querySchoolTngAuthApiPassword;
	}
	
	
}
