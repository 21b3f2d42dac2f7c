package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

/**
 * The device's carrier, as handed out by Device.getCarrier().
 */
public class Carrier {
}
