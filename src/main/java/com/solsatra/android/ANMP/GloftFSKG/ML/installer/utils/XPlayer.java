/*
 * Sends tracking notifications and a new-version check over HTTP GET through one shared HTTP
 * client, then polls for and reads the reply. Each send method cancels whatever request is
 * pending, sets lastErrorCode to ERROR_INIT and stamps callstarttime. The matching handle method
 * is then called repeatedly: it returns false while the request is still running and under its
 * time limit, and true once an outcome is settled. Tracking replies are '|'-separated, with field
 * 0 being SUCCESS or FAILURE and field 1 carrying a numeric code on failure. The client, device,
 * timing and error state are static, so all instances share them and only one request is followed
 * at a time.
 */
package com.solsatra.android.ANMP.GloftFSKG.ML.installer.utils;

public final class XPlayer implements Config {

	private int mValidationMode = -1;

	/**
	 * Shared by every instance, and each constructor call replaces it; the send, handle, cancel
	 * and cleanup methods all act on whichever client was created last.
	 */
	protected static HTTP whttp;

	/**
	 * Written by the send methods (ERROR_INIT), the handle methods and setLastErrorMessage; read
	 * through getLastErrorCode and getLastErrorMessageId.
	 */
	private static int lastErrorCode;

	private String url;

	/**
	 * Assigned only by the constructor, so buildBaseTracking, getCarrier and getDevice need an
	 * XPlayer to have been constructed first.
	 */
	static Device device;

	public static final int ERROR_INIT 									= -100;
	public static final int ERROR_PENDING 								= -1;
	public static final int ERROR_NONE 									= 0;
	public static final int ERROR_CONNECTION 							= -2;
	public static final int ERROR_BAD_RESPONSE 							= 40;
	public static final int ERROR_NO_PHONE_NUMBER 						= 25;
	public static final int ERROR_NO_CLIENT_ID							= 26;
	public static final int ERROR_NO_UUID								= 1;
	public static final int CONN_TIMEOUT								= 20*1000;
	public final static boolean HTTP_NO_CANCEL 							= false;
	public final static boolean USE_HTTP_POST 							= false;
	
	/**
	 * Start time in milliseconds of the current request, used by the handle methods for their
	 * timeouts; cancel and cleanup reset it to 0.
	 */
	public  static long callstarttime									= 0;

	public static final int NO_USER_ID_IN_HEADER 						= 10001;
	public static final int NO_PRODUCT_ID_AND_PRICE 					= 10002;
	public static final int PRICE_NOT_DEFINED_AT_ATT 					= 10003;
	public static final int COULD_NOT_CONNECT_TO_ATT 					= 10004;
	public static final int NO_RESPONSE_FROM_ATT 						= 10005;
	public static final int NOT_SUBSCRIBED 								= 10009;
	public static final int ALREADY_SUBSCRIBED 							= 42020;
	public static final int PARENTAL_CONTROL 							= 40030;
	public static final int OVER_SPENDING 								= 40040;
	public static final int NO_USER_FOUND 								= 40010;
	public static final int BUCKET_EMPTY 								= 40041;
	public static final int UNKNOWN_ERROR 								= 99999;
	public static final int NOT_SUPPORTED 								= 63490;

	public static final int CC_ERROR_GENERIC 							= 0;
	public static final int CC_ERROR_LOGIN_INVALID_USERNAME_OR_PASSWORD = 1;
	public static final int CC_ERROR_NO_CREDIT_CARD_ON_USER_PROFILE 	= 2;
	public static final int CC_ERROR_INVALID_CREDIT_CARD_VALUE 			= 3;
	public static final int CC_ERROR_INVALID_EXP_DATE 					= 4;
	public static final int CC_ERROR_INVALID_CCV 						= 5;
	public static final int CC_ERROR_SECURITY_CODE_INVALID 				= 999999;

	public static final int CC_ERROR_USER_NOT_CREATED_EMAIL_ALREADY_REGISTERED 		= 100001;
	public static final int CC_ERROR_USER_NOT_CREATED_NICKNAME_UNAVAILABLE 			= 100002;
	public static final int CC_ERROR_USER_NOT_CREATED_INVALID_PASSWORD 				= 100003;
	public static final int CC_ERROR_USER_NOT_CREATED_INVALID_EMAIL 				= 100004;
	public static final int CC_ERROR_USER_NOT_CREATED_INVALID_CARD_NUMBER 			= 100005;
	public static final int CC_ERROR_USER_NOT_CREATED_CCV_MISSING_INVALID_EXP_DATE 	= 100006;
	public static final int CC_ERROR_USER_CREATED_INVALID_CARD_NUMBER 				= 200005;
	public static final int CC_ERROR_USER_CREATED_CCV_MISSING_INVALID_EXP_DATE 		= 200006;

	public static final int CC_ERROR_PB_INVALID_CARD_HOLDER 			= 100004;
	public static final int CC_ERROR_PB_INVALID_SITE 					= 100006;
	public static final int CC_ERROR_PB_INVALID_EXP_DATE 				= 100008;
	public static final int CC_ERROR_PB_INVALID_OPERATION_TYPE 			= 100009;
	public static final int CC_ERROR_PB_INVALID_AMOUNT 					= 100011;
	public static final int CC_ERROR_PB_INVALID_REFERENCE 				= 100012;
	public static final int CC_ERROR_PB_INVALID_CCV 					= 100020;

	public static final int CC_ERROR_PBC_INVALID_USERNAME 				= 900001;
	public static final int CC_ERROR_PBC_INVALID_REFERENCE 				= 900002;
	public static final int CC_ERROR_PBC_USER_NOT_EXIST 				= 900003;
	public static final int CC_ERROR_PBC_USER_WITH_CC_ALREADY_REGISTERED = 900004;
	public static final int CC_ERROR_PBC_USER_DONT_HAS_A_CC_REGISTERED 	= 900005;
	public static final int CC_ERROR_PBC_TOO_MANY_CARDS_FOR_USER 		= 900021;
	public static final int CC_ERROR_PBC_INVALID_CARD_NUMBER 			= 900022;
	public static final int CC_ERROR_PBC_INVALID_PURCHASE_FORMAT 		= 900023;
	public static final int CC_ERROR_PBC_PURCHASE_NOT_FOUND 			= 900024;
	public static final int CC_ERROR_PBC_PURCHASE_IS_NOT_PAYBOX 		= 900025;
	public static final int CC_ERROR_PBC_PURCHASE_ALREADY_REFUNDED 		= 900026;
	public static final int CC_ERROR_PBC_INVALID_PARAMETER 				= 900030;
	public static final int CC_ERROR_PBC_TRANSACTION_NOT_ALLOWED 		= 900157;

	public static final int CC_LOGIN_ERROR_UNKNOWN_FAILURE 				= 0;
	public static final int CC_LOGIN_SUCCESS_USER_EXIST_WITH_CREDIT_CARD = 1;
	public static final int CC_LOGIN_SUCCESS_USER_EXIST_BUT_NO_CREDIT_CARD = 2;

	public static final boolean ENABLE_TIMEOUT 							= true; // to enforce timeout

	private final static byte FULL_VERSION_VALIDATION_TRANSACTION_UNLOCK_CODE = 1;

	public static	long dateFromServer = 0;

	public static String ForceContentType = null;

	public String str_response;

	/**
	 * Starts empty, so getLastErrorMessageId returns -1 until entries are assigned here.
	 */
	public static Error[] errorMessages = new Error[] {};
	
	private static final String FAILURE_RESULT = "FAILURE";
	
	private static final String SUCCESS_RESULT = "SUCCESS";	
	
	private static final byte TRANSACTION_RESULT = 0;

	private static final byte TRANSACTION_DATE = 1;

	private static final byte TRANSACTION_RESULT_ERROR = 1;

	private static final byte TRANSACTION_UNLOCK_CODE = 2;

	/**
	 * The order matters: the device must be stored before anything builds tracking queries, and
	 * getConnectionValues runs before the new client is created.
	 */
	public XPlayer(Device device) {
		XPlayer.device = device;
		getConnectionValues();
		whttp = new HTTP();

		// getConnectionValues has just set ForceContentType to null, so this branch leaves it as
		// the empty string.
		if (ForceContentType == null)
			ForceContentType = "";
		else
			ForceContentType = ForceContentType.trim();
	}

	/**
	 * Copies x_up_subno into the static HTTP.X_UP_SUBNO and clears ForceContentType; it trims url
	 * when it is non-empty, and otherwise only logs an error.
	 */
	void getConnectionValues() {
		HTTP.X_UP_SUBNO = x_up_subno;
		ForceContentType = null;

		if (url != null && url.length() != 0) {
			SUtils.log("[VALUE] URL: " + url);

			if (HTTP.X_UP_SUBNO != null) {
				SUtils.log("[WARNING] This values should not be set manually.");
			}

			url = url.trim();

		} else {
			SUtils.log("[ERROR] Could not get a valid URL.");
		}
	}

	private String buildQuery(int mode) {
		String qry = "";

		return qry;
	}

	/**
	 * Joins device and network values into key=value pairs separated by '&', with the demo code
	 * sent as the game parameter.
	 */
	private String buildBaseTracking() {
		String qry = "";

		qry = "game=" + device.getDemoCode() + "&network_country_ISO=" + device.getNetworkCountryIso()
				+ "&network_operator=" + device.getNetworkOperator() + "&network_operator_name="
				+ device.getNetworkOperatorName() + "&sim_country_iso=" + device.getSimCountryIso() + "&sim_operator="
				+ device.getSimOperator() + "&sim_operator_name=" + device.getSimOperatorName() + "&is_network_roaming="
				+ device.getIsRoaming() + "&android_build_device=" + device.getDevice() + "&android_build_model="
				+ device.getPhoneModel();

		return qry;
	}

	/**
	 * Appends an action parameter chosen by type: 0 is the first launch, 8 is a resource download
	 * start and 1 is a finished resource download. Any other value adds no action but still gets
	 * the serial key, so 8 yields "...&action=ResourcesFirstDownloadStart&d=" followed by the key.
	 */
	private String buildTrackingQuery(int typeOfnotification) {

		String request = buildBaseTracking();

		switch (typeOfnotification) {
		case 0: { // game launched for the first time
			request += "&action=GameLaunchedForTheFirstTime";
		}
			break;
		case 8: // resources download started
			request += "&action=ResourcesFirstDownloadStart";
			break;
		case 1: { // resources download complete
			request += "&action=ResourcesFileDownloaded";
		}
			break;
		}
		request += "&d=" + Tracker.GetSerialKey();
		return request;
	}

	/**
	 * Cancelling first ensures that the handler cannot read a reply left over from an earlier
	 * request on the shared client.
	 */
	public void sendTrackingRegisterFirstRunRequest() {
		whttp.cancel();

		String buildQuery = buildTrackingQuery(0);
		GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "sendTrackingRegisterFirstRunRequest:" + buildQuery);

		url = "http://tracking.example/php5/tryandbuy/notifications/";
		// ERROR_INIT marks the request as started but not settled; it remains the code if the
		// client later reports an error.
		lastErrorCode = ERROR_INIT;

		// The timestamp is taken just before sending, and it is the baseline for the handler's
		// 8-second limit.
		callstarttime = System.currentTimeMillis();
		whttp.sendByGet(url, buildQuery);
	}

	public void sendTrackingResourcesDownloadedRequest() {
		buildBaseTracking();
		whttp.cancel();
		String buildQuery = buildTrackingQuery(1);
		GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "sendTrackingResourcesDownloadedRequest:" + buildQuery);

		url = "http://tracking.example/php5/tryandbuy/notifications/";
		lastErrorCode = ERROR_INIT;

		callstarttime = System.currentTimeMillis();
		whttp.sendByGet(url, buildQuery);
	}

	public void sendTrackingResourcesDownloadStartRequest() {
		buildBaseTracking();
		whttp.cancel();
		String buildQuery = buildTrackingQuery(8);
		GLDebug.debugMessage(GLDebug.LOG_INFO, "Tracker", "sendTrackingResourcesDownloadStartRequest:" + buildQuery);

		url = "http://tracking.example/php5/tryandbuy/notifications/";
		lastErrorCode = ERROR_INIT;

		callstarttime = System.currentTimeMillis();
		whttp.sendByGet(url, buildQuery);
	}

	public boolean handleValidateLicense() {
		return true;
	}

	public void sendValidationRequest() {

	}

	public void sendProfileRequest() {

	}

	public boolean handleProfileRequest() {
		return true;
	}

	public boolean handleValidationRequest() {

		return true;
	}

	/**
	 * Polls the first-run notification: false means keep polling; true means lastErrorCode now
	 * holds the outcome.
	 */
	public boolean handleTrackingRegisterFirstRunRequest() {
		if (whttp.isInProgress()) {
			// For example, a request stamped at t and polled at t+8001 ms is cancelled and
			// reported as ERROR_CONNECTION; cancel also resets callstarttime to 0.
			if ((System.currentTimeMillis() - callstarttime) > 8000) { // over 8 seconds
				cancel();
				lastErrorCode = ERROR_CONNECTION;
				return true;
			}

			return false; // still waiting for a response
		} else if (whttp.m_bError) {
			return true; // error was set
		} else {
			SUtils.log("Value for response on whttp.m_response =" + whttp.m_response);
			if (whttp.m_response != null && whttp.m_response != "") {
			// A reply of "FAILURE|40030" gives "FAILURE" here and "40030" as field 1, so
			// lastErrorCode becomes 40030, which is PARENTAL_CONTROL.
			String tmpHR = getValue(whttp.m_response, 0);
			SUtils.log("Value for response on tmpHR =" + tmpHR);
				try {
					if (tmpHR.equals(FAILURE_RESULT)) {
						// If field 1 is missing, getValue returns null and Integer.parseInt throws
						// NumberFormatException, so the catch below records ERROR_BAD_RESPONSE.
						lastErrorCode = Integer.parseInt(getValue(whttp.m_response, 1));
						SUtils.log("Last error lastErrorCode: " + lastErrorCode);
						return true;
					}
				} catch (NumberFormatException e) {
					lastErrorCode = ERROR_BAD_RESPONSE;
					getValue(whttp.m_response, 1);
					return true;
				}				
				// Only field 0 is checked for success, so any fields after "SUCCESS" are ignored.
				if (tmpHR.equals(SUCCESS_RESULT)) {
					lastErrorCode = ERROR_NONE;
					return true;
				}
				}
				// Reached for a null or empty reply and for any first field other than the two
				// result tokens.
				lastErrorCode = ERROR_BAD_RESPONSE;
				return true;
		}
	}

	/**
	 * Same polling protocol and reply format as handleTrackingRegisterFirstRunRequest, with an
	 * 8-second limit, for the download-complete notification.
	 */
	public boolean handleTrackingResourcesDownloaded() {
		if (whttp.isInProgress()) {
			if ((System.currentTimeMillis() - callstarttime) > 8000) { // over 8 seconds
				cancel();
				lastErrorCode = ERROR_CONNECTION;
				return true;
			}
			return false;
		} else if (whttp.m_bError) {
			return true; // error was set
		} else {
			SUtils.log("Value for response on whttp.m_response =" + whttp.m_response);
			if (whttp.m_response != null && whttp.m_response != "") {
			String tmpHR = getValue(whttp.m_response, 0);
			SUtils.log("Value for response on tmpHR =" + tmpHR);
				try {
					if (tmpHR.equals(FAILURE_RESULT)) {
						lastErrorCode = Integer.parseInt(getValue(whttp.m_response, 1));
						SUtils.log("Last error lastErrorCode: " + lastErrorCode);
						return true;
					}
				} catch (NumberFormatException e) {
					lastErrorCode = ERROR_BAD_RESPONSE;
					getValue(whttp.m_response, 1);
					return true;
				}
				if (tmpHR.equals(SUCCESS_RESULT)) {
				lastErrorCode = ERROR_NONE;
				return true;
			}
				}
			lastErrorCode = ERROR_BAD_RESPONSE;
			return true;
		}

	}

	/**
	 * Same polling protocol and reply format, with an 8-second limit, for the download-start
	 * notification.
	 */
	public boolean handleTrackingResourcesDownloadStart() {
		if (whttp.isInProgress()) {
			if ((System.currentTimeMillis() - callstarttime) > 8000) { // over 8 seconds
				cancel();
				lastErrorCode = ERROR_CONNECTION;
				return true;
			}
			return false;
		} else if (whttp.m_bError) {
			return true; // error was set
		} else {
			SUtils.log("Value for response on whttp.m_response =" + whttp.m_response);
			if (whttp.m_response != null && whttp.m_response != "") {
			String tmpHR = getValue(whttp.m_response, 0);
			SUtils.log("Value for response on tmpHR =" + tmpHR);
				try {
					if (tmpHR.equals(FAILURE_RESULT)) {
						lastErrorCode = Integer.parseInt(getValue(whttp.m_response, 1));
						SUtils.log("Last error lastErrorCode: " + lastErrorCode);
						return true;
					}
				} catch (NumberFormatException e) {
					lastErrorCode = ERROR_BAD_RESPONSE;
					getValue(whttp.m_response, 1);
					return true;
				}
				if (tmpHR.equals(SUCCESS_RESULT)) {
				lastErrorCode = ERROR_NONE;
				return true;
			}
				}
			lastErrorCode = ERROR_BAD_RESPONSE;
			return true;
		}
	}

	/**
	 * Lets other code set the shared code directly, which changes what getLastErrorCode and
	 * getLastErrorMessageId report.
	 */
	public static void setLastErrorMessage(int code) {
		lastErrorCode = code;
	}
	
	/**
	 * Linear search that returns the message id of the first entry whose code equals
	 * lastErrorCode, or -1 when none matches.
	 */
	public static int getLastErrorMessageId()
	{
		int id=-1;
		for(int i=0;i<errorMessages.length;i++)
		{
			if (lastErrorCode == errorMessages[i].getErrorCode()) {
				id=errorMessages[i].getErrorMessageId();
				break;
			}	
		}
		return id;
	}

	public static String getLastErrorMessage() {
		String str_errorMsg = "";
		return (str_errorMsg);
	}

	public static int getLastErrorCode() {
		return lastErrorCode;
	}

	public void sendValidationViaServer(int mode) {
	}

	/**
	 * Polls the version request with a 5-second limit. str_response is cleared on each call, so it
	 * is non-null only after a call that returned true for a version reply or a no-live-release
	 * reply.
	 */
	public boolean handleRequestNewVersion() {
		str_response = null;
		if (whttp.isInProgress()) {
			if ((System.currentTimeMillis() - callstarttime) > 5*1000) { // over 5 seconds
				cancel();
				lastErrorCode = ERROR_CONNECTION;
				return true;
			}
			return false; // still waiting for a response
						} else {
							SUtils.log("Value for response on whttp.m_bError =" + whttp.m_bError);
							if (whttp.m_bError) {
								return true; // error was set
							}
							SUtils.log("Value for response on whttp.m_response =" + whttp.m_response);
							// there is an answer
							String response = whttp.m_response;

							// A reply counts as an available version only when it contains both
							// markers, and the whole reply is kept for the caller.
							if ((response.contains("VERSION_AVAILABLE")
									&& response.contains("DOWNLOAD_URL")
									)) {
										str_response = response;
										return true;
								}
							else
							if((response.contains("Error: No live release"))) {
								str_response=response;
								return true;
							}
							else if((response.contains("Error"))) {
										return true;								
							}
								// Unlike the other outcomes this returns false, so a caller that
								// polls until it gets true keeps calling.
								lastErrorCode = ERROR_BAD_RESPONSE;
								return false;
							}
						}

	/**
	 * Takes both the endpoint and the query from the caller and leaves the url field unchanged;
	 * the reply is read through handleRequestNewVersion.
	 */
	public void sendRequestNewVersion(String serverUrl, String query) {
		str_response = null;
		SUtils.log("sendRequestNewVersion ="+serverUrl);		
		
		whttp.cancel();

		lastErrorCode = ERROR_INIT;
		callstarttime = System.currentTimeMillis();
		whttp.sendByGet(serverUrl,query);

	}

	/**
	 * Resetting callstarttime along with the client keeps the stale start time out of any later
	 * timeout check.
	 */
	public void cancel() {
		callstarttime = 0;
		whttp.cancel();
	}

	public void cleanup() {
		callstarttime = 0;
		whttp.cleanup();
	}

	// Returns the index'th '|'-separated field of the message, or null if it does not exist.
	private String getValue(String sMessage, int index)  {
		String sValue;
		int from, to;

		// Field 0 runs from position 0 to the first '|' found after position 0.
		from = 0;
		to = sMessage.indexOf('|', from + 1);
		
		int i=index;
		// Each pass moves to the next separator. For "A|B|C" with index 1, from becomes 1 and to
		// becomes 3; for index 3 the search runs out and from becomes -1.
		while ((i > 0) && (from != -1)) {
			from = to;
			to = sMessage.indexOf('|', from + 1);	
			i--;
		}
		
		// A from of -1 means the message has fewer fields than requested; when there is no later
		// '|', the field runs to the end of the string.
		if (from == -1) {
			return null;
		} else {
			if (to == -1) {
				to = sMessage.length();
			}
		}
		
		// For every field after the first, from points at the '|' itself, so it is moved past it;
		// "A|B|C" with index 1 yields the range 2 to 3, which is "B".
		if (index > 0) {
			from++;
		}
		
		// An empty field such as the middle of "A||C" gives from equal to to and returns the empty
		// string.
		if (from == to) {
			return "";
		} else if (from > to) {
			return null;
		}
		
		{
			try {
				char tmp[] = new char[to - from];
				sMessage.getChars(from, to, tmp, 0);

				return new String(tmp);
			}  catch (IndexOutOfBoundsException e) {
				
			}
		}

		return null;
	}
	
	
	/**
	 * Removes every '.' and ',' and keeps all other characters, so "1,234.50" becomes "123450".
	 */
	private String toIntegerFormat(String sAmount) {
		char[] tmp = sAmount.toCharArray();
		String ret = "";
		
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] != '.' && tmp[i] != ',') {
				ret += tmp[i];
			}
		}
		
		return (ret);
	}
	
	
	public static Carrier getCarrier()
	{
		return device.getCarrier();
	}
	
	public static Device getDevice() {
		return device;
	}

	/**
	 * Pairs a response error code with a message string id; getLastErrorMessageId searches entries
	 * of this type in errorMessages.
	 */
	public static class Error {

		private int strId;

		private int errorCode;

		public Error(int errorCode, int strId) {
			setErrorCode(errorCode);
			setErrorMessageId(strId);
		}

		public int getErrorCode() {
			return errorCode;
		}

		public int getErrorMessageId() {
			return strId;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public void setErrorMessageId(int strId) {
			this.strId = strId;
		}
	}

}
