/*
 * Sends form-encoded POST requests synchronously through the HTTP client inside one shared
 * AsyncHttpClient and returns the response body as text. A static map keyed by a caller-chosen
 * request key tracks requests in flight. A newer post with the same key, or a call to
 * abortRequest, aborts the earlier request, and all access to the map is synchronized on the
 * class. Every exception is swallowed and replaced by the JSONERR body, so callers always get text
 * back. dopost logs the request and response, then parses that text into a JSONObject.
 */
package fm.huisheng.hsnewapp.api;

import com.loopj.android.http.AsyncHttpClient;

import fm.huisheng.hsnewapp.util.MyLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HSRequest {

	/**
	 * Uses the same success/error shape that ApiResponse reads, with success given as a JSON
	 * boolean false.
	 */
	public static final String JSONERR = "{\"success\":false, \"error\" : \"网络链接错误, 无法发送请求\"}";
	/**
	 * Holds at most one request per key and is guarded by the HSRequest class lock.
	 */
	private static HashMap<String, HttpPost> mHttpPosts = new HashMap<String, HttpPost>();
	private static HSRequest mHsRequest = new HSRequest();
	private AsyncHttpClient sHttpClient = new AsyncHttpClient();

	private HSRequest() {
	}

	public static HSRequest getInstance() {
		return mHsRequest;
	}

	public AsyncHttpClient getAsyncHttpClient() {
		return sHttpClient;
	}

	/**
	 * A null or empty key is ignored, because post never registers such keys.
	 */
	public static synchronized void abortRequest(String requestKey) {
		if (requestKey == null || requestKey.equals("")) {
			return;
		}
		if (mHttpPosts.containsKey(requestKey)) {
			MyLog.task("[HTTP ABORT] " + requestKey);
			mHttpPosts.get(requestKey).abort();
			mHttpPosts.remove(requestKey);
		}
	}

	public static String post(String requestKey, String url,
			Map<String, String> params) {
		String ret = "";
		// 建立HttpPost连接流
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		if (params != null) {
			Set<String> keySet = params.keySet();
			// Each map entry becomes one form field, in the order of the map's key set.
			for (Iterator<String> i = keySet.iterator(); i.hasNext();) {
				String key = i.next();
				nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
			}
		}
		try {
			// 取得HttpPost对象
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

			if (requestKey != null && !requestKey.equals("")) {
				synchronized (HSRequest.class) {
					// 去除同样标识的请求
					if (mHttpPosts.containsKey(requestKey)) {
						// The replaced request may still be executing on another thread; if its
						// execute then throws, that call falls into the catch blocks and returns
						// JSONERR.
						mHttpPosts.get(requestKey).abort();
					}
					// 放入新标识请求
					mHttpPosts.put(requestKey, httpPost);
				}
			}

			// 取得HttpResponse对象
			HttpResponse httpResp = getInstance().getAsyncHttpClient()
					.getHttpClient().execute(httpPost);
			// The execute call above blocks the current thread until the response arrives.
			HttpEntity httpEntity = httpResp.getEntity();
			ret = EntityUtils.toString(httpEntity);
			httpResp.getEntity().consumeContent();

			// 丢弃已执行的请求 (only this post's own entry: a newer post may have replaced it)
			if (requestKey != null && !requestKey.equals("")) {
				synchronized (HSRequest.class) {
					if (mHttpPosts.get(requestKey) == httpPost) {
						mHttpPosts.remove(requestKey);
					}
				}
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			ret = JSONERR;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			ret = JSONERR;
		} catch (IOException e) {
			e.printStackTrace();
			ret = JSONERR;
		} catch (Exception e) {
			// Any other failure, such as an invalid URL rejected by the HttpPost constructor, also
			// maps to JSONERR.
			e.printStackTrace();
			ret = JSONERR;
		}
		MyLog.i("HTTP RESPONSE>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		try {
			// Pretty-prints with an indent of four. A body that is not a JSON object only prints a
			// stack trace here and is still returned unchanged.
			MyLog.i(new JSONObject(ret).toString(4));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyLog.i("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		return ret;
	}

	public static JSONObject dopost(String requestKey, String url,
			Map<String, String> params) {
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
				String key = i.next();
				sb.append("[").append(key).append(":").append(params.get(key))
						.append("]\n");
			}
		}
		MyLog.i("HTTP REQUEST>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		MyLog.i("URL:(" + url + "), WITH PARAMS:\n" + sb.toString());
		MyLog.i("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		JSONObject json = null;
		try {
			// A non-JSON body yields null, while network failures yield the parsed JSONERR object,
			// whose success is false.
			json = new JSONObject(post(requestKey, url, params));
		} catch (JSONException e) {
			json = null;
		}
		return json;
	}

	/**
	 * Reads every line with the platform default charset and joins them without separators, so
	 * "a\nb" becomes "ab".
	 */
	public static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return JSONERR;
		} finally {
			// A return inside finally replaces any earlier result, so a failure while closing also
			// gives JSONERR, even after a complete read.
			try {
				is.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				return JSONERR;
			}
		}

		return sb.toString();
	}
}
