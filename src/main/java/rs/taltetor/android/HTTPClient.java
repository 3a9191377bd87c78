/*
 * Runs HTTP requests on AsyncTask background threads and hands each result to a Callback on the
 * main thread. When no callback is attached, it queues the result until setCallback replays it.
 * Each execute call creates a fresh AsyncHTTPRequest that carries the client's session cookie and
 * login token. requestHttp returns either the response body, or "FILE:" plus the path of a cached
 * download, or "" on any failure. The client's onData then keeps any new session cookie and routes
 * the result to onData, onFile or onError.
 */
package rs.taltetor.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPClient implements StringCallback {
	
	public interface Callback {
		public void onData(String data);
		public void onError(String error);
		public void onFile(String filename);
	}
	
	/**
	 * A result held while no callback is attached. The type is one of the three constants, and
	 * data is the body, the error text or the file path.
	 */
	private class CallbackRequest {
		final static int CB_DATA = 0;
		final static int CB_ERROR = 1;
		final static int CB_FILE = 2;
		
		public int type;
		public String data;		
		
		public CallbackRequest(int type, String data) {
			this.type = type;
			this.data = data;
		}
	}
	protected Context context;	
	protected Callback callback;
	/**
	 * Results are queued in arrival order and replayed in that same order by setCallback.
	 */
	protected ArrayList<CallbackRequest> requests;

    /**
     * Relative request paths are appended to this root. isServiceUrl also compares against it to
     * decide which requests receive the authorization and session headers.
     */
    protected static String rootUrl = "https://ws-test.store-backend.example/"; // test
	
	public HTTPClient(Callback callback, Context context) {
		this.callback = callback;
		this.context = context;
		requests = new ArrayList<HTTPClient.CallbackRequest>();
	}
	
	/**
	 * Setting null makes later results queue up. Setting a non-null callback delivers any queued
	 * results immediately, in order, and then starts a new empty queue.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
		
		if (requests.isEmpty() || callback==null)
			return;
		
		for (int i=0; i<requests.size(); i++) {
			CallbackRequest cbr = requests.get(i);
			
			if (cbr.type == CallbackRequest.CB_DATA)
				callback.onData(cbr.data);
			if (cbr.type == CallbackRequest.CB_ERROR)
				callback.onError(cbr.data);
			if (cbr.type == CallbackRequest.CB_FILE)
				callback.onFile(cbr.data);
		}
		
		requests = new ArrayList<HTTPClient.CallbackRequest>();
	}

	public class AsyncHTTPRequest extends AsyncTask<Object, Object, String> {
		
		/**
		 * Starts as the client's stored cookie. After a text request, it is overwritten with the
		 * cookie found in the response, or null if there was none. onPostExecute hands it back to
		 * the client.
		 */
		public String sessionCookie;
		public String loginToken;
		
		/**
		 * A non-empty action object is sent as a JSON POST body. An empty or null action produces
		 * a GET.
		 */
		protected String requestHttp(String url, JSONObject action, boolean isFile)  {

			String postData = "";

			if (action != null && action.length() > 0)
				postData = action.toString();

			HttpURLConnection serverConnection = null;
			File targetFile = null;
			
			try {				
				
				// The cache path is computed for every request, so text requests also trigger
				// cache trimming, although only file requests read or write the path.
				ImageCache cache = new ImageCache(context);
				targetFile = new File(cache.cachedPath(url));
				
				// File requests skip the network when the cached file already exists. Text
				// requests always fetch.
				if (!isFile || !targetFile.exists()) { // not cached, fetch from server

					URL requestUrl = new URL(url);

					Log.e("HTTP REQUEST", requestUrl.toString());

					serverConnection = (HttpURLConnection) requestUrl.openConnection();

					// The authorization header and the session values go only to URLs whose
					// protocol, host and port match the root, so image URLs on other hosts do not
					// receive them.
					if (isServiceUrl(requestUrl)) {
						String httpAuthToken = "{\"CompanyUid\":\"YOUR_COMPANY_UID\",\"UserName\":\"user@mail.example\",\"apiKey\":\"YOUR_API_KEY\"}";
						// NO_WRAP keeps line breaks out of the encoded text, which must fit into a
						// single header value.
						serverConnection.setRequestProperty("Authorization", "AuthSub token=\""+ Base64.encodeToString(httpAuthToken.getBytes("UTF-8"), Base64.NO_WRAP) + "\"");

						if (loginToken != null)
							serverConnection.setRequestProperty(".ASPXAUTH", loginToken);

						if (sessionCookie != null)
							serverConnection.setRequestProperty("Cookie", "ASP.NET_SessionId=" + sessionCookie);
					}

					if (postData.length() > 0) {

						serverConnection.setRequestMethod("POST");
						serverConnection.setRequestProperty("Content-Type", "application/json");

						// The length counts UTF-8 bytes, not characters. For example, {"a":"č"} is
						// 9 characters but 10 bytes.
						serverConnection.setRequestProperty("Content-Length",
								Integer.toString(postData.getBytes("UTF-8").length));

						Log.e("Sent headers", serverConnection.getRequestProperties().keySet().toString());

						serverConnection.setDoInput(true);
						serverConnection.setDoOutput(true);

						DataOutputStream os = new DataOutputStream(serverConnection.getOutputStream());
						Log.e("Sent Data", postData);
						os.write(postData.getBytes("UTF-8"));
						os.flush();
						os.close();
					} else {
						Log.e("Sent headers", serverConnection.getRequestProperties().keySet().toString());
						serverConnection.setDoInput(true);				
					}

					// HttpURLConnection throws an IOException here for error statuses, which sends
					// the request into the catch block that logs the error body.
					InputStream in = serverConnection.getInputStream();

					if (!isFile) {
						char buffer[] = new char[1024];
						StringBuffer body = new StringBuffer();
						InputStreamReader reader = new InputStreamReader(in);
						int readlen;
						while ((readlen = reader.read(buffer)) != -1) {
							body.append(buffer, 0, readlen);
						}
						in.close();

						int idx = 0;
						// The key at index 0 can be the status line with a null key. In that case
						// the scan starts at 1, because the loop below stops at the first null
						// key.
						if (serverConnection.getHeaderFieldKey(0) == null)
							idx = 1;

						String cookie = null;
						// When several matching Set-Cookie headers arrive, the last one wins.
						for (int i = idx; serverConnection.getHeaderFieldKey(i) != null; i++) {
							if (serverConnection.getHeaderFieldKey(i).equals("Set-Cookie")) {
								String value = serverConnection.getHeaderField(i);

								if (value.indexOf("ASP.NET_Sess") != -1)
									cookie = value;
							}
						}

						// Keeps just the value. For example, "ASP.NET_SessionId=abc; path=/"
						// splits on "=" to "abc; path" and then on ";" to "abc".
						if (cookie != null) {
							cookie = cookie.split("=")[1];
							cookie = cookie.split(";")[0];
						}
						sessionCookie = cookie;

						Log.e("Headers", serverConnection.getHeaderFields().keySet().toString());

						return body.toString();
					} else {
	                    byte[] chunk = new byte[1024];
	                    int chunkLen;
	            		            		
	            		// The download is written to a "-new" sibling file and renamed afterwards,
	            		// so a partly written download never sits at the cached path, which the
	            		// exists check above would treat as complete.
	            		File tempFile = new File(targetFile.getAbsolutePath() + "-new");
	            		FileOutputStream outputStream = new FileOutputStream(tempFile);
	            		while ((chunkLen = in.read(chunk)) != -1) {
	            			outputStream.write(chunk, 0, chunkLen);
	            		}
	            		in.close();
	            		outputStream.close();
	
	            		tempFile.renameTo(targetFile);
						
						return "FILE:" + targetFile.getAbsolutePath();
					}
					
				} else {
					
					Log.e("Cache HIT", targetFile.getAbsolutePath());
					
					// Cache hits use the same "FILE:" prefix, so callers cannot tell a hit from a
					// fresh download.
					return "FILE:" + targetFile.getAbsolutePath();					
				}
			} catch (Exception e) {

				// This is only a best-effort log of the error body. If the failure happened before
				// a connection existed, the resulting exception is swallowed by the inner catch.
				try {
					Log.e("Headers", serverConnection.getHeaderFields().keySet().toString());

					char buffer[] = new char[1024];
					StringBuffer body = new StringBuffer();
					InputStreamReader reader = new InputStreamReader(serverConnection.getErrorStream());
					int readlen;
					while ((readlen = reader.read(buffer)) != -1) {
						body.append(buffer, 0, readlen);
					}
					serverConnection.getErrorStream().close();
					String response = body.toString();

					Log.e("Response", "R:" + response);
					
				} catch(Exception e2) {
					
				}

				Log.e("Error", e.toString());
				
				// An empty string is the failure signal, and the client's onData turns it into an
				// "Unknown error" callback.
				return "";
			} 
		}

		private boolean isServiceUrl(URL url) {
			try {
				URL root = new URL(rootUrl);
				int rootPort = root.getPort() == -1 ? root.getDefaultPort() : root.getPort();
				int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
				return root.getProtocol().equalsIgnoreCase(url.getProtocol())
						&& root.getHost().equalsIgnoreCase(url.getHost())
						&& rootPort == port;
			} catch (Exception e) {
				return false;
			}
		}

		protected StringCallback callback;

		public void exec(String url, JSONObject data, boolean isFile, StringCallback cb) {

			this.callback = cb;

			boolean isCompleteUrl = false;
			// The scheme check looks anywhere in the string. File URLs are never prefixed, and
			// "cart1.html", for example, becomes rootUrl + "cart1.html".
			if (url.contains("http://") || url.contains("https://"))
				isCompleteUrl = true;

			// AsyncTask parameters share a single Object array, so the boolean travels as the
			// string "Yes" or "No" and doInBackground decodes it.
			this.execute(isFile||isCompleteUrl ? url : rootUrl + url, data, isFile ? "Yes" : "No");
		}

		@Override
		protected String doInBackground(Object... params) {
			// A wrong argument count returns null, which the client reports as an error.
			if (params.length != 3)
				return null;

			return requestHttp((String)params[0], (JSONObject)params[1], ((String)params[2]).equals("Yes"));
		}

		@Override
		protected void onPostExecute(final String result) {
			// Runs on the main thread, so every result reaches the client's onData there.
			if (callback != null) callback.onData(result, sessionCookie);
		}
	}

	protected String cookie;
	protected String token;

	/**
	 * AsyncTask instances run only once, so every call builds a new request that carries the
	 * cookie stored from earlier responses.
	 */
	public void execute(String url, JSONObject action, boolean isFile) {
		Log.e("WebService", "URL: " + url);

		AsyncHTTPRequest request = new AsyncHTTPRequest();
		request.sessionCookie = cookie;				
		request.loginToken = token;

		request.exec(url, action, isFile, this);
	}

	public void execute(String url, JSONObject action) {
		this.execute(url, action, false);
	}

	/**
	 * The empty JSON object has length zero, so this overload always sends a GET.
	 */
	public void execute(String url) {
		this.execute(url, new JSONObject(), false);
	}

	/**
	 * Builds a form-encoded string in the key order that names() returns. Values are URL-encoded
	 * and keys are not. For example, {"a":"b c"} gives "a=b+c", and an object with no keys gives
	 * "".
	 */
	public String createPostString(JSONObject action) {

		JSONArray actionKeys = action.names();
		if (actionKeys == null)
			actionKeys = new JSONArray();

		String [] POSTKeys= new String[actionKeys.length()];
		StringBuffer POSTRequest = new StringBuffer();

		for (int i=0; i<actionKeys.length(); ++i) {
			try {
				String key = actionKeys.getString(i);
				POSTKeys[i] = key + "=" + URLEncoder.encode(action.getString(key), "UTF-8");
			} catch (Exception e) {
				// A key whose value cannot be read becomes an empty piece, but it still gets an
				// "&" separator.
				POSTKeys[i] = "";
			}
		}
		
		for (int i=0; i<POSTKeys.length; i++) {
			if (i > 0) 
				POSTRequest.append("&");

			POSTRequest.append(POSTKeys[i]);
		}

		return POSTRequest.toString();	
	}

	@Override
	public void onData(String data, String session) {	
		// A null session leaves the previous cookie in place, so a response without a session
		// cookie does not log the client out.
		if (session != null)
			cookie = session;

		if (data != null)
			Log.e("HTTP RESPONSE", data);

		if (data == null || data.equals("")) {
			this.callCallbackError("Unknown error");
		} else {
			// The length check requires something after the prefix, so the five-character result
			// "FILE:" on its own is passed on as plain data.
			if (data.length() > 5 && data.substring(0, 5).equals("FILE:"))
				this.callCallbackFile(data.substring(5));
			else
				this.callCallbackData(data);
		}
	}
	
	/**
	 * The callCallback methods share one pattern: deliver now if a callback is attached, otherwise
	 * queue the result for setCallback.
	 */
	protected void callCallbackData(String data) {
		if (callback != null)
			callback.onData(data);
		else
			requests.add(new CallbackRequest(CallbackRequest.CB_DATA, data));
	}	
	
	protected void callCallbackError(String error) {
		if (callback != null)
			callback.onError(error);
		else
			requests.add(new CallbackRequest(CallbackRequest.CB_ERROR, error));
	}

	protected void callCallbackFile(String filename) {
		if (callback != null)
			callback.onFile(filename);
		else
			requests.add(new CallbackRequest(CallbackRequest.CB_FILE, filename));
	}
}
