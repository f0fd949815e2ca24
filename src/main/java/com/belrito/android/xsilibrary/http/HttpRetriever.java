package com.belrito.android.xsilibrary.http;

import android.util.Base64;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends the XSI requests over HttpURLConnection with HTTP basic authentication.
 * <p>
 * A 2xx answer is returned as a Reader over its body (empty when there is none). A 401 tells the
 * listener and throws UnauthorizedXsiException; another error status throws XsiRequestException
 * when its body is an ErrorInfo, else HttpXsiException; a timeout throws HttpXsiException. Any
 * other network failure makes get, post and put return null, which the callers report as a
 * network problem.
 */
public class HttpRetriever {
	private static final String TAG = Log.getTagClient(HttpRetriever.class);

	private static final int TIMEOUT = 30000;
	private static final String CONTENT_TYPE = "application/xml; charset=UTF-8";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String userAgent;
	private boolean allowAllCerts;
	private XsiListener listener;

	public HttpRetriever(String userAgent, boolean allowAllCerts, XsiListener listener) {
		this.userAgent = userAgent;
		this.allowAllCerts = allowAllCerts;
		this.listener = listener;
	}

	public Reader get(String url, String username, String password) throws XsiException {
		return readerOf(request("GET", url, username, password, null));
	}

	/**
	 * @param body the XML body, or null to send none
	 */
	public Reader post(String url, String username, String password, String body)
			throws XsiException {
		return readerOf(request("POST", url, username, password, body));
	}

	public Reader put(String url, String username, String password, String body)
			throws XsiException {
		return readerOf(request("PUT", url, username, password, body));
	}

	/**
	 * The mobility settings are written with the same PUT as the other services.
	 */
	public Reader putMobility(String url, String username, String password, String body)
			throws XsiException {
		return put(url, username, password, body);
	}

	/**
	 * @return true when the server answered with a 2xx status
	 */
	public boolean delete(String url, String username, String password) throws HttpXsiException,
			XsiRequestException {
		Response response;
		try {
			response = request("DELETE", url, username, password, null);
		} catch (HttpXsiException e) {
			throw e;
		} catch (XsiRequestException e) {
			throw e;
		} catch (XsiException e) {
			throw new HttpXsiException(e.getMessage(), e);
		}
		if (response == null) {
			throw new HttpXsiException("Network problem: " + url, null);
		}
		return true;
	}

	/**
	 * Downloads a file (the configuration) and hands back its bytes as an entity.
	 */
	public HttpEntity getConfigAsHttpEntity(String url, String username, String password)
			throws XsiException {
		Response response = request("GET", url, username, password, null);
		if (response == null) {
			throw new NetworkProblemException();
		}
		ByteArrayEntity entity = new ByteArrayEntity(response.body);
		entity.setContentType(response.contentType);
		return entity;
	}

	private Reader readerOf(Response response) {
		return response == null ? null : new StringReader(new String(response.body, UTF8));
	}

	/**
	 * Sends one request; null when the server could not be reached.
	 */
	private Response request(String method, String url, String username, String password,
			String body) throws XsiException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (allowAllCerts && connection instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) connection);
			}
			connection.setRequestMethod(method);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			String credentials = username + ":" + password;
			connection.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(credentials.getBytes(UTF8), Base64.NO_WRAP));
			if (body != null) {
				byte[] bytes = body.getBytes(UTF8);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", CONTENT_TYPE);
				OutputStream out = connection.getOutputStream();
				out.write(bytes);
				out.close();
			} else if ("POST".equals(method) || "PUT".equals(method)) {
				// an empty body (Content-Length: 0)
				connection.setDoOutput(true);
				connection.getOutputStream().close();
			}

			int status = connection.getResponseCode();
			Log.d(TAG, method + " " + url + " -> " + status);
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				if (listener != null) {
					listener.onAuthenticationFailed();
				}
				throw new UnauthorizedXsiException();
			}
			if (status < 200 || status >= 300) {
				byte[] error = readAll(connection.getErrorStream());
				// an ErrorInfo body throws XsiRequestException here
				new XsiParser().checkXsiResponse(new StringReader(new String(error, UTF8)));
				throw new HttpXsiException(status);
			}
			return new Response(readAll(connection.getInputStream()), connection.getContentType());
		} catch (SocketTimeoutException e) {
			throw new HttpXsiException("Timeout: " + url, e);
		} catch (IOException e) {
			Log.e(TAG, method + " " + url + " failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * Accepts any certificate and host name on this connection.
	 */
	private static void trustAll(HttpsURLConnection connection) throws IOException {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			connection.setSSLSocketFactory(context.getSocketFactory());
		} catch (Exception e) {
			throw new IOException("Cannot set up TLS", e);
		}
		connection.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	private static class Response {
		final byte[] body;
		final String contentType;

		Response(byte[] body, String contentType) {
			this.body = body;
			this.contentType = contentType;
		}
	}
}
