/*
 * Shared helper for the front end: a single lazily created instance owns a pooled HTTP client that
 * sendRequest, sendGet and sendHttp use to call remote servers with bounded retries, alongside
 * string, SQL and SIP header formatting helpers. Conference events are sent as JSON PUTs through
 * sendRequest, and forwardRequestToPop replays the current servlet request against another
 * region's host. The RestTemplate and its request factory are static, but their pooled client is
 * only attached when instance() first runs the constructor, so callers must obtain the instance
 * before sending anything. Failures of remote calls surface as "-ERR ..." strings rather than
 * exceptions.
 */
package com.syratec.frontend.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.frontend.common.Retry;
import com.syratec.frontend.db.exception.DBExceptionView;
import com.syratec.frontend.db.tables.ConfigCodecProfiles;
import com.syratec.frontend.db.tables.ConfigDomain;
import com.syratec.frontend.db.tables.ConfigDomainTable;
import com.syratec.frontend.db.tables.ConfigPop;
import com.syratec.frontend.db.tables.ConfigPopTable;
import com.syratec.frontend.db.tables.StateDialog;
import com.syratec.frontend.db.tables.StateDialogTable;
import com.syratec.frontend.view.ExceptionView;
import com.syratec.frontend.view.ResponseView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponents;

/**
 * The Class FEManager.
 */
public class FEManager {

	/** The FE manager. */
	private static volatile FEManager feManager = null;
	
	/** The random. */
	private SecureRandom random = new SecureRandom();
	
	/** The exception. */
	private ExceptionManager exception = ExceptionManager.instance();
	
	/** The Constant logger. */
	private static final Logger logger = LoggerFactory
			.getLogger(FEManager.class);
	
	/** The request factory. */
	private static HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
	
	/** The rest template. */
	private static RestTemplate restTemplate = new RestTemplate(requestFactory);
	
	/**
	 * Connection pool behind the shared RestTemplate; the constructor raises its limits and hands
	 * it to the HTTP client.
	 */
	private static PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager();

	/**
	 * Instantiates a new fE manager.
	 */
	private FEManager() {
		// Factory read and connect timeouts come from ConfManager and apply to every request sent
		// through restTemplate.
		requestFactory.setReadTimeout(ConfManager.instance()
		.getHTTPReadTimeout());

		requestFactory.setConnectTimeout(ConfManager.instance()
		.getHTTPConnectionTimeout());
		
		// Default per-request config of the underlying client, with 1000 ms for leasing a pooled
		// connection, connecting and socket reads.
		RequestConfig requestConfig = RequestConfig.custom()
    		    .setConnectionRequestTimeout(1000)
    		    .setConnectTimeout(1000)
    		    .setSocketTimeout(1000).build();
		
		// Per-route is set to the same 10000 as the total, so a single destination host may use
		// the whole pool.
		poolingHttpClientConnectionManager.setMaxTotal(10000);
		poolingHttpClientConnectionManager.setDefaultMaxPerRoute(10000);

		// Idle connections are evicted after the configured inactivity timeout, in milliseconds,
		// so stale pooled sockets are not reused indefinitely.
		CloseableHttpClient httpClientBuilder = HttpClientBuilder.create().setConnectionManager(poolingHttpClientConnectionManager)
				.setMaxConnPerRoute( 10000).evictIdleConnections(ConfManager.instance()
						.getHttpConnectionInactivityTimeout(), TimeUnit.MILLISECONDS).setMaxConnTotal(10000)
						.setDefaultRequestConfig(requestConfig).build();


		// Until this line runs, the static factory has no pooled client configured, which is why
		// every sender is an instance method reached through instance().
		requestFactory.setHttpClient(httpClientBuilder);

		logger.debug("FEManager init completed");
	}

	/**
	 * Instance.
	 * 
	 * @return the fE manager
	 */
	public static FEManager instance() {
		// Double-checked locking. It relies on feManager being volatile so other threads never
		// see a partly built instance.
		if (feManager == null) {
			synchronized (FEManager.class) {
				if (feManager == null) {
					feManager = new FEManager();
				}
			}
		}
		return feManager;

	}

	/**
	 * Maps a log4j Level onto the slf4j logger; FATAL goes to error because slf4j has no fatal
	 * level, and any other level such as TRACE falls back to info.
	 */
	public void log(Level priority, String message) {
		if (priority.equals(Level.DEBUG)) {
			logger.debug(message);
		}
		else if (priority.equals(Level.INFO)) {
			logger.info(message);
		}
		else if (priority.equals(Level.WARN)) {
			logger.warn(message);
		}
		else if (priority.equals(Level.ERROR)) {
			logger.error(message);
		}
		else if (priority.equals(Level.FATAL)) {
			logger.error(message);
		}
		else {
			logger.info(message);
		}
		
	}
	/** 
	 * Unquote.
	 * 
	 * @param s
	 *            the s
	 * @return the string
	 */

	public String unquote(String s) {
		// Strips one pair of matching outer quotes, so "\"abc\"" becomes abc, while mismatched
		// quotes such as "\"abc'" are returned unchanged and null passes through.
		if (s != null) {
			if ((s.startsWith("\"") && s.endsWith("\""))
					|| (s.startsWith("'") && s.endsWith("'"))) {
				s = s.substring(1, s.length() - 1);
			}

		}
		return s;

	}

	/** 
	 * Throws the exceptionModel.
	 * 
	 * @param logPriority
	 *            the log priority
	 * @param httpErrorCode 
	 *             the http error code
	 * @param httpErrorMessage  
	 *            the http error message
	 * @param errorMessage 
	 * 			  the error message
	 * @throws ExceptionView
	 *             the ExceptionView
	 */
	public void throwExceptionModel(Level logPriority, int httpErrorCode, String httpErrorMessage, String errorMessage)  throws ExceptionView {
		// Logs at the given level, then always throws, so callers never continue past this call.
		log(logPriority, "Model Exception occurred [" + httpErrorCode + "]["+httpErrorMessage+"]["+errorMessage+"]");
		throw new ExceptionView(httpErrorCode,httpErrorMessage,errorMessage);
	}
	
	/**
	 * Same as throwExceptionModel but takes code and messages from the ResponseView; always
	 * throws.
	 */
	public void throwExceptionView(Level logPriority, ResponseView responseView)  throws ExceptionView {
		int httpErrorCode = responseView.getHttpResponseCode(); 
		String httpErrorMessage = responseView.getResponse();
		String errorMessage = responseView.getResponseMessage();
		log(logPriority, "Model Exception occurred [" + httpErrorCode + "]["+httpErrorMessage+"]["+errorMessage+"]");
		throw new ExceptionView(httpErrorCode,httpErrorMessage,errorMessage);
	}

	/**
	 * Parses the json.
	 * 
	 * @param entity
	 *            the entity
	 * @return the string
	 */
	public String parseJson(Object entity) {
		// Returns null both for a null entity and when Jackson fails, so callers cannot tell the
		// two apart from the result.
		String requestBody = null;
		if (entity == null) {
			logger.debug("Cannot parse null json ");
			return null;
		}
		try {
			// A new ObjectMapper is built on each call, using Jackson's default settings.
			requestBody = new ObjectMapper().writeValueAsString(entity);

		} catch (JsonProcessingException e) {
			logger.warn("Could not parse Json for url [" + e.getMessage()
					+ "] ");
		}
		return requestBody;
	}

	/**
	 * Convert the integer IP address to String IP.
	 * 
	 * @param ipAddress
	 *            the ip address
	 * 
	 * @return the string
	 */

	public String ipToString(int ipAddress) {
		try {
			byte[] bytes = BigInteger.valueOf(ipAddress).toByteArray();
			InetAddress address = InetAddress.getByAddress(bytes);
			return address.toString().substring(1);

		} catch (UnknownHostException ex) {
			ex.printStackTrace();
			// Reported through ExceptionManager; if that call returns, the method returns null.
			exception.thrw(ExceptionManager.NVOIP_UTIL_IP_ADDRESS_IS_INVALID, "The ipaddress [" + ipAddress
					+ "] could not convert ");

		}
		return null;
	}

	/**
	 * Send request.
	 *
	 * @param method
	 *            the method
	 * @param url
	 *            the url
	 * @param requestEntity
	 *            the request entity
	 * @return the string
	 */
	public String sendRequest(HttpMethod method, String url, Object requestEntity) {

		// Serialises the entity to a JSON body and delegates to sendHttp, so retries and "-ERR"
		// results come from there; elapsed time is measured around the whole call.
		long startTime = System.nanoTime();
		String response = null;
		String requestBody = null;
		
		if (requestEntity != null)
			requestBody = parseJson(requestEntity);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> entity = new HttpEntity<String>(requestBody,
				headers);
		logger.info("sendRequest URL: [" + method + "]"
				+ url + " {" + requestBody + "}");

		// URI.create takes the url literally with no template expansion, and an invalid url raises
		// IllegalArgumentException here rather than an "-ERR" string.
		response = sendHttp(URI.create(url), method, entity, String.class);
		
		long endTime = System.nanoTime();

		// Integer division truncates, e.g. 2,500,000 ns is logged as 2 ms.
		logger.warn("sendRequest API took time in ms:"
				+ (endTime - startTime) / 1000000L);
		
		return response;
	}

	/**
	 * Convenience overload that allows read timeouts to be retried.
	 */
	public String sendGet(String url) {
		return sendGet(url, Retry.RETRY);
	}
	/**
	 * Send get.
	 *
	 * @param url
	 *            the url
	 * @param retry
	 *            whether a read timeout may be retried
	 * @return the string
	 */
	public String sendGet(String url, Retry retry) {
		// create headers
		HttpHeaders headers = new HttpHeaders();
		// set `content-type` header
		headers.setContentType(MediaType.APPLICATION_JSON);
		String data = null;
		// The whole query goes out as the template value, so no "{...}" or "${...}" in the command is
		// expanded as a URI template variable.
		if (url.contains("?"))
		{
			// The limit of 2 splits only at the first "?", so any later "?" stays inside data.
			String[] vars = url.split("\\?", 2);
			data = vars[1];
			url = vars[0];
			url = url + "?{data}";
		}

		logger.info("sendGet URL: [GET]" + url + "  retries = " + retry);
		logger.info("sendGet data: [GET]" + data );
		String err = null;
		// If the configured retry count is zero or less, no request is sent and null is returned.
		for (int i = 0; i < ConfManager.instance().getHTTPMaxRetry(); i++) {
			try {
				ResponseEntity<String> response = restTemplate
					.exchange(url, HttpMethod.GET, new HttpEntity<Object>(
								headers), String.class, new Object[] { data });
					// A response without a body yields "", and only its first 78 characters are
					// logged.
					String body = response.hasBody() ? response.getBody() : "";
					logger.info("sendGet response: ({}) {{}}", response.getStatusCode(), body.length() > 78 ? body.substring(0,78) : body);
					return body;
			} catch (RestClientException e) {
		logger.warn("sendGet Could not send get to url [" + url
						+ "] REST [" + e.getMessage() + "] ");
				err = "-ERR Error sending request to FS";
				// The root cause, such as a socket exception, is what shouldRetry inspects; if it
				// returns true the loop tries again until the retry count is used up.
				Throwable t = e.getMostSpecificCause();
				if (!shouldRetry(t, retry)) {
					return err;
				}
			}
		}
		// Reached only after every attempt failed, returning the last error string.
		return err;
	}
	
	/**
	 * sendHttp method is used to send http/https API request to the remote
	 * server.
	 *
	 * @param url
	 *            the destination url
	 * @param method
	 *            the method to use
	 * @param requestEntity
	 *            the request entity
	 * @param responseType
	 *            the response type
	 * @return the response body, or an error string
	 */
	public String sendHttp(URI url, HttpMethod method,
			HttpEntity<?> requestEntity, Class<String> responseType) {
		
		// Sends a prepared entity to a URI with up to getHTTPMaxRetry attempts, returning the body
		// ("" if none) on success or an "-ERR" string after failures; a retry count of zero or
		// less returns null.
		logger.info(String.format("sendHttp: [%s] %s {%s}", method, url, requestEntity));
		String err = null;
		for (int i = 0; i < ConfManager.instance().getHTTPMaxRetry(); i++) {
			try {
				// Make an HTTP method (Send request )
				ResponseEntity<String> response = restTemplate.exchange(url,
						method, requestEntity, responseType);
				String body = response.hasBody() ? response.getBody() : "";
				logger.info("sendHttp: ({}) {{}}", (response != null ? response.getStatusCode() : null), body.length() > 78 ? body.substring(0,78) : body);
				return body;
			} catch (ResourceAccessException e) {
				logger.warn("sendRequest ResourceAccessException :"
						+ e.getMessage());
				// ResourceAccessException is caught first, and this branch has no early return, so
				// such failures are retried until attempts run out.
				err = "-ERR access violation excepton from FS";
			} catch (RestClientException e) {
				logger.warn("sendHttp Could not send request to url ["
						+ url + "] REST [" + e.getMessage() + "] ");
				err = "-ERR Error sending request to FS";
				// Other RestClientExceptions are passed to shouldRetry with retries allowed; a
				// false result ends the loop with the error string.
				if (!shouldRetry(e, Retry.RETRY)) {
					return err;
				}
			}
		}
		return err;
	}

	/**
	 * Random string.
	 * 
	 * @return string
	 */
	public String randomString() {
		// 130 random bits written in base 32 give at most 26 characters; leading zero bits make
		// the string shorter.
		return new BigInteger(130, random).toString(32);
	}

	/**
	 * Md5java.
	 * 
	 * @param message
	 *            the message
	 * @return string
	 */
	public String md5Java(String message) {
		String digest = null;
		try {
			// The digest is 16 bytes, rendered as 32 lowercase hex characters; on either caught
			// exception null is returned.
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hash = md.digest(message.getBytes("UTF-8"));

			// converting byte array to Hexadecimal

			StringBuilder sb = new StringBuilder(2 * hash.length);
			for (byte b : hash) {
				// Masking with 0xff turns negative bytes into 0 to 255, so each byte prints as
				// exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}

			digest = sb.toString();

		} catch (UnsupportedEncodingException ex) {
			logger.warn(ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			logger.warn(ex.getMessage());
		}
		return digest;
	}

	/**
	 * Gets the fields key value.
	 * 
	 * @param obj
	 *            the obj
	 * @return String representation of key/value pairs of object getter
	 *         methods of the DB fields
	 */
	public String getFieldsKeyValue(Object obj) {
		// getDeclaredMethods covers only methods declared on the object's own class, not inherited
		// getters, in an order the JVM does not guarantee.
		Method[] methods = obj.getClass().getDeclaredMethods();
		String methodName = null;
		String str = "";
		for (int i = 0; methods != null && i < methods.length; i++) {
			methodName = methods[i].getName();
			if (methodName.startsWith("get")) {
				try {

					// Produces pieces like "[Name=x] "; a getter that needs arguments throws
					// IllegalArgumentException, which is printed and that getter is skipped.
					str += "[" + methodName.substring("get".length()) + "="
							+ methods[i].invoke(obj) + "] ";

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}
		}
		return str;
	}

	/**
	 * Gets the fields key value map.
	 *
	 * @param obj
	 *            the obj
	 * @return Map representation of key/value pairs of object getter
	 *         methods of the DB fields that have non-null values
	 */
	public Map<String, Object> getFieldsKeyValueMap(Object obj) {
		// Like getFieldsKeyValue but returns a map with lowercased keys, e.g. getCallId becomes
		// "callid", and values stored as their toString().
		Method[] methods = obj.getClass().getDeclaredMethods();
		String methodName = null;
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; methods != null && i < methods.length; i++) {
			methodName = methods[i].getName();
			if (methodName.startsWith("get")) {
				try {
					// The getter is invoked twice, once for the null check and once for the stored
					// value, and null results are left out of the map.
					if (methods[i].invoke(obj) != null) {
						map.put(methodName.substring("get".length())
								.toLowerCase(), methods[i].invoke(obj)
								.toString());
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}
		}
		return map;
	}

	/**
	 * String array to string.
	 * 
	 * @param arr
	 *            the arr
	 * @return the string
	 */
	public String stringArrayToString(String[] arr) {
		// Wraps each element in brackets, e.g. {"a","b"} gives "[a][b]"; null gives "" and a null
		// element appears as "[null]".
		String str = "";
		if (arr == null)
			return str;
		for (int i = 0; i < arr.length; i++)
			str += "[" + arr[i] + "]";
		return str;
	}

	/**
	 * Checks if is digit.
	 * 
	 * @param ch
	 *            the ch
	 * @return true, if successful
	 */
	public boolean isDigit(char ch) {
		return (ch >= '0' && ch <= '9');
	}

	/**
	 * Checks if is letter.
	 * 
	 * @param ch
	 *            the ch
	 * @return true, if successful
	 */
	public boolean isLetter(char ch) {
		// Accepts only ASCII a to z after lowercasing, so accented letters are rejected.
		return (Character.toLowerCase(ch) >= 'a' && Character.toLowerCase(ch) <= 'z');
	}

	/**
	 * Escape.
	 * 
	 * @param esc
	 *            the esc
	 * @return the string
	 */
	public String escape(String esc) {
		StringBuffer es = new StringBuffer();
		boolean isEscape = true;
		char ch = 0;
		// Each character found in this list gets a backslash prefixed before it is appended.
		String specialChars = "~`!@#$%^&*()+=|\\{}[];:'\"?/ <>.,\n\t\r\0\b\t ";
		if (esc == null)
			return "";
		if (logger.isDebugEnabled())
			logger.debug("The unescaped string is [" + esc + "] ");
		for (int i = 0; i < esc.length(); i++) {
			ch = esc.charAt(i);
			// The inner loop marks the character as escaped; afterwards a character that is not
			// escaped, a digit, an ASCII letter, '-' or '_' is reported through ExceptionManager.
			for (int j = 0; j < specialChars.length(); j++)
				if (ch == specialChars.charAt(j)) {
					es.append('\\');
					isEscape = true;
				}

			if (!isEscape && !isDigit(ch) && !isLetter(ch) && ch != '-'
					&& ch != '_') {
				logger.warn("The character [" + ch + "] is not allowed ");
				exception.thrw(ExceptionManager.NVOIP_UTIL_DB_CHARACTER_NOT_ALLOWED, "The character [" + ch
						+ "] is not allowed for escaping characters");
			}

			es.append(esc.charAt(i));
			isEscape = false;
		}
		if (logger.isDebugEnabled())
			logger.debug("The escaped string is [" + es.toString() + "] ");
		return es.toString();
	}

	/**
	 * Gets the backend version.
	 *
	 * @return the backend version
	 */
	public String getBackendVersion() {

		String backendVersion = "none";
		try {
			// sendGet reports HTTP failures as "-ERR" strings, so this can return such a string;
			// "none" remains only when an exception escapes.
			backendVersion = FEManager
					.instance()
					.sendGet(
							"http://" + "127.0.0.1:8080" + "/backend/version");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return backendVersion;
	}

	/**
	 * Gets the backend build version.
	 *
	 * @return the backend build version
	 */
	public String getBackendBuildVersion() {

		String backendVersion = "none";
		try {
			backendVersion = FEManager.instance().sendGet(
					"http://" + "127.0.0.1:8080" + "/backend/buildVersion");
		} catch (Exception e) {
			e.printStackTrace();

		}

		return backendVersion;
	}

	/**
	 * mysql parameters format.
	 * 
	 * @param query
	 *            the query
	 * @param params
	 *            the params
	 * 
	 * @return string
	 */
	public String sqlParamsFormat(String query, Object[] params) {
		// Substitutes each '?' in order with the next parameter quoted by sqlQuoteValue, e.g. "a=?
		// and b=?" with {"O'Neil"} gives "a='O''Neil' and b=?"; surplus '?' are kept and surplus
		// parameters ignored.
		String formattedQuery = "";
		int j = 0;
		int size = params == null ? 0 : params.length;

		if (query == null) {
			logger.debug("The query is empty in mysql parameters format ");
			return null;
		}
		for (int i = 0; i < query.length(); i++) {
			// Every '?' in the text counts, including one inside a string literal in the query.
			if (query.charAt(i) == '?' && j < size)
				formattedQuery += "'" + sqlQuoteValue(params[j++]) + "'";
			else
				formattedQuery += query.charAt(i);
		}
		return formattedQuery;
	}

	private String sqlQuoteValue(Object value) {
		// String.valueOf turns a null parameter into the text null, so it is emitted as 'null'.
		String str = String.valueOf(value);
		StringBuilder sb = new StringBuilder(str.length());
		for (int k = 0; k < str.length(); k++) {
			char c = str.charAt(k);
			// Backslashes are doubled, single quotes doubled, and NUL written as \0, so the value
			// cannot close its surrounding quotes.
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\'') {
				sb.append("''");
			} else if (c == '\0') {
				sb.append("\\0");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Command to webAPI.
	 * 
	 * @param ipv4
	 *            the ip address
	 * @param command
	 *            the command
	 * @return string
	 */
	public String commandToWebAPI(String ipv4, String command) {
		String url = null;
		if (ipv4 == null) {
			logger.warn("ipv4 is empty could not convert to web API command ");
			return null;
		}
		if (command == null) {
			logger.warn("command is empty could not conver to web API command ");
			return null;
		}
		logger.debug("command is :" + command);
		url = "http://" + ipv4 + ":"
				+ ConfManager.instance().getFreeSWITCHConnectionPort()
				+ "/webapi/";
		// The first word becomes the path and the rest the query, e.g. "show channels" gives
		// ".../webapi/show?channels"; a single word leaves a trailing "?".
		String[] vars = command.split(" ", 2);
		url = url + vars[0] + "?";
		// Only the first space splits, so extra spaces stay in the query text.
		String urlVar = vars.length > 1 ? vars[1] : "";
		url = url + urlVar;
		logger.debug("RPC URL [" + url + "] ");

		return url;
	}

	/**
	 * Randint.
	 * 
	 * @param min
	 * @param max
	 *            return int
	 */
	public int randInt(int min, int max) {
		Random rand = new Random();
		// Bounds are inclusive, e.g. min 1 and max 6 give nextInt(6) + 1, i.e. 1 to 6; max less
		// than min makes nextInt throw IllegalArgumentException.
		return rand.nextInt((max - min) + 1) + min;
	}

	/**
	 * Thread sleep.
	 * 
	 * @param msec
	 */
	public void threadSleep(long msec) {

		// Requests of 10000 ms or more are capped at 10000 ms, and zero or negative values return
		// without sleeping.
		if (msec >= 10000L) {
			logger.info("Thread asked to sleep more than 10000msec [" + msec
					+ "] adjusting to 10000msec ");
			msec = 10000L;
		}
		if (msec <= 0L) {
			logger.info("The sleep is less than zero [" + msec
					+ "] thread will not sleep and continue as usual ");
			return;

		}
		logger.debug("Thread is sleeping for [" + msec + "] ");
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 
	 * convert a leading %2B to +.
	 * 
	 * @param str
	 * @return
	 */

	public String convertPlus(String str) {
		if (str == null) {
			logger.debug("US phone number is null ");
			return null;
		}
		// Only a leading encoded plus in either case is converted, e.g. "%2B123" becomes "+123";
		// later occurrences stay encoded.
		if (str.startsWith("%2B") || str.startsWith("%2b")) {
			str = "+" + str.substring(3);
		}
		return str;
	}
	
	/**
	 * Gets the request body.
	 *
	 * @param request
	 *            the request
	 * @return the request body
	 */
	public String getRequestBody(HttpServletRequest request) {
		// Reads the request body stream to the end, so it is consumed; InputStreamReader uses the
		// platform default charset, and on IOException whatever was read so far is returned.
		HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(
				request);
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream inputStream = requestWrapper.getInputStream();
			if (inputStream != null) {
				// Closing the reader in finally also closes the request input stream.
				bufferedReader = new BufferedReader(new InputStreamReader(
						inputStream));
				char[] charBuffer = new char[1024];
				int bytesRead = -1;
				while ((bytesRead = bufferedReader.read(charBuffer)) != -1) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			}
		} catch (IOException ex) {
			logger.warn("Cannot reading the request payload ", ex);
			ex.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException iox) {
					logger.warn("Cannot close request reader ");
				}
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Passes a 200 response through, returns null for null input, and throws ExceptionView for any
	 * other code, so the null after the throw call is not reached.
	 */
	public ResponseView getResponseView(ResponseView responseView)  throws ExceptionView{
		if (responseView == null) {
			return null;
		}
		// Only exactly 200 passes; other 2xx codes are treated as errors too.
		if (responseView.getHttpResponseCode() != 200) {
			throwExceptionView(Level.WARN, responseView);
			return null;
		}
	
		return responseView;
	}

	/**
	 * Returns "G729" when "729" appears anywhere in the codec string, "" when it does not, and
	 * null when the profile or its codecs are missing or empty.
	 */
	public String getBLegCodecList(ConfigCodecProfiles codec) {
		String codecs = "";
		String list = "";

		if (codec == null)
			return null;
		
		codecs = codec.getCodecs();
		if (codecs == null || codecs.isEmpty()) {
			return null;
		}
		
		// Substring match, so "g729a" or any value containing 729 selects G729.
		if (codecs.contains("729"))
			list += "G729";
		
		return list;	
	}
	
	/**
	 * Translates a comma separated codec profile to a media codec list, appending "@<ptime>i" to
	 * each entry when ptime is non-zero.
	 */
	public String getCodecList(ConfigCodecProfiles codec) {
		int i;
		String codecs = "";
		String list = "";

		if (codec == null)
			return null;
		
		codecs = codec.getCodecs();
		if (codecs == null || codecs.isEmpty()) {
			return null;
		}
		
		// When "729" is present the result is fixed at PCMU plus G729, e.g. ptime 20 gives
		// "PCMU@20i,G729@20i", and other listed codecs are ignored.
		if (codecs.contains("729")){
			list += "PCMU";
			if (codec != null && codec.getPtime() != 0){
				list += "@"+codec.getPtime()+"i";
			}
			
			list += ",G729";
			if (codec != null && codec.getPtime() != 0){
				list += "@"+codec.getPtime()+"i";
			}
			return list;
		}
		
		// Example: "g711u,g711a,opus" with ptime 20 gives "PCMU@20i,PCMA@20i,opus@20i"; names
		// other than g711u and g711a are copied as written, including any spaces.
		String[] codecList = codecs.split(",");		
		for (i = 0; i < codecList.length; i++) {								
			if (i > 0)
				list += ",";

			if (codecList[i].contentEquals("g711u"))
				list+="PCMU";
			else if (codecList[i].contentEquals("g711a"))
				list+="PCMA";
			else
				list+=codecList[i];
			
			
			
			// A ptime of 0 means no suffix.
			if (codec != null && codec.getPtime() != 0){
				list += "@"+codec.getPtime()+"i";
			}
		}
	
		
		return list;	
	}

	/**
	 * Returns the most frequent entry, e.g. ["a","b","a"] gives "a"; on a tie the first one seen
	 * wins and an empty list gives null.
	 */
	public String getMaxOccurances(ArrayList<String> list) {
		int max = 0;
		int curr = 0;
		String currKey = null;
		for (String key: list) {
			// Counting with Collections.frequency on every element makes this quadratic in the
			// list size.
			curr = Collections.frequency(list,key);
			if (max < curr) {
				max = curr; currKey = key;}
		 }
		 logger.debug("getMaxOccurances: number of channels: "+max+" belong to:"+currKey);
		 return currKey;
	}
	
	public void sendConferenceEvent(String event,String confId, String uuid,String eventId,String api, String vccUrl) throws DBExceptionView {
		
		logger.debug("sendConferenceEvent: event ["+event+"] conferenceId ["+confId+"] eventId ["+eventId+"] vccUrl ["+vccUrl+"]");
		Map<String, Object> map = new HashMap<>();
		
		// Call id comes from the dialog stored for uuid and falls back to "0" when there is no
		// dialog or its call id is null or empty.
		StateDialog dialog = StateDialogTable.getInstance().get(uuid);
		
		if (dialog != null && dialog.getCallId() != null && !dialog.getCallId().isEmpty()) {
			map.put("callId", dialog.getCallId());
		} else {
			map.put("callId", "0");
		}
		map.put("eventId", eventId);
		map.put("confId",confId);
		map.put("userId","0");
		map.put("name", event);
		map.put("api", api);
		map.put("status", "answered");
		map.put("httpResponseMessage", "conference status");
		map.put("httpResponseCode", 200);
		map.put("httpResponse", "OK");
		
		// Example path: "/event/7/user/0/call/0/conference/c1/mute/name/start/status/answered",
		// built from the map values above.
		String restUrl = "/event/"+map.get("eventId")+"/user/"
					+map.get("userId")
					+"/call/"+map.get("callId")
					+"/conference/"+map.get("confId")
					+"/"+map.get("api")
					+"/name/"+map.get("name")
					+"/status/"+map.get("status");
		
		logger.debug("SENDING the Event:"+restUrl);
		// Without an explicit vccUrl, the domain owning the conference supplies it.
		if ((vccUrl == null || vccUrl.isEmpty()) && map.get("confId") != null) {
			ConfigDomain domain = ConfigDomainTable.instance().getByConferenceUid(map.get("confId").toString());
			vccUrl = domain.getVccUrl();
		}
		// The event is sent only when a target URL is known, as a PUT with the whole map as JSON
		// body; the result of sendRequest is ignored.
		if (vccUrl != null && !vccUrl.isEmpty()) {
			String url = vccUrl + restUrl;
			FEManager.instance().sendRequest(HttpMethod.PUT, url, map);
		}
		
	}

	/**
	 * Builds a string of ",sip_h_<key>=<value>" pairs in the map's iteration order, skipping null
	 * and empty values, e.g. {"X-A":"a,b"} gives ",sip_h_X-A=a\,b".
	 */
	public String getSipHeaders(Map<String,String> headers) throws UnsupportedEncodingException {
		String cmd = "";
		for (String key: headers.keySet()) {
			if (headers.get(key) != null && !headers.get(key).isEmpty()) {

				logger.debug("getSipHeaders VALUE:"+headers.get(key));
				String val = headers.get(key);
				// Values with #, ' or braces are URL-encoded in UTF-8, which also turns spaces
				// into '+'; only otherwise are commas escaped.
				if ((headers.get(key).contains("#")) || (headers.get(key).contains("'")) || (headers.get(key).contains("{") || (headers.get(key).contains("}")))) {
					logger.debug("getSipHeaders VALUE contains # or { or } or ':"+val);
					val = URLEncoder.encode(val, "UTF-8");
				} else if (headers.get(key).contains(",")) {
					logger.debug("getSipHeaders VALUE contains comma:"+val);
					// replaceAll takes regex replacement text, so "\\\\," yields a literal
					// backslash followed by a comma.
					val = val.replaceAll(",", "\\\\,");
				}
				
				if ((key.contains("#")) || (key.contains("'")) || (key.contains("{") || (key.contains("}")))) {
					logger.debug("getSipHeaders KEY contains # or { or } or ':"+key);
					key = URLEncoder.encode(key, "UTF-8");
				} 
				
				// Only values that were not URL-encoded can still contain spaces; they are wrapped
				// in single quotes.
				if (val.contains(" ")) {
					logger.debug("getSipHeaders VALUE contains space:"+val);
					cmd += ",sip_h_" + key + "='" + val+ "'";
					continue;
				}
				cmd += ",sip_h_" + key + "=" + val;
				
			}
		}
		return cmd;
	}
	
	public String getHostname(String url) {
		URL aURL = null;
    	if (url == null || url.isEmpty())
    		return "";
		try {
			aURL = new URL(url);
		} catch (MalformedURLException e) {
			logger.info("getHostname Invalid URL format:"+url);
			return "";
		}
		
		return aURL.getHost();
	}
	
	public ResponseView forwardRequestToPop(HttpMethod method, long domainId, String region, String entityId, Object payload) {
		// No POP for the domain and region yields a null host, which the overload below answers
		// with a 500 ResponseView.
		ConfigPop pop = ConfigPopTable.instance().getByDomainIdAndRegion(domainId, region);
		String hostIp = pop != null ? pop.getFeVip() : null;
		return forwardRequestToPop(method, hostIp, region, entityId, payload);
	}
	
	public ResponseView forwardRequestToPop(HttpMethod method, String hostIp, String region, String entityId, Object payload) {
		// Built from the request bound to the current thread, so this only works while handling a
		// servlet request.
		ServletUriComponentsBuilder currentRequestBuilder = ServletUriComponentsBuilder.fromCurrentRequest();
		
		if (hostIp != null) {
			// Only the host is replaced; scheme, port, path and query of the incoming request are
			// kept.
			UriComponents uri = currentRequestBuilder.host(hostIp).build();
			String res = FEManager.instance().sendRequest(method, uri.toUriString(), payload);
			// Success means the reply holds no "-ERR" marker; a null reply also counts as success.
			if (res == null || (res != null && !res.contains("-ERR"))) {
				logger.debug(method.toString()+" request " 
						+ currentRequestBuilder.build().getPath() + " forwarded to the POP: " +region);
				return new ResponseView(
						200, method.toString()+" request " + currentRequestBuilder.build().getPath()
				+ " forwarded to the POP: " + region, "Id:" + entityId);
			}
		}
		logger.warn("Error forwarding "+method.toString()+" request "
				+ currentRequestBuilder.build().getPath() + " to the POP:"
				+ region);
		// Returned both when no host is known and when the forwarded call failed.
		return new ResponseView(
				500, "Error forwarding "+method.toString()+" request " + currentRequestBuilder.build().getPath()
		+ " to the POP:" + region, "Id:" + entityId);
		
	}
	
	/**
	 * True only for a non-empty region that differs from this server's configured region.
	 */
	public boolean isOutsideRequest(String region) {
		return !StringUtils.isEmpty(region) && !region.contentEquals(ConfManager.instance().getRegion());
	}
	
	/**
	 * Returns false for a SocketException reporting "Too many open files", and, when retry is
	 * NO_RETRY, for a SocketTimeoutException reporting "Read timed out"; every other cause,
	 * including null, returns true.
	 */
	private boolean shouldRetry(Throwable t, Retry retry) {
		
		// Retrying while file descriptors are exhausted would fail again at once, so the loop
		// stops.
		if (t instanceof SocketException && StringUtils.isNotBlank(t.getMessage()) && 
				t.getMessage().contains("Too many open files")) {
			logger.error("Too many open files not retrying");
			return false;
		}
		
		// Matches on the exception message text, so a read timeout with different wording is still
		// retried.
		if (retry == Retry.NO_RETRY && t != null && t instanceof SocketTimeoutException &&
				StringUtils.isNotBlank(t.getMessage()) && t.getMessage().contains("Read timed out")) {
			logger.info("Read timed out not retrying");
			return false;
		}
		return true;
	}
}
