/*
 * Holds two lazily created, process-wide HttpClient instances that share one lock and identical
 * settings. The settings are the user agent, HTTP/1.1, UTF-8, no expect-continue, the timeouts,
 * the pool limits, the browser-compatible cookie policy and a thread-safe connection pool. They
 * differ only in the socket factory registered for https. closeHttpConnection shuts both pools
 * down and clears the fields, so the next getter call builds a new client.
 */
package wsd.common.base.network;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class WsdHttpClient {
	/**
	 * sHttpClient backs getHttpClient, which the task classes use; sHttpSClient backs
	 * getHttpSClient.
	 */
	private static HttpClient sHttpClient = null;
	private static HttpClient sHttpSClient = null;
	private static Object sObjSync = new Object();
	
	/**
	 * Sent as the User-Agent by both clients.
	 */
	private static String HTTP_AGENT = "RestPos/Android";
	
	private WsdHttpClient() {

	}

	public static HttpClient getHttpSClient() {
		// Fast path without the lock once the client exists.
		if (null != sHttpSClient) {
			return sHttpSClient;
		}
		
		synchronized (sObjSync) {
			// Re-checked under the lock so two threads that both saw null build only one client.
			if (sHttpSClient == null) {
				SSLSocketFactory sf = null;
				   try
			        {
			            // An empty key store of the platform default type is loaded and handed to
			            // CustomSSLSocketFactory, with strict hostname verification. If any listed
			            // exception is thrown, sf stays null.
			            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			            trustStore.load(null, null);

			            sf = new CustomSSLSocketFactory(trustStore);
			            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			        }
			        catch (NoSuchAlgorithmException e)
			        {
			            e.printStackTrace();
			        }
			        catch (CertificateException e)
			        {
			            e.printStackTrace();
			        }
			        catch (IOException e)
			        {
			            e.printStackTrace();
			        }
			        catch (KeyStoreException e)
			        {
			            e.printStackTrace();
			        }
			        catch (KeyManagementException e)
			        {
			            e.printStackTrace();
			        }
			        catch (UnrecoverableKeyException e)
			        {
			            e.printStackTrace();
			        }
		        
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setUserAgent(httpParameters, HTTP_AGENT);
				HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParameters,
						HTTP.UTF_8);
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);

				// Waits at most 2 s to lease a pooled connection, 5 s to connect and 15 s between
				// reads. Exceeding the last two raises the timeout exceptions that HttpBaseTask
				// maps to codes 4 and 5.
				ConnManagerParams.setTimeout(httpParameters, 2000L);
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						5000);
				HttpConnectionParams.setSoTimeout(httpParameters,
						15000);
				// At most 50 open connections in total and 20 to any one host route.
				ConnManagerParams.setMaxTotalConnections(httpParameters, 50);
				ConnManagerParams
						.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(
								20));
				
				
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// The only setting that differs from getHttpClient is this https socket factory.
				schReg.register(new Scheme("https", sf, 443));
				
				// Use the browser-compatible cookie policy
				HttpClientParams.setCookiePolicy(httpParameters,
						CookiePolicy.BROWSER_COMPATIBILITY);
				ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters,
						schReg);
				sHttpSClient = new DefaultHttpClient(manager, httpParameters);
			}
		}
		return sHttpSClient;

	}
	public static HttpClient getHttpClient() {
		if (null != sHttpClient) {
			return sHttpClient;
		}
		
		synchronized (sObjSync) {
			if (sHttpClient == null) {
				HttpParams httpParameters = new BasicHttpParams();
				HttpProtocolParams.setUserAgent(httpParameters, HTTP_AGENT);
				HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParameters,
						HTTP.UTF_8);
				HttpProtocolParams.setUseExpectContinue(httpParameters, false);

				ConnManagerParams.setTimeout(httpParameters, 2000L);
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						5000);
				HttpConnectionParams.setSoTimeout(httpParameters,
						15000);
				ConnManagerParams.setMaxTotalConnections(httpParameters, 50);
				ConnManagerParams
						.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(
								20));
				
				
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// https here uses the library's default SSL socket factory.
				schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				
				
				// Use the browser-compatible cookie policy
				HttpClientParams.setCookiePolicy(httpParameters,
						CookiePolicy.BROWSER_COMPATIBILITY);
				ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters,
						schReg);
				sHttpClient = new DefaultHttpClient(manager, httpParameters);
			}
		}
		return sHttpClient;

	}

	/**
	 * Each pool is shut down only if it exists, and its field is nulled so a later getter call
	 * starts a fresh client.
	 */
	public static synchronized void closeHttpConnection() {
		if (sHttpClient != null && sHttpClient.getConnectionManager() != null) {
			sHttpClient.getConnectionManager().shutdown();
			sHttpClient = null;
		}
		if (sHttpSClient != null && sHttpSClient.getConnectionManager() != null) {
			sHttpSClient.getConnectionManager().shutdown();
			sHttpSClient = null;
		}
	}

}
