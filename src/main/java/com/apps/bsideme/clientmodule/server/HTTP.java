/*
 * Wraps one process-wide Apache HTTP client for the app's server calls. All requests share one
 * static client, its pooled connections and its cookie store, which holds the session cookie set
 * by SetCorrectCookie. GET, POST and DELETE add version 2 and send the request. execute then reads
 * the reply and turns it into a JSONObject or a server exception, through handleException and its
 * helpers. Downloads and GET_raw bypass that JSON handling: one writes the body to a file, the
 * other returns the raw response. A shared counter tags the request and reply log lines so that
 * the two can be matched.
 */
package com.apps.bsideme.clientmodule.server;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.apps.bsideme.clientmodule.exception.ServerArrayException;
import com.apps.bsideme.clientmodule.exception.ServerException;
import com.apps.bsideme.clientmodule.exception.ServerLoginException;
import com.apps.bsideme.clientmodule.exception.ServerUserException;
import com.apps.bsideme.clientmodule.exception.UnhandledServerException;
import com.apps.bsideme.clientmodule.model.BsidemeUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTP
{
	/**
	 * Gives each request a sequence number for its ==> and <== log lines; getAndIncrement keeps
	 * the numbers unique across threads.
	 */
	private static final AtomicInteger _index = new AtomicInteger();

	static
	{
		final HttpParams params = new BasicHttpParams();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
			params.setParameter(CoreProtocolPNames.USER_AGENT, "Apache-HttpClient/Android");
			// Connect and socket-read timeouts of 60 seconds each. Up to 100 pooled connections
			// per route and 100 in total; a caller waits at most 15 seconds to get one from the
			// pool.
			params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
			params.setParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
			params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 60 * 1000);
			ConnPerRoute connPerRoute = new ConnPerRouteBean(100);
			ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
				int maxTotal = 100;
			ConnManagerParams.setMaxTotalConnections(params, maxTotal);
			ConnManagerParams.setTimeout(params, 15000);
		
		HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) verifier);
		SchemeRegistry registry = new SchemeRegistry();
		// http on port 80 with plain sockets, https on port 443 with the default SSL factory and
		// its browser-compatible host name check.
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", socketFactory, 443));
				
		// The thread-safe manager lets the single client serve requests from several threads at
		// once.
		final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			
		_client = new DefaultHttpClient(manager, params);
		
	}

	/**
	 * Static initializers run in text order. This declaration has no initializer, so the client
	 * assigned in the block above survives. Adding "= null" here would wipe it.
	 */
	private static DefaultHttpClient _client;

	public static void ClearCookie()
	{
		_client.getCookieStore().clear();
	}

	public static void SetCorrectCookie(BsidemeUser user)
	{
		// Clearing first leaves exactly one cookie, the user's session, named sessionName with
		// value sessId and scoped to the server domain.
		_client.getCookieStore().clear();
		BasicClientCookie cook = new BasicClientCookie(user.sessionName, user.sessId);
		cook.setDomain(UrlHolder.getDomain());
		_client.getCookieStore().addCookie(cook);
	}

	public static BasicClientCookie GetCorrectCookie(BsidemeUser user)
	{
		// Builds the same session cookie without touching the client's store.
		BasicClientCookie cook = new BasicClientCookie(user.sessionName, user.sessId);
		cook.setDomain(UrlHolder.getDomain());
		return cook;
	}
	
	public static Map<String, String> getAllSessionInfo()
	{
		Map<String, String> sessInfo = new HashMap<String, String>();
		
		
		List<Cookie> cookies = _client.getCookieStore().getCookies();
		// Maps each cookie name to its value; with two cookies of the same name, the later one
		// wins.
		for (Cookie c : cookies)
			sessInfo.put(c.getName(), c.getValue());
		
		return sessInfo;
	}
	
	public static void printCookie()
	{
		Map<String, String> sessInfo = new HashMap<String, String>();
		List<Cookie> cookies = _client.getCookieStore().getCookies();
		for (Cookie c : cookies)
		{
			Log.d("Cookie zaq", c.getName());
		}
	}
	
	public static void DOWNLOAD(String path, File destination) throws Exception
	{
		HttpGet request = new HttpGet(path);
		// A plain GET with no headers and no version parameter; the body is stored whatever the
		// status code.
		HTTP.download(path, request, destination);
	}
	
	
	private static void download(String url, HttpUriRequest request, File destination) throws Exception
	{
		int index = _index.getAndIncrement();

		Log.d("SERVER", String.format("[%1$d] ==> %2$s", index, url));

		try
		{
			HttpResponse response = _client.execute(request);

			// The file is written before the size is logged; on any error the exception is logged
			// with its stack and rethrown unchanged.
			long size = store(response, destination);

			Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$d", index, destination, size));
		}
		catch (Exception exception)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, exception.getMessage(), Arrays.toString(exception.getStackTrace())));
			throw exception;
		}
	}

	
	private static long store(HttpResponse response, File destination) throws IOException
	{
		InputStream input = response.getEntity().getContent();

		// Creates missing parent directories so that the FileOutputStream can open the file.
		destination.getParentFile().mkdirs();

		OutputStream output = new FileOutputStream(destination);
		try
		{
			long count = 0;
			byte[] buffer = new byte[16384];
			int read;

			// Copies in 16 KB chunks until end of stream and counts the bytes. The finally block
			// closes both streams even when a write fails.
			while ((read = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, read);
				count += read;
			}
			return count;
		}
		finally
		{
			input.close();
			output.close();
		}
	}


	public static HttpResponse GET_raw(String path, Map<String, String> headers, Map<String, Object> params) throws Exception
	{
		Uri.Builder url = new Uri.Builder();
		// Writes "version"="2" into the caller's own map. With a null map the URL gets no query
		// string at all, not even the version.
		Map<String, Object> mapParams = addQueryParamVersion("2", params);

		// encodedPath takes the path as already encoded; only the query values are encoded here.
		url.encodedPath(path);

		if (mapParams != null)
		{
			for (String queryKey : mapParams.keySet())
			{
				url.appendQueryParameter(queryKey, mapParams.get(queryKey).toString());
			}
		}

		HttpGet request = new HttpGet(url.build().toString());

		if (headers != null)
		{
			for (String key : headers.keySet())
			{
				request.setHeader(key, headers.get(key).toString());
			}
		}

		// Returns the unread response, so the caller owns its entity and must consume or close it.
		return execute_raw(path, mapParams != null ? mapParams.toString() : "", request);
	}
	
	public static JSONObject GET(String path, Map<String, String> headers, Map<String, Object> params) throws Exception
	{
		Uri.Builder url = new Uri.Builder();
		Map<String, Object> mapParams = addQueryParamVersion("2", params);

		url.encodedPath(path);

		if (mapParams != null)
		{
			for (String queryKey : mapParams.keySet())
			{
				// Null values are skipped, so a key with a null value is sent without its
				// parameter rather than as the text null.
				if(mapParams.get(queryKey) == null)
				{
					continue;
				}
				url.appendQueryParameter(queryKey, mapParams.get(queryKey).toString());
			}
		}

		HttpGet request = new HttpGet(url.build().toString());

		if (headers != null)
		{
			for (String key : headers.keySet())
			{
				request.setHeader(key, headers.get(key).toString());
			}
		}

		return execute(path, mapParams != null ? mapParams.toString() : "", request);
	}

	public static JSONObject POST(String path, JSONObject params) throws Exception
	{
		HttpPost post = new HttpPost();
			// The version goes straight into the URL string here, unlike the GET and DELETE paths.
			String url = path + "?version=2";

		post.setHeader("Content-Type", "application/json");

		post.setURI(new URI(url));

			// Adds the current time in whole seconds to the caller's JSON object, e.g. 1234567 ms
			// gives 1234. The logged body therefore includes it.
			params.put("timestamp", System.currentTimeMillis() / 1000L);

		post.setEntity(new StringEntity(params.toString(), "UTF-8"));

		return execute(url, params.toString(), post);
	}

	public static JSONObject POST(String path, Map<String, String> headers, Map<String, Object> params) throws Exception
	{
		String fullpath = path + "?version=2";
		HttpPost post = new HttpPost(fullpath);

		if (params != null)
		{
				// The timestamp is added only when there are params; a null map sends no body at
				// all.
				params.put("timestamp", System.currentTimeMillis() / 1000L);
			
			MultipartEntity entity = new MultipartEntity();

			for (String key : params.keySet())
			{
				Object value = params.get(key);

				// Files become file parts; strings and every other value go as UTF-8 text parts,
				// the latter through toString.
				if (value instanceof String)
				{
					entity.addPart(key, new StringBody((String) value, Charset.forName("UTF-8")));
				}
				else if (value instanceof File)
				{
					entity.addPart(key, new FileBody((File) value));
				}
				else
				{
					entity.addPart(key, new StringBody(value.toString(), Charset.forName("UTF-8")));
				}
			}

			post.setEntity(entity);
		}

		if (headers != null)
		{
			for (String key : headers.keySet())
			{
				post.setHeader(key, headers.get(key).toString());
			}
		}

		return execute(fullpath, params != null ? params.toString() : "", post);
	}
	
	public static JSONObject DELETE(String path, Map<String, String> headers, Map<String, Object> params) throws Exception
	{
		Uri.Builder url = new Uri.Builder();
		Map<String, Object> mapParams = addQueryParamVersion("2", params);

		url.encodedPath(path);

		if (mapParams != null)
		{
			for (String queryKey : mapParams.keySet())
			{
				if(mapParams.get(queryKey) == null)
				{
					continue;
				}
				url.appendQueryParameter(queryKey, mapParams.get(queryKey).toString());
			}
		}

		HttpDelete request = new HttpDelete(url.build().toString());

		if (headers != null)
		{
			for (String key : headers.keySet())
			{
				request.setHeader(key, headers.get(key).toString());
			}
		}

		return execute(path, mapParams != null ? mapParams.toString() : "", request);
	}

	

	private static HttpResponse execute_raw(String url, String body, HttpUriRequest request) throws Exception
	{
		int index = _index.getAndIncrement();
		printCookie();
		// Only the cookie names are logged before the request.
		Log.d("SERVER", String.format("[%1$d] ==> %2$s\n%3$s", index, url, body));

		try
		{
			HttpResponse response = _client.execute(request);

			return response;
		}
		catch (UnknownHostException e)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, e.getMessage(), Arrays.toString(e.getStackTrace())));

			// An unresolvable host becomes a user-facing exception; any other failure is logged
			// and rethrown as it came.
			throw new ServerUserException("Server is not available. Please, check your internet connection.");
		}
		catch (Exception exception)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, exception.getMessage(), Arrays.toString(exception.getStackTrace())));
			throw exception;
		}
	}
	
	private static JSONObject execute(String url, String body, HttpUriRequest request) throws Exception
	{
		int index = _index.getAndIncrement();
		printCookie();
		Log.d("SERVER", String.format("[%1$d] ==> %2$s\n%3$s", index, url, body));

		try
		{
			HttpResponse response = _client.execute(request);
			String reply = HTTP.read(response);
			JSONObject json = handleException(reply, response, index);
			return json;
		}
		catch (UnknownHostException e)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, e.getMessage(), Arrays.toString(e.getStackTrace())));

			throw new ServerUserException("Server is not available. Please, check your internet connection.");
		}
		catch (JSONException e)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, e.getMessage(), Arrays.toString(e.getStackTrace())));
			
			JSONObject json = new JSONObject();
			json.put("error", "Server error");
			return json;
		}
		catch (Exception exception)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s:\n%3$s", index, exception.getMessage(), Arrays.toString(exception.getStackTrace())));
			throw exception;
		}
	}

	private static String read(HttpResponse response) throws IOException
	{
		InputStream input = response.getEntity().getContent();

		try
		{
			StringBuilder builder = new StringBuilder();

			// The reader starts after any byte-order mark. Lines are joined with no separator, so
			// "{\n\"a\":1\n}" reads as "{\"a\":1}".
			BufferedReader reader = new BufferedReader(new InputStreamReader(new UnicodeBOMInputStream(input).skipBOM()));

			for (String line = reader.readLine(); line != null; line = reader.readLine())
				builder.append(line);

			return builder.toString();
		}
		finally
		{
			input.close();
		}
	}

	/**
	 * Any status other than 200 always throws. The checks run in order: a JSON object body with an
	 * "error" object gives a user exception, a JSON array body gives an array exception, and
	 * anything else gives an unhandled exception carrying the status code.
	 */
	private static JSONObject handleException(String reply, HttpResponse response, int index) throws JSONException, ServerException
	{
		int statusCode = response.getStatusLine().getStatusCode();

		if (statusCode == 200)
		{
			Log.d("SERVER", String.format("[%1$d] <== %2$s - %3$s\n%4$s", index, response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(), reply));
			JSONObject json = new JSONObject(reply);
			return json;
		}

		if (validateErrorResponse(reply))
		{
			ServerUserException userException = handleUserException(reply, response, index);
			throw userException;
		}

		if (validateErrorJsonArrayResponse(reply))
		{
			ServerArrayException userException = handleUserJsonArrayException(reply, response);
			throw userException;
		}

		// throwServerException only builds the exception; the throw happens here.
		throw throwServerException(reply, response);
	}

	private static ServerUserException handleUserException(String reply, HttpResponse response, int index) throws JSONException, ServerUserException
	{
		JSONObject json = new JSONObject(reply);
		JSONObject errorInJson = json.optJSONObject("error");

		// optString gives "" and optInt gives 0 when a field is missing, so a bare {"error":{}}
		// yields code 0 and empty messages.
		String errorMessage = errorInJson.optString("message");
		String userFriendlyMessage = errorInJson.optString("error_user_msg");
		Integer errorCode = errorInJson.optInt("code");
		
		ServerUserException serverException = null;
		
		// Code 3001 gets the login subclass so that callers can tell it apart; every other code
		// becomes a plain user exception.
		if(errorCode == 3001)
		{
			serverException = new ServerLoginException(errorCode, errorMessage, userFriendlyMessage, null);
		}
		else
		{
			serverException = new ServerUserException(errorCode, errorMessage, userFriendlyMessage);
		}
		

		Log.d("SERVER_ERROR", "Server ended up with error: " + errorMessage);

		return serverException;
	}

	private static ServerArrayException handleUserJsonArrayException(String reply, HttpResponse response) throws JSONException, ServerException
	{
		JSONArray errorArray = new JSONArray(reply);

		ServerArrayException serverArrayException = new ServerArrayException();

		Log.d("SERVER_ERROR", "Server ended up with error code: " + response.getStatusLine().getStatusCode());

		// A non-empty array gives its first entry as the message plus the status, e.g. ["Bad
		// input"] with 400. An empty array throws an unhandled exception with the status instead
		// of returning. A JSON null entry is JSONObject.NULL, not Java null, so it yields the
		// message "null".
		if (errorArray.opt(0) != null)
		{
			String errorMessage = errorArray.opt(0).toString();
			serverArrayException.setErrorMessage(errorMessage);
			serverArrayException.setStatusCode(response.getStatusLine().getStatusCode());
			Log.d("SERVER_ERROR", "Server ended up with error: " + errorMessage);
		}
		else
		{
			UnhandledServerException serverException = new UnhandledServerException();
			serverException.setStatusCode(response.getStatusLine().getStatusCode());

			Log.d("SERVER_ERROR", "Server ended up with unhandled exception. Status code: " + response.getStatusLine().getStatusCode());
			throw serverException;
		}
		return serverArrayException;
	}

	public static Map<String, Object> addQueryParamVersion(String version, Map<String, Object> mapParams)
	{
	
		// Overwrites any "version" the caller already put in the map.
		if (!TextUtils.isEmpty(version) && mapParams != null)
		{
			mapParams.put("version", version);
		}
		return mapParams;
	}

	/**
	 * True when the reply parses as a JSON object that holds an "error" object.
	 */
	private static boolean validateErrorResponse(String reply)
	{

		boolean validateErrorResponse = false;
		try
		{
			new JSONObject(reply).getJSONObject("error");
			validateErrorResponse = true;
		}
		catch (JSONException jsonEx)
		{
			validateErrorResponse = false;
		}

		return validateErrorResponse;
	}

	private static boolean validateErrorJsonArrayResponse(String reply)
	{
		boolean validateErrorJsonArrayResponse = false;
		try
		{
			// Any reply that parses as a JSON array counts, an empty one included.
			new JSONArray(reply);
			validateErrorJsonArrayResponse = true;
		}
		catch (JSONException jsonEx)
		{
			validateErrorJsonArrayResponse = false;
		}
		return validateErrorJsonArrayResponse;
	}

	private static UnhandledServerException throwServerException(String reply, HttpResponse response)
	{
		// Logs the whole reply and returns the exception with the status code; the caller does the
		// throw.
		Log.d("SERVER_ERROR", "Unreadable response from server: " + reply + " With status code: " + response.getStatusLine().getStatusCode());
		UnhandledServerException unhandledServerException = new UnhandledServerException();
		unhandledServerException.setStatusCode(response.getStatusLine().getStatusCode());
		return unhandledServerException;

	}


}
