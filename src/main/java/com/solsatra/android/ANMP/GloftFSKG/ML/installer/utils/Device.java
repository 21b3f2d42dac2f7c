/*
 * Gathers telephony and browser details of the phone once, when a Device is constructed, and hands
 * them out through getters that only return the cached fields. The constructor queries
 * TelephonyManager through the context held by SUtils, cleans the two operator names for use in a
 * request, and builds a Carrier. A later change of SIM or network is not seen until a new Device
 * is made, while the Build values are read again on each call. The class also supplies fixed
 * format words and random four-digit codes.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.Random;

public class Device
{
  /**
   * Shared by all instances: the WebView is built on the first construction and then reused only
   * to read its user-agent string.
   */
  private static WebView wb = null;
  private Carrier carrier;
  private String IMEI = null;
  private boolean isRoaming;
  private String lineNum = null;
  private final String profileType = "4";
  private final String demoCode = "FKIP";
  private final String SMS_FORMAT_VERSION = "V007";
  private final String SMS_FORMAT_UNLOCK_WORD = "UNLOCK";
  public static final int SMS_UNLOCK_KEY = 53412;
  private String networkCountryIso = null;
  private String networkOperator = null;
  private String networkOperatorName = null;
  private String simCountryIso = null;
  private String simOperator = null;
  private String simOperatorName = null;
  private String userAgent = null;
  /**
   * These match the literals in createUniqueCode, which does not read these fields, so editing
   * them alone leaves the range unchanged.
   */
  private final int MAX_UNLOCK_CODE = 9999;
  private final int MIN_UNLOCK_CODE = 1111;

  public Device()
  {
    InitDeviceValues();
  }

  private void InitDeviceValues()
  {
    TelephonyManager telephonyManager = (TelephonyManager)SUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    this.IMEI = telephonyManager.getDeviceId();
    this.networkOperator = telephonyManager.getNetworkOperator();
    this.networkOperatorName = telephonyManager.getNetworkOperatorName();
    this.networkOperatorName = ValidateStringforURL(this.networkOperatorName);
    this.simOperator = telephonyManager.getSimOperator();
    this.simOperatorName = telephonyManager.getSimOperatorName();
    this.simOperatorName = ValidateStringforURL(this.simOperatorName);
    this.lineNum = telephonyManager.getLine1Number();
    // getLine1Number can return null, so a fixed "00" keeps getLineNumber from handing out null.
    if (this.lineNum == null)
      this.lineNum = "00";
    this.networkCountryIso = telephonyManager.getNetworkCountryIso();
    this.simCountryIso = telephonyManager.getSimCountryIso();
    this.isRoaming = telephonyManager.isNetworkRoaming();
    if (wb == null)
      wb = new WebView(SUtils.getContext());
    this.userAgent = wb.getSettings().getUserAgentString();
    this.carrier = new Carrier();
  }

  // Replaces spaces with '%' and escapes '&' so the value can be placed in a request.
  private String ValidateStringforURL(String value)
  {
    String result = value;
    if (result.contains(" "))
      result = result.replaceAll(" ", "%");
    if (result.contains("&"))
      result = result.replaceAll("&", "&amp;");
    return result;
  }

  // Random code between MIN_UNLOCK_CODE and MAX_UNLOCK_CODE.
  public int createUniqueCode()
  {
    // nextDouble lies in [0, 1), so the sum runs from 1111 up to just under 10000 and the cast
    // truncates it to 1111..9999; for 0.5, 1111 + 4444.5 = 5555.5 gives 5555. A new Random is
    // created on each call.
    return (int)(1111.0D + 8889.0D * new Random().nextDouble());
  }

  public Carrier getCarrier()
  {
    return this.carrier;
  }

  public String getDemoCode()
  {
    return this.demoCode;
  }

  /**
   * Read from Build on every call rather than cached at construction, as is getPhoneModel.
   */
  public String getDevice()
  {
    return Build.DEVICE;
  }

  public String getFormatUnlockWord()
  {
    return this.SMS_FORMAT_UNLOCK_WORD;
  }

  public String getFormatVersion()
  {
    return this.SMS_FORMAT_VERSION;
  }

  public String getIMEI()
  {
    return this.IMEI;
  }

  public boolean getIsRoaming()
  {
    return this.isRoaming;
  }

  public String getLineNumber()
  {
    return this.lineNum;
  }

  public String getNetworkCountryIso()
  {
    return this.networkCountryIso;
  }

  public String getNetworkOperator()
  {
    return this.networkOperator;
  }

  public String getNetworkOperatorName()
  {
    return this.networkOperatorName;
  }

  public String getPhoneModel()
  {
    return Build.MODEL;
  }

  public String getProfileType()
  {
    return this.profileType;
  }

  public String getSimCountryIso()
  {
    return this.simCountryIso;
  }

  public String getSimOperator()
  {
    return this.simOperator;
  }

  public String getSimOperatorName()
  {
    return this.simOperatorName;
  }

  public String getUserAgent()
  {
    return this.userAgent;
  }
}
