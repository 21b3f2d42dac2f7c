package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

/**
 * Connection settings shared by the installer utilities.
 */
public interface Config {
	/**
	 * Subscriber number sent as the x-up-subno header; null sends none.
	 */
	String x_up_subno = null;
}
