/*
 * Runs one HTTP GET at a time on a background thread. sendByGet cancels any request in flight,
 * clears the result fields and starts a thread that calls run. run reads the whole body as UTF-8
 * and publishes m_response, m_bError and m_bInProgress only if its thread is still the current
 * one. cancel drops that thread reference and disconnects the open connection, so a late result is
 * ignored. cleanup also clears the response.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one GET at a time on its own thread. Callers poll isInProgress(), then read m_response,
 * or m_bError when the request failed.
 */
public class HTTP {
	public static String X_UP_SUBNO = null;

	public boolean m_bInProgress = false;
	public boolean m_bError = false;
	public String m_response = null;

	private Thread m_thread;
	private HttpURLConnection m_conn;

	public boolean isInProgress() {
		return m_bInProgress;
	}

	public void sendByGet(String url, String query) {
		cancel();
		// The "?" is always added, so an empty query still leaves a trailing "?" on the URL.
		final String sUrl = url + "?" + query;
		m_response = null;
		m_bError = false;
		m_bInProgress = true;
		m_thread = new Thread(new Runnable() {
			public void run() {
				HTTP.this.run(sUrl);
			}
		});
		m_thread.start();
	}

	private void run(String sUrl) {
		Thread me = Thread.currentThread();
		String response = null;
		if (XPlayer.ENABLE_TIMEOUT)
			ConnectionTimer.start(XPlayer.CONN_TIMEOUT);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
			m_conn = conn;
			if (X_UP_SUBNO != null)
				conn.setRequestProperty("x-up-subno", X_UP_SUBNO);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = is.read(buffer); n != -1; n = is.read(buffer))
				body.write(buffer, 0, n);
			is.close();
			response = body.toString("UTF-8");
		} catch (Exception e) {
			SUtils.log(e);
		} finally {
			if (XPlayer.ENABLE_TIMEOUT)
				ConnectionTimer.stop();
		}
		// A cancelled or replaced request leaves the state of the current one alone.
		if (m_thread == me) {
			m_response = response;
			// A null response, from an exception or from an unreached assignment, marks failure.
			// An empty body is a success with "" as the response.
			m_bError = response == null;
			m_bInProgress = false;
		}
	}

	public void cancel() {
		m_thread = null;
		if (m_conn != null)
			m_conn.disconnect();
		m_conn = null;
		m_bInProgress = false;
	}

	public void cleanup() {
		cancel();
		m_response = null;
	}
}
