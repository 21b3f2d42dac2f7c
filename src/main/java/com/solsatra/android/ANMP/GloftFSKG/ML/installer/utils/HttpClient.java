/*
 * Opens an HTTP connection to a URL with 30-second connect and read timeouts and returns the
 * response body stream, timing and logging each stage through Utils timers. The connection is kept
 * in a field so that disconnect or close can release it once the caller has read the stream.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpClient {
	 /**
	  * Replaced by each getInputStream call and set back to null only by close.
	  */
	 HttpURLConnection conn;
	 /**
	  * Both timeouts are in milliseconds, so 30000 is 30 seconds.
	  */
	 public static final int CONNECTION_TIME_OUT = 30000;  // Tiempo maximo para establecer conexion con HTTP 
	 public static final int READING_TIME_OUT = 30000;	   // Tiempo maximo de respuesta al leer despues de haber hecho la conexión
	 
	 public void close() {
		 disconnect();
		 conn = null;
	 }

	 /**
	  * Does nothing when no connection has been opened yet or after close.
	  */
	 public void disconnect() {
		 if (conn != null) {
			 conn.disconnect();
		 }
	 }

	 public InputStream getInputStream(String url) throws IOException, SocketTimeoutException  {
		 InputStream is = null;
		 URL aURL = new URL(url);
		 // Each initTimer label must match its endTimer label exactly, otherwise endTimer logs a
		 // missing timer and reports 0.
		 Utils.initTimer("Open Connection");
		 Log.e("getInputStream", "conn = (HttpURLConnection) aURL.openConnection();");
		 conn = (HttpURLConnection) aURL.openConnection();
		 Log.e("getInputStream", "DONE !!! conn = (HttpURLConnection) aURL.openConnection();");
		 Utils.endTimer("Open Connection");
		 // Set before connect so that the connect call itself is bounded by CONNECTION_TIME_OUT.
		 conn.setConnectTimeout(CONNECTION_TIME_OUT);
		 conn.setReadTimeout(READING_TIME_OUT);

		 Utils.initTimer("connected time");
		 Log.e("getInputStream", "conn.connect();");
		 conn.connect();
		 Log.e("getInputStream", "DONE !!! conn.connect();");
		 Utils.endTimer("connected time");

		 Utils.initTimer("Load time");
		 Log.e("getInputStream", "InputStream is = conn.getInputStream();");
		 is = conn.getInputStream();
		 Log.e("getInputStream", "DONE !!! InputStream is = conn.getInputStream();");
		 Utils.endTimer("Load time");
		 // The caller owns the returned stream and should call close or disconnect after reading
		 // it.
		 return is;
	 }

}
