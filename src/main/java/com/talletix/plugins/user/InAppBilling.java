/*
 * Connects a host script runtime to Google Play in-app billing through the BillingProcessor
 * library, and keeps every billing command locked until a chain of plugin-key checks succeeds. The
 * host calls Init(ctx, parent) once; it stores the parent's public CallScript(Bundle) method,
 * found by reflection, for callbacks. After that, every request reaches CallPlugin as a Bundle
 * with "cmd" and the positional strings "p1".."p5", and gets a String back. The "Init" command
 * runs verifyPluginKeys, verifyJarFile, verifyIncFile and verifyPluginIdentity in turn, and only
 * the last one sets pluginInitialized. "SetupIAB" then builds the BillingProcessor and sets
 * m_initiab, which checkReady requires before any other billing command. Errors are kept in static
 * fields by setError and read back through GetError or chkError, while every failed check ends in
 * a blocking dialog whose only button exits the process.
 */
package com.talletix.plugins.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Random;

public class InAppBilling {

	/**
	 * Must be an Activity, because Init casts it to one and purchases are launched from
	 * m_activity.
	 */
	private Context m_ctx;
	/**
	 * m_cs is invoked on m_par to deliver callbacks; both are set only by Init.
	 */
	private Object m_par;
	private Method m_cs;
	/**
	 * True when the app's package name does not contain expectedPackageFragment after position 0;
	 * verifyPluginIdentity uses it to pick a package-key check or a device-key check.
	 */
	private static boolean isapk = false;
	private static String pluginName;
	
	private static Activity m_activity = null;
	private static String LICENSE_KEY = "NO_LICENSE_KEY";
	private static String MERCHANT_ID = null;
	/**
	 * Set only by BillingEventHandler.onBillingInitialized, so it stays false until the billing
	 * service reports that it is ready.
	 */
	private static boolean m_iabready = false;
	private static boolean m_iab_serv = false;
	/**
	 * Set right after SetupIAB runs Initialize; checkReady(false) requires it, whether or not
	 * m_iabready is true yet.
	 */
	private static boolean m_initiab = false;
	/**
	 * Switched by the SetDebug command and setDebugMode; each verification step forces it to
	 * false, so their progress toasts stay hidden.
	 */
	private static boolean debugEnabled = true;
	/**
	 * m_ermsg and m_ernum are drained together by chkError, while m_em holds the same message for
	 * getError, which clears only its own copy.
	 */
	private static String m_ermsg = null;
	private static int m_ernum = 0;
	private String m_license = null;
	private String m_merchant = null;
	private String m_em = null;
	private static final String P_NAME = "InAppBilling";
	public static String TAG = "InAppBilling";
	private static boolean pluginInitialized = false;
	private static final String TAG_E = P_NAME+" Plugin Error";
	
	/* Errors */
	private final int ER_NOT_INIT = 200;
	/**
	 * Plugin-level error codes from 200 up; setError drops the "onBillingError: " toast prefix for
	 * any code of 200 or more.
	 */
	private final int ER_RQPARAM = 201;
	private final int ER_IAB_NOTREADY = 202;
	private final int ER_IAB_NOSERVICE = 203;
	private final int ER_GOOGLEPURCHASE = 204;
	
	/* Billing Response Codes */
	private static final int BR_R_OK = 0;
	/**
	 * Billing response codes 0..8 that can reach setError through onBillingError.
	 */
	private static final int BR_R_USER_CANCELED = 1;
	private static final int BR_R_SERVICE_UNAVAILABLE = 2;
	private static final int BR_R_BILLING_UNAVAILABLE = 3;
	private static final int BR_R_ITEM_UNAVAILABLE = 4;
	private static final int BR_R_DEVELOPER_ERROR = 5;
	private static final int BR_R_ERROR = 6;
	private static final int BR_R_ITEM_ALREADY_OWNED = 7;
	private static final int BR_R_ITEM_NOT_OWNED = 8;
	
	/* Billing Response Error Codes */
	private static final int BE_FAILED_LOAD_PURCHASES = 100;
	/**
	 * Library error codes 100..113 that onBillingError passes straight to setError.
	 */
	private static final int BE_FAILED_TO_INITIALIZE_PURCHASE = 101;
	private static final int BE_INVALID_SIGNATURE = 102;
	private static final int BE_LOST_CONTEXT = 103;
	private static final int BE_INVALID_MERCHANT_ID = 104;
	private static final int BE_INVALID_DEVELOPER_PAYLOAD = 105;
	private static final int BE_OTHER_ERROR = 110;
	private static final int BE_CONSUME_FAILED = 111;
	private static final int BE_SKUDETAILS_FAILED = 112;
	private static final int BE_BIND_PLAY_STORE_FAILED = 113;
	
	/**
	 * Created by Initialize and released by bpRelease before SetLicense builds a replacement.
	 */
	private BillingProcessor billingProcessor;
	
	/* APK CHECKER */
	private static final String HEX = "0123456789ABCDEF";
	/**
	 * Sixteen hex digits plus '-', 17 characters in all; decodeKeyBlock emits only these
	 * characters and buildAlphabetTables shuffles this alphabet.
	 */
	private static final String HEX_ALPHABET_DASHED = HEX + "-";
	private static final long INT_MAX_VALUE = 2147483647L;
	/**
	 * Permuted alphabets filled by buildAlphabetTables; decodeKeyBlock rotates through them while
	 * the table number stays below tableCount.
	 */
	private String tableOne;
	private String tableTwo;
	private String tableThree;
	private String tableFour;
	private int tableCount;
	/**
	 * Number of scrambled tables built for each key decode, one for each of tableOne..tableFour.
	 */
	private static final int HEX_MT = 4;
	/**
	 * Returned as the string "0.12" by the GetVersion command.
	 */
	private static final float VERSION = 0.12f;
	/**
	 * Halt codes that haltWithCode maps to user-facing messages; the two dialogs they trigger end
	 * in an exit.
	 */
	private final int errPluginModified = 1;
	private final int errNullMismatch = 2;
	private final int errApkBuild = 3;
	private final int errDeviceMismatch = 4;
	private final int errMainAppModified = 5;
	private final int errUnauthorized = 6;
	private final int errSdcardDenied = 7;
	private final int errFileVerify = 8;
	private final int errWrongPlugin = 9;
	private final int errMissingMainApp = 10;
	private final int errInternal = 11;
	private final int errApkPackage = 12;
	private final int errHackSoftware = 13;
	private final int errInvalidPluginKey = 14;
	private final int errDeviceKeyMismatch = 15;
	private final int errDeveloperKey = 16;
	private final int errKeyMismatch = 17;
	private final int errPackageKeyMismatch = 18;
	/**
	 * Substring that isForeignPackage looks for in the running package name.
	 */
	private final String expectedPackageFragment = new String(Base64.decode("c21hcnRwaG9uZXJlbW90ZQ==",0));
	/**
	 * pluginDirPath, jarPath and incPath are built in verifyPluginKeys and then hashed by the two
	 * file checks.
	 */
	private String pluginDirPath = null;
	private String jarPath = null;
	private String incPath = null;
	/**
	 * jarKey keeps the raw plugin key text, which also seeds the INC file hash; jarHash and
	 * incHash are the two dash-separated parts of that key once decoded.
	 */
	private String jarKey = null;
	private String jarHash = null;
	private String incHash = null;
	private String pluginTag = null;
	private String developerId = null;
	private String pluginKeyText = null;
	/**
	 * Expected device serial and Android ID, taken from the decoded developer key and compared in
	 * verifyPluginIdentity.
	 */
	private String deviceSerialHash = null;
	private String androidIdHash = null;
	private String keyPackageName = null;
	private String currentPackageName = null;
	/**
	 * Lookup alphabet for decodeKeyString; each pair of hex digits in a key selects one character
	 * by index.
	 */
	private static final String symbolAlphabet = new String(Base64.decode("QUJDREVGR0hJSktMTU5PUFFSU1RVVldYWVphYmNkZWZnaGlqa2xtbm9wcXJzdHV2d3h5ejAxMjM0NTY3ODkhQCMkJV4mKigpW108Pn4/Li1fIA==",0));
	/**
	 * Default segment threshold for computeChecksum; it is used by fileHash, and also when a
	 * buffer size of 0 is passed.
	 */
	private static int bufferSize = 512;
	
	/* Antihack section */
	private final String ghostLabelOne = new String(Base64.decode("THVja3kgUGF0Y2hlcg==",0));
	/**
	 * Display labels that scanGhostApps appends to its result, matched by position to
	 * hackTokenOne..Five.
	 */
	private final String ghostLabelTwo = new String(Base64.decode("RnJlZWRvbQ==",0));
	private final String ghostLabelThree = new String(Base64.decode("QXBwc2FyYQ==",0));
	private final String ghostLabelFour = new String(Base64.decode("Q3JlZWhhY2s=",0));
	private final String ghostLabelFive = new String(Base64.decode("TGVvIFBsYXljYXJk",0));
    /**
     * Substrings searched for in the lowercased names of installed packages by scanGhostApps.
     */
    private static final String hackTokenOne = new String(Base64.decode(
          "dmVuZGluZy5iaWxsaW5nLmluYXBwYmlsbGluZ3NlcnZpY2U=", Base64.DEFAULT));
    private static final String hackTokenTwo = new String(Base64.decode("bWFka2l0ZS5mcmVlZG9t",
          Base64.DEFAULT));
    private static final String hackTokenThree = new String(Base64.decode("YXBwc2FyYS5hcHA=",
          Base64.DEFAULT));
    private static final String hackTokenFour = new String(Base64.decode("emhhc2lrMDA3LmhhY2s=",
          Base64.DEFAULT));
    private static final String hackTokenFive = new String(Base64.decode("bGVvLnBsYXljYXJk",
          Base64.DEFAULT));
	
	/**
	 * Only logs; the object cannot be used until Init has supplied the context and the parent.
	 */
	public InAppBilling() {
		Log.d(TAG,"Creating plugin object");
	}
	
	public void Init(Context ctx, Object parent) {
		try {
			Log.d(TAG,"Initialising plugin object");
			
			m_ctx = ctx;
			m_par = parent;
			// Assigned before the reflective lookup, so a non-Activity context fails here with a
			// ClassCastException that the catch below logs.
			m_activity = (Activity)ctx;
			
			Class<?> parentClass = parent.getClass();
			// Throws NoSuchMethodException if the parent has no public CallScript(Bundle); the
			// catch then logs it and no callbacks can be made.
			m_cs = parentClass.getMethod("CallScript", Bundle.class);
			
			// Needs m_ctx, so it must follow the assignment above; verifyPluginIdentity computes
			// the flag again later.
			isapk = isForeignPackage();
			pluginName = P_NAME;
			
			// Checked once here; a missing service records ER_IAB_NOSERVICE but does not stop the
			// later commands.
			m_iab_serv = BillingProcessor.isIabServiceAvailable(m_ctx);
			
			if (!m_iab_serv) {
				setError(ER_IAB_NOSERVICE);
				if (debugEnabled) showLongToast("In-App Billing service is unavailable, " +
						"please upgrade Android Market/Play to version >= 3.9.16");
			}
		} 
		catch(Exception e) {
			Log.e(TAG,"Failed to Initialise plugin!",e);
		}
	}
	
	public void Release() {
		// Clears the static keys and the context references, so a later Initialize would build a
		// processor with null keys.
		LICENSE_KEY = null;
		MERCHANT_ID = null;
		if (m_ctx != null) m_ctx = null;
		if (m_activity != null) m_activity = null;
	}
	
	/**
	 * Releases the library processor and drops the reference, so nothing can reach a released
	 * instance.
	 */
	private void bpRelease() { 
		if (billingProcessor != null) { 
			billingProcessor.release();
			billingProcessor = null;
	 	}
	}
	
	private void CallScript(Bundle b) {
		try {
			// Failures from the host method, including exceptions it throws, are only logged and
			// never reach CallPlugin's caller.
			m_cs.invoke(m_par, b);
		}
		catch(Exception e) {
			Log.e(TAG,"Failed to call script function!",e);
		}
	}
	
	/**
	 * Packs a callback as the script function name in "cmd" plus one boolean result in "p1".
	 */
	private void CallScript(String cmd, boolean r) {
		Bundle b = new Bundle();
		b.putString("cmd", cmd);
		b.putBoolean("p1",r);
		this.CallScript(b);
	}
	
	/**
	 * Same as the boolean form, but the result goes into "p1" as a string.
	 */
	private void CallScript(String cmd, String r) {
		Bundle b = new Bundle();
		b.putString("cmd", cmd);
		b.putString("p1",r);
		this.CallScript(b);
	}
		
	public String CallPlugin(Bundle param) {
		// A missing "cmd" leaves szCmd null, so the first equals below throws; the catch turns
		// that into an alert, and the method returns null.
		String szCmd = param.getString("cmd"), cmdResult = null;
		try {
			if (szCmd.equals("GetVersion")) {
				cmdResult = GetVersion();
			}
			else if (szCmd.equals("GetError")) {
				cmdResult = this.getError();
			}
			else if (szCmd.equals("SetDebug")) {
				debugEnabled = param.getBoolean("p1");
			}
			else if (szCmd.equals("chkError")) {
				cmdResult = this.chkError();
			}
			else if (szCmd.equals("Init")) {
				// Runs only until verification succeeds; License and merchant ID are overwritten
				// only by non-null values, so an omitted "p1" or "p2" keeps the earlier static
				// value.
				if (!pluginInitialized) {
					String lic = param.getString("p1");
					String mid = param.getString("p2");
					if (lic != null) LICENSE_KEY = lic;
					if (mid != null) MERCHANT_ID = mid;
					String cb = param.getString("p3");
					if (cb == null) {
						showAlert("Init: Missing callback parameter.",TAG_E);
					}
					else {
						String pn = param.getString("p4");
						String kt = param.getString("p5");
						// Debug output is turned off before the key checks; a failed check shows a
						// halt dialog and returns without throwing, and pluginInitialized stays
						// false.
						setDebugMode(false);
						verifyPluginKeys(cb,pn,kt);
						if (debugEnabled) showShortToast(P_NAME+": Initialization complete");	
					}
				}
			}
			else if (szCmd.equals("SetupIAB")) {
				// Passing true needs only a passed verification, because this is the command that
				// makes m_initiab true.
				if (!checkReady(true)) {
					cmdResult = "false";
				}
				else {
					String cb = param.getString("p1");
					setDebugMode(debugEnabled);
					Initialize(cb);
					// Set right after Initialize starts binding; the library can still be unready,
					// which is why IsIABReady reads m_iabready on its own.
					m_initiab = true;
					cmdResult = "true";
				}
			}
			else if (szCmd.equals("IsIABReady")) {
				cmdResult = Boolean.toString(isIABReady());
			}
			else if (szCmd.equals("SetLicense")) {
				if (!checkReady(false)) {
					cmdResult = "false";
				}
				else { 
					if (debugEnabled) showShortToast(P_NAME+": Setting License.");
					String lic = param.getString("p1");
					String mid = param.getString("p2");
					String cb = param.getString("p3");
					
					// Returns before bpRelease, so a null license keeps the current processor
					// working.
					if (lic == null) return "false";
					bpRelease();
					// Both the static keys used by Initialize and the instance copies are updated
					// before the new processor is built.
					LICENSE_KEY = m_license = lic;
					MERCHANT_ID = m_merchant = mid;
					Initialize(cb);
					cmdResult = "true";
				}
			}
			else if (szCmd.equals("Buy")) {
				if (!checkReady(false)) {
					cmdResult = "false";
				}
				else {
					if (debugEnabled) showShortToast(P_NAME+": BUY called.");
					String sku = param.getString("p1");
					String cb = param.getString("p2");
					cmdResult = Boolean.toString(buy(sku));
				}
			}
			else if (szCmd.equals("ConsumeBuy")) {
				if (!checkReady(false)) {
					cmdResult = "false";
				}
				else {
					if (debugEnabled) showShortToast(P_NAME+": CONSUME called.");
					String sku = param.getString("p1");
					String cb = param.getString("p2");
					cmdResult = Boolean.toString(consumeBuy(sku));
				}
			}
			else if (szCmd.equals("GetProductDetails")) {
				if (!checkReady(false)) {
					cmdResult = null;
				}
				else { 
					if (debugEnabled) showShortToast(P_NAME+": GetPRoductDetails called.");
					String sku = param.getString("p1");
					String cb = param.getString("p2");
					// Returns a JSON object string, or null when billing is not ready, the ping
					// check fails, or no details come back.
					cmdResult = makeSkuJSON(getPurchaseListingDetails(sku));
				}
			}
			else if (szCmd.equals("LoadOwned")) {
				if (!checkReady(false)) {
					cmdResult = "false";
				}
				else { 
					if (debugEnabled) showShortToast(P_NAME+": Load Owned Purchase from Google.");
					// The boolean result is dropped, so on the ready path cmdResult stays null;
					// failures show up only through setError.
					loadOwnedPurchasesFromGoogle();
				}
			}
			else if (szCmd.equals("CheckGhost")) {
				if (!checkReady(false)) {
					cmdResult = "false";
				}
				else { 
					if (debugEnabled) showShortToast(P_NAME+": Checking ghost in device...");
					String cb = param.getString("p1");
					boolean b = param.getBoolean("p2");
					String ht = param.getString("p3");
					
					if (cb == null) {
						showAlert("CheckGhost: Missing callback parameter.",TAG_E);
					}
					else {
						setDebugMode(debugEnabled);
						// Gets a comma-separated list of detected labels, or an empty string; when
						// "p2" is true, any find also opens the halt dialog.
						String found = scanGhostApps(b,ht);
						if (!cb.equals(null)) CallScript(cb,found);
						cmdResult = found;
					}
				}
			}
			else if (szCmd.equals("IsBuy")) {
				cmdResult = (!checkReady(false)) ? 
									"false" : Boolean.toString(
											isPurchased(param.getString("p1")));
			}
			else if (szCmd.equals("IsOneTimePurchaseSupported")) {
				cmdResult = (!checkReady(false)) ? 
						"false" : Boolean.toString(
								isOneTimePurchaseSupported());
			}
			else if (szCmd.equals("IsOneTimePurchaseSupportedWithExtra")) {
				if (!checkReady(false)) {
					cmdResult = "false";
				}
				else {
					String e1 = param.getString("p1");
					String e2 = param.getString("p2");
					
					// Both extras are required; if either is missing, ER_RQPARAM is recorded and
					// "false" is returned without asking the library.
					if (e1 == null || e2 == null) {
						setError(ER_RQPARAM);
						cmdResult = "false";
					}
					else {
						Bundle b = new Bundle();
						if (e1!=null) b.putString("extra1", e1);
						if (e2!=null) b.putString("extra2", e2);
						cmdResult = Boolean.toString(isOneTimePurchaseWithExtraParamsSupported(b));
					}
				}
			}
			else {
				showAlert("Invalid plugin command.\nCommand: "+szCmd,TAG_E);
			}
		}
		catch(Exception e) {
			// Any exception from a branch leaves cmdResult at whatever value it held when the
			// exception was thrown.
			Log.e(TAG,"Plugin command failed!",e);
			showAlert("Plugin command failed!\n"+e.getMessage(),TAG_E);
		}
		return cmdResult;
	}
	private String GetVersion() {
		Log.d(TAG,"Got GetVersion");
		return Float.toString(VERSION);
	}
	
	/**
	 * skipInit=true asks only for a passed verification; false also asks for SetupIAB, e.g. Buy
	 * before SetupIAB records 202, shows an info dialog and returns false.
	 */
	private boolean checkReady(boolean skipInit) {
		String msg = "Plugin Error: "+P_NAME;
		if (!pluginInitialized) {
			setError(ER_NOT_INIT);
			msg += "\nInitialize Plugin before calling other methods.\nUse Init(LICENSE_KEY,MERCHANT_KEY)";
			this.showInfo(msg);
			return false;
		}
		else if (!skipInit && m_initiab != true) {
			setError(ER_IAB_NOTREADY);
			msg += "\nIn-App Billing not initialize. Call SetupIAB() method.";
			this.showInfo(msg);
			return false;
		}
		else return true;
	}
	
	//SkuDetails to JSON
	private String makeSkuJSON(SkuDetails SD) {
		// Writes string fields in quotes exactly as given, and numbers and booleans bare; a
		// one-time product ends with "isSubs":false}, and a subscription adds eight fields before
		// the brace.
		if (SD == null) return null;
		String json = "{";
		json += "\""+"productId"+"\":\""+SD.productId+"\",";
		json += "\""+"title"+"\":\""+SD.title+"\",";
		json += "\""+"description"+"\":\""+SD.description+"\",";
		json += "\""+"currency"+"\":\""+SD.currency+"\",";
		json += "\""+"priceValue"+"\":"+SD.priceValue+",";
		json += "\""+"priceText"+"\":\""+SD.priceText+"\",";
		if (SD.isSubscription) {
			json += "\""+"isSubs"+"\":"+SD.isSubscription+",";
			json += "\""+"subsPeriod"+"\":\""+SD.subscriptionPeriod+"\",";
			json += "\""+"subsFreeTrialPeriod"+"\":\""+SD.subscriptionFreeTrialPeriod+"\",";
			json += "\""+"haveTrialPeriod"+"\":"+SD.haveTrialPeriod+",";
			json += "\""+"introductoryPriceValue"+"\":"+SD.introductoryPriceValue+",";
			json += "\""+"introductoryPriceText"+"\":\""+SD.introductoryPriceText+"\",";
			json += "\""+"introductoryPricePeriod"+"\":\""+SD.introductoryPricePeriod+"\",";
			json += "\""+"haveIntroductoryPeriod"+"\":"+SD.haveIntroductoryPeriod+",";
			json += "\""+"introductoryPriceCycle"+"\":"+SD.introductoryPriceCycles;
		}
		else {
			json += "\""+"isSubs"+"\":"+SD.isSubscription;
		}
		json += "}";
		return json;
	}
	
	/**
	 * Runs one system ping and waits for it to finish; exit code 0 counts as connected. Any other
	 * result or an exception shows a toast and a retry dialog.
	 */
	public boolean ic() {
		boolean status = false;
		try {
			Runtime runtime = Runtime.getRuntime();
            Process mIpAddrProcess = runtime.exec("ping -c 1 google.com");
            status = (mIpAddrProcess.waitFor() == 0);       
        } 
		catch (Exception e) {
			String ms = "Connection Error: ";
			showLongToast(ms+e.getMessage());
		}
		if (!status) {
			if (debugEnabled) showShortToast(
					"Please check if your Wifi or Data connection is turned on " +
							"and try again in a few minutes.");
			// Choosing Retry calls ic again through r_retry, so the dialog keeps coming back until
			// the ping succeeds or the user cancels.
			showRetryDialog("Please check if your Wifi or Data connection is turned on " +
					"and try again in a few minutes.", "Network Connection Error","Retry",null);
		}
		return status;
	}
	
	private void showRetryDialog(String erm, String title, String okTxt, String cancelTxt) {
		// A null button label falls back to "Ok" or "Cancel", and a null or empty title falls back
		// to "Retry ?".
		String pTxt = (okTxt == null) ? "Ok" : okTxt;
		String nTxt = (cancelTxt == null) ? "Cancel" : cancelTxt;
		String m_text = (erm != null || erm != "") ? erm : "";
		String m_title = (title == null || title == "") ? "Retry ?" : title;
		new AlertDialog.Builder(m_ctx)
			.setTitle(m_title)
			.setMessage(m_text)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(pTxt, new RetryPositiveListener())
			.setNegativeButton(nTxt, new RetryNegativeListener())
			.show();
	}
	
	/**
	 * Only a positive choice repeats the connectivity check; a negative one just closes the
	 * dialog.
	 */
	private void r_retry(boolean ok) {
		if (ok) ic();
	}
	
	private class RetryPositiveListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			// Closes the dialog before r_retry, which may open a new one.
			dialog.cancel();
			r_retry(true);
		}
	}
	
	private class RetryNegativeListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			dialog.cancel();
			r_retry(false);
		}
	}
	
	/**
	 * Each call builds a new processor from the current static license and merchant ID; callers
	 * release the previous one first, as SetLicense does.
	 */
	public void Initialize(String callback) {
		
		billingProcessor = new BillingProcessor(m_ctx, LICENSE_KEY, MERCHANT_ID, 
				new BillingEventHandler());
		
		billingProcessor.initialize();
		
		if (callback != null) {
			// Reports m_iabready as it stands at this point; the flag is changed only by
			// onBillingInitialized.
			CallScript(callback, m_iabready);
		}
	}
	
	/**
	 * Factory wrappers that return a processor using the current LICENSE_KEY without storing it in
	 * billingProcessor.
	 */
	public BillingProcessor newBP(BillingProcessor.IBillingHandler eventHandler) {
		return BillingProcessor.
				newBillingProcessor(m_ctx, LICENSE_KEY, eventHandler);
	}
	
	public BillingProcessor newBP(String merchantId, BillingProcessor.IBillingHandler eventHandler) {
		return BillingProcessor.
				newBillingProcessor(m_ctx, LICENSE_KEY, merchantId, eventHandler);
	}
	
	private class BillingEventHandler implements BillingProcessor.IBillingHandler {
		
		@Override
        public void onProductPurchased(String productId, TransactionDetails details) {
			// Shows the purchased product only in debug mode; the host script gets no callback
			// here.
			if (debugEnabled) showShortToast("onProductPurchased:\n\n "+productId);
        }
		
		@Override
        public void onBillingError(int errorCode, Throwable error) {
			// Every library error code goes through the shared error state, so the script sees it
			// through chkError or GetError.
			setError(errorCode);
        }

        @Override
        public void onBillingInitialized() {
			// Marks billing ready; every wrapper guarded by isIABReady depends on this flag.
			if (debugEnabled) showShortToast("onBillingInitialized");
			m_iabready = true;
            /*
             * Called when BillingProcessor was initialized and it's ready to purchase 
             */
        }
        @Override
        public void onPurchaseHistoryRestored() {
			// Logs each owned product and subscription ID from the processor's current lists.
			if (debugEnabled) showShortToast("onPurchaseHistoryRestored");
            for(String sku : billingProcessor.listOwnedProducts())
                Log.d(TAG, "Owned Managed Product: " + sku);
            for(String sku : billingProcessor.listOwnedSubscriptions())
                Log.d(TAG, "Owned Subscription: " + sku);
        }
	}
	
	/* Error  */
	
	public void setError(int errno) {
		// Stores the code first so chkError can report it; a code not listed below gives "Unknown
		// Error Code: n".
		m_ernum = errno;
		String ms = "";
		switch (errno) {
			case BR_R_OK: //0
				ms = "Billing Reply: Success";
				break;
			case BR_R_USER_CANCELED: //1
				ms = "User pressed back or canceled a dialog";
				break;
			case BR_R_SERVICE_UNAVAILABLE: //2
				ms = "Network connection is down";
				break;
			case BR_R_BILLING_UNAVAILABLE: //3
				ms = "Billing API version is not supported for the type requested";
				break;
			case BR_R_ITEM_UNAVAILABLE: //4
				ms = "Requested product is not available for purchase";
				break;
			case BR_R_DEVELOPER_ERROR: //5
				ms = "Invalid arguments provided to the API or Invalid developer code error";
				break;
			case BR_R_ERROR: //6
				ms = "IAB response error.\n"+"Please check your network connection.\n"+"Fatal error during the API action";
				break;		
			case BR_R_ITEM_ALREADY_OWNED: //7
				ms = "Billing Error: Failure to purchase since item is already owned";
				break;		
			case BR_R_ITEM_NOT_OWNED: //8
				ms = "Billing Error: Failure to consume since item is not owned";
				break;		
			case BE_CONSUME_FAILED: //111
				ms = "Billing Error: Consume failed";
				break;		
			case BE_FAILED_LOAD_PURCHASES: //100
				ms = "Billing Error: Failed loading purchases";
				break;	
			case BE_FAILED_TO_INITIALIZE_PURCHASE: //101
				ms = "Billing Error: Failed to initialize purchases";
				break;	
			case BE_INVALID_MERCHANT_ID: //104
				ms = "Billing Error: Invalid merchant id";
				break;				
			case BE_INVALID_SIGNATURE: //102
				ms = "Billing Error: Invalid signature";
				break;	
			case BE_LOST_CONTEXT: //103
				ms = "Billing Error: lost context";
				break;	
			case BE_INVALID_DEVELOPER_PAYLOAD: //105
				ms = "Billing Error: Invalid developer payload";
				break;	
			case BE_OTHER_ERROR: //110
				ms = "Billing Error: Other error";
				break;	
			case BE_SKUDETAILS_FAILED: //112
				ms = "Billing Error: SKU Details failed";
				break;	
			case BE_BIND_PLAY_STORE_FAILED: //113
				ms = "Billing Error: Bind Playstore failed";
				break;	
			case ER_NOT_INIT:
				ms = "Plugin not Initialized";
				break;
			case ER_RQPARAM:
				ms = "Required parameter not defined.";
				break;
			case ER_IAB_NOTREADY:
				ms = "In-App Billing not initialized.";
				break;
			case ER_IAB_NOSERVICE:
				ms = "In-App Billing service is unavailable, please upgrade " +
						"Android Market/Play to version >= 3.9.16";
				break;	
			case ER_GOOGLEPURCHASE:
				ms = "Error loading google purchases";
				break;
			default:
				ms = "Unknown Error Code: "+Integer.toString(errno);
				break;
		}
		// The same message is stored twice because getError and chkError each clear their own copy
		// on their own.
		m_ermsg = ms;
		m_em = ms;
		if (debugEnabled) {
			// Codes below 200 come from billing; e.g. 104 shows "onBillingError: Billing Error:
			// Invalid merchant id".
			String s = (errno<200)?"onBillingError: ":"";
			showLongToast(s+m_ermsg);
		}
	}
	
	/**
	 * Read-once: a second call without a new error returns null.
	 */
	public String getError() {
		String er = m_em;
		m_em = null;
		return er;
	}
	
	/**
	 * Returns "code|message", e.g. "202|In-App Billing not initialized.", then resets; code 0
	 * (BR_R_OK) reads as "0|No Error".
	 */
	public String chkError() {
		String reply = "0|No Error";
		if (m_ernum != 0) {
			reply = Integer.toString(m_ernum)+"|";
			reply += m_ermsg;
			m_ernum = 0;
			m_ermsg = "";
		}
		return reply;
	}
	
	/**
	 * Records ER_IAB_NOTREADY each time it is asked before onBillingInitialized has fired.
	 */
	private boolean isIABReady() {
		if (!m_iabready) {
			setError(ER_IAB_NOTREADY);
			if (debugEnabled) showLongToast("In-App Billing not initialized.");
			return false;
		}
		return m_iabready;
	}
	
	@SuppressWarnings("unused")
	private boolean isInitilized() {
		// Would throw if called before Initialize has created billingProcessor.
		return billingProcessor.isInitialized();
	}
	
	/**
	 * Records ER_IAB_NOSERVICE when the service is missing, then asks the library a second time
	 * for the value it returns.
	 */
	private boolean isIABServiceAvailable() {
		if (!BillingProcessor.isIabServiceAvailable(m_ctx))
			setError(ER_IAB_NOSERVICE);
		return BillingProcessor.isIabServiceAvailable(m_ctx);
	}
	
	/**
	 * Passes activity results to the processor; its boolean tells whether the result belonged to
	 * billing.
	 */
	private boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return billingProcessor.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Failure from the library is recorded as ER_GOOGLEPURCHASE, on top of any code that
	 * onBillingError recorded.
	 */
	private boolean loadOwnedPurchasesFromGoogle() {
		if (!isIABReady()) return false;
		boolean status = billingProcessor.loadOwnedPurchasesFromGoogle();
		if (!status) setError(ER_GOOGLEPURCHASE);
		return status;
	}
	
	private boolean isPurchased(String productId) {
		if (!isIABReady()) return false;
		return billingProcessor.isPurchased(productId); 
	}
	
	private boolean isOneTimePurchaseSupported() {
		if (!isIABReady()) return false;
		return billingProcessor.isOneTimePurchaseSupported();
	}
	
	private boolean isOneTimePurchaseWithExtraParamsSupported(Bundle b) {
		if (!isIABReady()) return false;
        return billingProcessor.isOneTimePurchaseWithExtraParamsSupported(b);
	}
	
	/**
	 * Launches the purchase flow from m_activity; the outcome arrives later through
	 * BillingEventHandler.
	 */
	private boolean buy(String sku) {
		if (!isIABReady()) return false;
		return billingProcessor.purchase(m_activity, sku);
	}
	
	private boolean buyExtra(String sku, String developerPayload) {
		if (!isIABReady()) return false;
		return billingProcessor.purchase(m_activity, sku, developerPayload);
	}
	
	private boolean buyExtra(String sku, String developerPayload, Bundle b) {
		if (!isIABReady()) return false;
		return billingProcessor.purchase(m_activity, sku, developerPayload, b);
	}
	
	/**
	 * Result of the consume call is returned as-is; debug mode also shows it as a toast.
	 */
	private boolean consumeBuy(String sku) {
		boolean result = false;
		if (!isIABReady()) return result;
		result =  billingProcessor.consumePurchase(sku);
		if (debugEnabled) {
			if (result)
				showLongToast("Consumed SUCCESS:\n"+sku);
			else showLongToast("Consume FAILED:\n"+sku);			
		}
		return result;
	}
	
	private SkuDetails getPurchaseListingDetails(String sku) {
		SkuDetails sd = null;
		if (!isIABReady()) return sd;
		else if (ic()){
			sd = billingProcessor.getPurchaseListingDetails(sku);
			if (debugEnabled && sd != null) showLongToast(sd.toString());
		}
		return sd;
	}
	
	private SkuDetails getPurchaseListingDetails(ArrayList<String> skuList) {
		SkuDetails sd = null;
		if (!isIABReady()) return sd;
		// Casts the list call's result to a single SkuDetails and, in debug mode, calls toString
		// on it with no null check.
		sd = (SkuDetails) billingProcessor.getPurchaseListingDetails(skuList);
		if (debugEnabled) showLongToast(sd.toString());
		return sd;
	}
	
	/**
	 * Null, not an empty list, when billing is not ready.
	 */
	private java.util.List<String> listBuys() {
		java.util.List<String> list = null;
		if (!isIABReady()) return list;
		list = billingProcessor.listOwnedProducts();
		return list;
	}
	
	private void setDebugMode(boolean flag) {
		if (flag) debugEnabled = true;
		else debugEnabled = false; 
	}
	
	/**
	 * Parameters come from "Init": p3 is the callback tag, p4 the developer key and p5 the plugin
	 * key; all three are kept so the later stages can read them.
	 */
	private void verifyPluginKeys(String pluginTag, String developerKey, String pluginKey) {
		if (debugEnabled) showLongToast(new String(Base64.decode("UGx1Z2luIFZlcmlmaWNhdGlvbiBwcm9jZXNzLi4u",0)));
		this.pluginTag = pluginTag;
		this.developerId = developerKey;
		this.pluginKeyText = pluginKey;
		// The decoded plugin key must yield the jar and INC hashes; if it can't be decoded, the
		// chain stops with errNullMismatch.
		if (!parseJarKey(pluginKey)) {
			this.haltWithCode(errNullMismatch,null);
			return;
		}
		String pkgName = m_ctx.getPackageName();
		PackageManager pkgMgr = m_ctx.getPackageManager();
		try {
			ApplicationInfo appInfo = pkgMgr.getApplicationInfo(pkgName, 0);
			pkgName = appInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			String err = new String(Base64.decode("ClVuYWJsZSB0byB2ZXJpZnkgQVBLIGZpbGUuCg==",0));
			this.haltWithCode(errFileVerify,err+e.getMessage());
		}
		// Builds the plugin base path from a decoded prefix, the resolved package name, a decoded
		// folder segment, the lowercased plugin name and the plugin name; ".jar" and ".inc" are
		// added after it.
		pluginDirPath = new String(Base64.decode("L2RhdGEvZGF0YS8=",0));
		pluginDirPath += pkgName+new String(Base64.decode("L2FwcF9QbHVnaW5zLw==",0));
		pluginDirPath += pluginName.toLowerCase()+"/"+pluginName;
		jarPath = pluginDirPath+".jar";
		incPath = pluginDirPath+".inc";
		
		verifyJarFile(jarHash);	
	}

	// Verify Plugin JAR File
	private void verifyJarFile(String jhash) {
		// Hashes the plugin JAR with the default segment size and compares the result with
		// jarHash; only a match moves on to the INC check.
		if (jhash == null) {
			this.haltWithCode(errNullMismatch,null);
			return;
		}
		setDebugMode(false);
		String fhash = this.fileHash(jarPath);
		if (!fhash.equals(jhash)) {
			this.haltWithCode(errPluginModified,new String(Base64.decode(
					"CgpQbHVnaW4gSkFSIGZpbGUgbW9kaWZpZWQu",0)));
		}
		else {
			if (debugEnabled) showShortToast(new String(Base64.decode("SkFSIHBhc3NlZC4=",0)));
			verifyIncFile(incHash);
		}
	}
	
	// Verify Plugin INC file
	private void verifyIncFile(String ihash) {
		// Hashes the INC file with a segment size of 100, seeded with the raw plugin key, so the
		// same file checked under a different key gives a different value.
		if (ihash == null) {
			this.haltWithCode(errNullMismatch,null);
			return;
		}
		setDebugMode(false);
		String fhash = this.fileHashSeeded(incPath,100,jarKey);
		if (!fhash.equals(ihash)) {
			this.haltWithCode(errPluginModified,new String(Base64.decode(
					"CgpQbHVnaW4gSU5DIGZpbGUgbW9kaWZpZWQu",0)));
		}
		else {
			if (debugEnabled) showShortToast(new String(Base64.decode("SU5DIHBhc3NlZC4=",0)));
			verifyPluginIdentity(this.pluginTag,this.developerId);
		}
	}
	
	private void verifyPluginIdentity(String tag, String developerKey) {
		// The developer key decodes to "serial-androidId"; if the decoded text has no dash, the
		// index 1 read below throws.
		String decoded = decodeKeyBlock(developerKey);
		if (decoded == null) {
			this.haltWithCode(errNullMismatch,null);
			return;
		}
		String[] savedDeviceKeys = decoded.split("-");
		deviceSerialHash = savedDeviceKeys[0];
		androidIdHash = savedDeviceKeys[1];
		isapk = isForeignPackage();
		boolean confirmed = true;
		// Foreign packages are checked against the package key in the callback tag; other packages
		// must match both stored device values.
		if (isapk) {
			if (!verifyPackageName(tag)) {
				this.haltWithCode(errUnauthorized,
						new String(Base64.decode("CgpUaGlzIHBsdWdpbiBpcyBub3QgbWVhbnQgZm9yIG90aGVyIHB1cnBvc2Uu",0)));
				return;
			}
		}
		else {
			// deviceSerial() and androidId() are both upper-cased, so the stored hashes must be
			// upper case as well.
			confirmed = (!deviceSerial().equals(deviceSerialHash)) ? false : confirmed;
			confirmed = (!androidId().equals(androidIdHash)) ? false : confirmed;
			if (!confirmed) {
				this.haltWithCode(errWrongPlugin,
						new String(Base64.decode("CgpUaGlzIHBsdWdpbiBpcyBub3QgbWVhbnQgZm9yIG90aGVyIHB1cnBvc2Uu",0)));
				return;
			}
		}		
		if (debugEnabled) {
			if (confirmed)
				showShortToast(new String(Base64.decode("UExHIHBhc3NlZC4=",0)));
			else showShortToast(new String(Base64.decode("UExHIGZhaWxlZC4=",0)));
		}
		// The only place pluginInitialized becomes true, so checkReady passes only once this whole
		// chain has succeeded.
		this.pluginInitialized = true;
	}
	
	private String scanGhostApps(boolean exit, String errMsg) {
		PackageManager pm = m_ctx.getPackageManager();
	    java.util.List<PackageInfo> packages = pm.getInstalledPackages(0); 
	    int index = 0, hack = 0;
	    String ghosts="";
	    // Each installed package counts at most once: the first token found in its lowercased name
	    // picks the label.
	    for (index = 0; index<packages.size(); index++) {
	    	PackageInfo packageInfo = packages.get(index);
	    	String pkgName = packageInfo.packageName.toLowerCase();
	    	if (pkgName.indexOf(hackTokenOne) != -1) hack = 1;
	    	else if (pkgName.indexOf(hackTokenTwo) != -1) hack = 2;
	    	else if (pkgName.indexOf(hackTokenThree) != -1) hack = 3;
	    	else if (pkgName.indexOf(hackTokenFour) != -1) hack = 4;
	    	else if (pkgName.indexOf(hackTokenFive) != -1) hack = 5;
	    	if (hack > 0) {
	    		// A comma goes in only between entries, e.g. two matches give "label,label" with
	    		// no trailing comma.
	    		ghosts += (ghosts.length() > 0) ? "," : "";
	    		switch (hack) {
	    			case 1: ghosts += ghostLabelOne; break;
	    			case 2: ghosts += ghostLabelTwo; break;
	    			case 3: ghosts += ghostLabelThree; break;
	    			case 4: ghosts += ghostLabelFour; break;
	    			case 5: ghosts += ghostLabelFive; break;
	    			default: break;
	    		}
	    		// Reset so the next package starts unmatched.
	    		hack = 0;
	    	}
	    }
	    if (ghosts == "") {
	    	ghosts = "";
	        if (debugEnabled) showShortToast(
	        		new String(Base64.decode("Tm8gZ2hvc3QgaW4gZGV2aWNlLg==",0)));
	    }
	    else {
	    	if (debugEnabled) showShortToast(
    			new String(
    				Base64.decode("SGFjayBzb2Z0d2FyZSBmb3VuZApGb3VuZDog",0))+ghosts);
	    }
		// Halts only when exit is true and something was found; either way, the list is returned
		// to the caller.
		if (exit) if (ghosts != "") this.haltWithCode(errHackSoftware,ghosts);
		return ghosts;
	}
	
	private String deviceSerial() {
		// Upper-cased serial; it stays as it is when every character is a hex digit or a dash,
		// e.g. "AB-12", and otherwise the whole string is hex-encoded, e.g. "XY1" becomes
		// "585931".
		String ds = Build.SERIAL;
		ds = ds.toUpperCase();
		if (!containsOnly(HEX_ALPHABET_DASHED,ds))
			ds = hexEncodeChars(ds);
		return ds;
	}
	
	private String androidId() {
		String aid = null;
		if (aid == null || aid.length() == 0) {
			// Tries the secure setting first and falls back to the system table; if both are
			// empty, the toUpperCase call below throws.
			aid = Settings.Secure.getString(m_ctx.getContentResolver(), "android_id");
		}
		if (aid == null || aid.length() == 0) {
			aid = Settings.System.getString(m_ctx.getContentResolver(), "android_id");
		}
		return aid.toUpperCase();
	}
	
	/**
	 * True when every character of ref appears in chk; an empty ref returns true.
	 */
	private boolean containsOnly(String chk, String ref) {
		boolean ok = true;
		int idx = 0, ptr = 0, len = ref.length();
		for (idx = 0; idx < len; idx++) {
			ptr = chk.indexOf(ref.charAt(idx));
			if (ptr == -1) ok = false;
		}
		return ok;
	}
	
	/**
	 * Each character becomes its code in at least two hex digits, so 'X' gives "58"; the final
	 * result is upper case.
	 */
	private String hexEncodeChars(String ref) {
		StringBuilder sb = new StringBuilder(200);
		char[] arr = ref.toCharArray();
		int i = 0;
		for (i=0; i < arr.length; i++) {
			char c = arr[i];
			Object obj = new Integer(c);
			sb.append(String.format("%02x",obj));
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * The decoded key has the form "jarHash-incHash"; the raw text is saved first because it later
	 * seeds the INC hash.
	 */
	private boolean parseJarKey(String keyText) {
		jarKey = keyText;
		String decoded = decodeKeyBlock(keyText);
		if (decoded == null) return false;
		if (decoded == "") return false;
		String[] keys = decoded.split("-");
		jarHash = keys[0];
		incHash = keys[1];
		return true;
	}
	
	// Verify APK file package name
	private boolean verifyPackageName(String SLC) {
		// The first 40 decoded characters are an upper-case SHA-1 hex digest, and the rest encodes
		// the package name in pairs of hex digits through decodeKeyString.
		if (SLC == null) return false;
		if (SLC == "") return false;
		String decoded = decodeKeyBlock(SLC);
		if (decoded != null) {
			String hexDigest = decoded.substring(0,40);
			keyPackageName = decoded.substring(40);
			keyPackageName = decodeKeyString(keyPackageName);
			currentPackageName = m_ctx.getPackageName();
			// A package-name mismatch halts right away; a match still has to pass the digest
			// comparison below.
			if (!currentPackageName.equals(keyPackageName)) {
				this.haltWithCode(errUnauthorized,new String(Base64.decode(
						"CgpUaGlzIHBsdWdpbiBpcyBub3QgbWVhbnQgZm9yIG90aGVyIHB1cnBvc2Uu",0)));
				return false;
			}
			else {
				String sha1CompStr = hashHex(currentPackageName, "SHA1");
				if (sha1CompStr.equals(hexDigest)) return true; 
			}
		}
		return false;
	}
	
	/**
	 * Returns the upper-case hex digest, or null if the algorithm is unknown.
	 */
	private String hashHex(String text, String algorithm)  {
		String ret = null;
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance(algorithm);
			sha.reset();
			byte[] result = sha.digest(text.getBytes());
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// OR-ing with 0x100 keeps two digits for small bytes: 0x0A gives "10a", then
				// substring(1,3) gives "0a".
				String str = Integer.toHexString(0x100|result[i]&0xFF).substring(1, 3);
				hexString.append(str);
			}
			ret = hexString.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			showLongToast(e.getMessage());
		}
		return ret;
	}
	
	/**
	 * A fragment at index 0 also counts as foreign, because only an index of 1 or more returns
	 * false.
	 */
	private boolean isForeignPackage() {
		String pkgName = m_ctx.getPackageName();
		int idx = pkgName.indexOf(expectedPackageFragment);
		if (idx <= 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private String decodeKeyString(String keyString) {
		String decodedStr = "";
		int idx = 0;
		// Takes two characters per step, e.g. "0A" is index 10 into symbolAlphabet; an odd-length
		// input fails on the second read.
		for (idx = 0; idx<keyString.length(); idx++) {
			String next2 = String.valueOf(keyString.charAt(idx));
			idx++;
			next2 += String.valueOf(keyString.charAt(idx));
			int temp = hexToInt(next2);
			char add = symbolAlphabet.charAt(temp);
			decodedStr += String.valueOf(add);
		}
		return decodedStr;
	}
	
	/**
	 * Eight-digit values above 2147483647 return -1, e.g. "FFFFFFFF" gives -1; shorter input is
	 * parsed directly, e.g. "1A2B" gives 6699.
	 */
	private int hexToInt(String hex) {
    	int int_val = -1;
    	if (hex.length() == 8) {
    		long val_l = Long.parseLong(hex, 16);
    		if (val_l > INT_MAX_VALUE) {
    			if (debugEnabled) showLongToast("Integer value exceeded");
    		} else	int_val = Integer.parseInt(hex,16);
    	}
    	else  int_val = Integer.parseInt(hex,16);
    	return int_val;
    }
	
	/*
	 * Helpers to shuffle and scramble key blocks
	 * shuffledIndices
	 * buildAlphabetTables
	 * hashString
	 * computeChecksum
	 */
	
	// Obtain shuffled alphabet
	private static int[] shuffledIndices(int seed, int length) {
		// Makes a 1-based permutation of 1..length by rejection sampling; the same seed always
		// gives the same order, which is why decoding can rebuild the encoder's tables.
		Random generator = new Random(seed);
		int[] dest = new int[length];
		int count = 0;
		for (int idx = 0; idx < length; idx++) {
			int selected = generator.nextInt(length) + 1;
			boolean requery = false;
			for (int ptr = 0; ptr < count; ptr++) {
				if (selected == dest[ptr]) requery = true;
			}
			if (!requery) { dest[idx] = selected; count++; }
			else idx = idx -1;
			requery = false;
		}
		return dest;
	}
	
	private boolean checkKeyPrefix(String keyText) {
		// The first four characters must equal hashString of the rest; a key shorter than four
		// characters throws here.
		String key_base = keyText.substring(0,4);
		String mix_key = keyText.substring(4);
		String test = hashString(mix_key);
		return key_base.equals(test);
	}
	
	//Decode Key block
	private String decodeKeyBlock(String keyText) {
		// Key layout: 4-character check, 4 hex digits of seed, then a body whose characters are
		// decoded through the seeded tables.
		String ret = null;
		if (checkKeyPrefix(keyText)) {
			keyText.substring(0,4);
		}
		else return ret;
		String hex_seed = keyText.substring(4, 8);
		String cur_key = keyText.substring(8);
		// build table
		int seed = hexToInt(hex_seed);
		// The tables must be rebuilt for each key, because every key carries its own seed.
		buildAlphabetTables(seed, HEX_MT);
		ret = "";
		String table = "";
		int tid = 1;
		char chr = 0;
		for (int idx = 0; idx < cur_key.length(); idx++) {
			switch (tid) {
				case 1: table = tableOne; break;
				case 2: table = tableTwo; break;
				case 3: table = tableThree; break;
				case 4: table = tableFour; break;
				default: break;
			}
			// Each body character's position in the current table picks a character of
			// HEX_ALPHABET_DASHED; a character missing from the table gives -1, and charAt throws.
			int kptr = table.indexOf(cur_key.charAt(idx));
			char add = HEX_ALPHABET_DASHED.charAt(kptr);
			ret = ret + String.valueOf(add);
			tid = (tid < tableCount) ? tid + 1 : 1;
		}
		return ret;
	}
	
	// Build scrambled tables
	private void buildAlphabetTables(int initialSeed, int mt) {
		// Builds mt permutations of the 17-character alphabet, one per table slot, each from a
		// seed derived from the previous one.
		int alphaLength = HEX_ALPHABET_DASHED.length();
		int seed = initialSeed;
		int cycles = mt;
		int[] alpha = shuffledIndices(seed,alphaLength);
		String table = "";
		for (int idx = 0; idx < cycles; idx++) {
			for (int ptr = 0; ptr < alphaLength; ptr++) {
				int currentPos = alpha[ptr] - 1;
				table = table + HEX_ALPHABET_DASHED.charAt(currentPos);
			}
			// Set Table
			switch (idx) {
				case 0: tableOne = table; break;
				case 1: tableTwo = table; break;
				case 2: tableThree = table; break;
				case 3: tableFour = table; break;
				default: break;
			}
			table = "";
			// update seed
			seed *= seed + 1;
			// The seed becomes seed*(seed+1) in 32-bit arithmetic, e.g. 3 becomes 12 and then 156;
			// larger seeds wrap around.
			alpha = shuffledIndices(seed,alphaLength);
		}
	}
	
	// String hash function
	private String hashString(String value) {
		// Shift-and-add hash folded into 16 bits; e.g. "A": 0+0+65+8320=8385, and
		// 8385^(8385>>16)=8385 gives "20C1". Empty input returns "0".
		int hash = 0, tmp = 0, str_len = value.length();
		if (str_len != 0) {
			int idx = 0, ptr = 0;
			for( idx = 0; idx < str_len; idx++) {
				ptr = Character.codePointAt(value, idx);
				hash += (hash << 5) + ptr + (ptr << 7);
			}
			tmp = (hash ^ (hash >> 16));
			tmp &= 0xffff;
		}
		else return Integer.toString(0);
		String result = toPaddedHex(tmp, 4);
		return result;
	}
	
	private String toPaddedHex(int value, int padding_len) {
		// Pads the hex of the absolute value with zeros and keeps the last padding_len digits,
		// e.g. (255,4) gives "00FF" and 0x12345 gives "2345".
		String hash_base = "";
		int zero_pad = padding_len;
		for (int itx = 0; itx < zero_pad; itx++) hash_base += "0";
		hash_base += Integer.toString(Math.abs(value),16).toUpperCase();
		int hb_len = hash_base.length(), start_idx = hb_len - padding_len;
		return hash_base.substring(start_idx);
	}
	
	// Compute checksum hash of string block
	private String computeChecksum(String subj, int buffer_size, String start_from_using) {
		// Runs a 31-multiplier rolling hash over the hex text; past buffer_size, the running hash
		// is XOR-ed into two accumulators in turn every chunk (a tenth of the length) characters.
		// The result is 8 hex digits, or 16 when the second accumulator is non-zero.
		int hash = 0, temp = 0, msg_len = subj.length();
		String custom = start_from_using;
		if (msg_len != 0) {
			buffer_size = (buffer_size == 0) ? buffer_size = bufferSize : buffer_size;
			custom = (start_from_using == null) ? "" : custom;
			// With a seed found at position p, the skip starts at p-1 and jumps seed length plus
			// one; a seed not found, or found at 0, leaves the text unskipped.
			int custom_index = subj.indexOf(custom) - 1;
			int custom_length = custom.length() + 1;
			int chunk = msg_len / 10;
			int stat_buffer = 0;
			int stat_segment = 0;
			int stat_even = 0;
			int stat_odd = 0;
			for (int idx = 0; idx < msg_len; idx++) {
				if ((custom_index != -1) && (idx == custom_index)) {
					idx += custom_length;
				}
			    // bit-oriented (<<) + overflow converted to 32-bit integer values
				temp = ((hash << 5) - hash) + Character.codePointAt(subj, idx);
				hash = temp & temp;
			    // A buffer size of -1 turns off segmenting, leaving only the final hash.
			    if (buffer_size != -1) {
			    	if (idx > buffer_size) {
			    		if (stat_buffer == chunk) {
			    			stat_segment ++;
			    			stat_buffer = 0;
			    			if (stat_segment % 2 != 0) stat_even ^= hash;
			    			else stat_odd ^= hash;
			    		}
			    		stat_buffer ++;
			    	}
			    }
			}
			// The final hash goes into whichever accumulator will be written out, so the last
			// characters always affect the result.
			if (stat_odd != 0) stat_odd ^= hash;
			else stat_even ^= hash;
			temp = stat_even;
			String hcheck = toPaddedHex(temp,8);
			if (stat_odd != 0) {
				temp = stat_odd;
				hcheck = hcheck + toPaddedHex(temp, 8);
			}
			return hcheck;
		}
		else return Integer.toString(0);
	}
	
	/*
	 *  Computing File Hash
	 *  @params file_path = "path/to/file";
	 *  @returns (String) - File Hash Value
	 * */
	private String fileHash(String file_path) {
		// Unseeded file hash using the default 512 segment threshold.
		return fileHashSeeded(file_path, bufferSize, null);
	}
	
	/*
	 *  Computing File Hash
	 *  @params file_path = "path/to/file";
	 *  @returns (String) - File Hash Value
	 * */
	private String fileHashSeeded(String file_path, int buffer_size, String seed) {
		// File bytes and seed are both turned into hex first, so the seed can be found inside the
		// hex text that computeChecksum skips over.
		String temp = bytesToHex(readFileBytes(file_path));
		if (seed != null && seed != "") {
			 seed = bytesToHex(seed.getBytes());
		}
		temp = computeChecksum(temp,buffer_size,seed);
		return temp;
	}
	
	// Convert bytes to hex
	private String bytesToHex(byte[] bytes) {
	    // Two upper-case hex digits per byte, e.g. 0x3C gives "3C"; the output is twice as long as
	    // the input.
	    StringBuilder r = new StringBuilder(2 * bytes.length);
	    for (byte b : bytes) {
	        r.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt((b & 0x0F)));
	    }
	    return r.toString();
	}
	
	// Reading file as byte array
	private byte[] readFileBytes(String path) {
		// A missing file has length 0, and opening it throws an IOException that is caught, so an
		// empty array is returned; its hash is then "0".
		byte[] bytes = null;
		File file = new File(path);
		boolean exist = file.exists();
		long length = file.length();
		if (!exist && debugEnabled) showLongToast("Error: File not found.\nFile: "+path);
		bytes = new byte[(int)length];
		try {
			FileInputStream input = null;
			input = new FileInputStream(file);
			BufferedInputStream buf = new BufferedInputStream(input);
			buf.read(bytes,0,bytes.length);
			buf.close();
		} catch (IOException e) {
			if (debugEnabled) showLongToast("Error: "+e.getMessage());
		}
		return bytes;
	}
	
	/**
	 * Info and alert dialogs only close themselves; neither calls back into the plugin.
	 */
	private class InfoOkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) { dialog.cancel(); }
	}
	
	private class AlertOkListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) { dialog.cancel(); }
	}
	
	/**
	 * All toasts use m_ctx, so they need Init to have run and Release not to have cleared the
	 * context.
	 */
	private void showLongToast(String msg) {
		makeToast(msg,Toast.LENGTH_LONG).show();
	}
	
	private void showShortToast(String msg) {
		makeToast(msg,Toast.LENGTH_SHORT).show();
	}
	
	private Toast makeToast(String msg, int len) {
		return Toast.makeText(m_ctx, msg, len);
	}
	
	/**
	 * Non-cancelable dialog with a single OK button; a null or empty title falls back to "Alert".
	 */
	private void showAlert(String msg, String title) {
		String m_text = (msg != null || msg != "") ? msg : "";
		String m_title = (title == null || title == "") ? "Alert" : title;
		new AlertDialog.Builder(m_ctx)
			.setTitle(m_title)
			.setMessage(m_text)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton("OK", new AlertOkListener())
			.show();
	}
	
	/**
	 * showInfo passes no title, so these dialogs show without a title or icon.
	 */
	private void showInfo(String msg) {
		showInfoDialog(msg != null | msg != "" ? msg : "", null, null);
	}
	
	/**
	 * A non-null, non-empty title is used as given, an empty one becomes "Info", and null leaves
	 * the title and icon unset; a missing button label becomes "OK".
	 */
	private void showInfoDialog(String msg, String title, String okTxt) {
		String mtitle = "Info";
		String mtxt = "OK";
		mtitle = (title != null) ? ((title != "") ? title : mtitle) : null;
		okTxt = (okTxt != null && okTxt != "") ? okTxt : mtxt;
		msg = (msg != null && msg != "") ? msg : "";
		AlertDialog.Builder BLDR = new AlertDialog.Builder(m_ctx);
		if (mtitle != null) { 
			BLDR.setTitle(mtitle)
			.setIcon(android.R.drawable.ic_dialog_info);
		}
		BLDR.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(okTxt, new InfoOkListener())
			.show();
	}
	
	private class ExitClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) {
            // Ends the whole process with status 99 when Exit is pressed.
            System.exit(99);
            dialog.dismiss();
		}
	}
	
	/**
	 * A plain full-screen dialog goes up first so the error dialog sits over a blank screen; the
	 * error dialog can't be cancelled and offers only Exit.
	 */
	private void showHaltDialog(String msg) {
		new AlertDialog.Builder(m_ctx
				, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
				.show();
		new AlertDialog.Builder(m_ctx)
			.setTitle(pluginName+" Plugin Error")
			.setMessage(msg)
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setNegativeButton("Exit", new ExitClickListener())
			.show();
	}
	
	/**
	 * Builds the message from the code, then adds tag, e.g. errPluginModified gives
	 * ems[1]+ems[0]+tag, and errHackSoftware adds the found list after "Found: "; an unknown code
	 * shows only the tag.
	 */
	private void haltWithCode(int ecode, String tag) {
		String details = "";
		String[] ems = new String[19];
		ems[0] = "Application execution halted due to modification of file(s). "+
			"Possible cause you may have receive an altered Plugin file or " +
			"you may have altered the Plugin file, as such this is a violation " +
			"of the integrity of the Applicaiton intended for use.";
		ems[1] = "Plugin modification detected.\n";
		ems[2] = "Null error or mismatch error detected.\n"+
				"Internal plugin error. Please download and re-install this " +
				"plugin from Google Playstore. Unable to proceed.";
		ems[3] = "APK build detected.\n"+
				"Plugin is not for apk production. Please purchase this plugin " +
				"first before making APKs.";
		ems[4] = "Installation device match failed.\nPlease download and install from " +
				"Google Playstore. To get a proper device match plugin for this device.";
		ems[5] = "Main App file modification detected.\n";
		ems[6] = "Unauthorize use of plugin. Permission Denied.";
		ems[7] = "Sdcard storage access was denied.";
		ems[8] = "File verification error detected.";
		ems[9] = "Unauthorize use of plugin.\nPermission Denied.\nDroidScript IDE execution detected.";
		ems[10] = "Missing Main App file.";
		ems[11] = "Internal Error occured. Unable to resolve this. Please send feedback report";
		ems[12] = "APK build detected.\nPlugin created for specified package name only.";
		ems[13] = "Hacking software was detected in you device. "+
				"Please uninstall them before proceeding.\n\nFound: ";
		ems[14] = "Invalid Plugin key detected. Unable to proceed with an invalid key.";
		ems[15] = "Plugin was not generate for this device. To solve this issue use the " +
				"installer to generate a new plugin zip file for your device and " +
				"generate matching plugin key for it.";
		ems[16] = "Invalid developer key. Use the installer to generate a valid developer key.";
		ems[17] = "Plugin key mismatch error.\nGenerated key is not for this plugin.";
		ems[18] = "Plugin key mismatch error.\nGenerated key is not for the current APK package id.";
		switch (ecode) {
			case errPluginModified: details = ems[1]+ems[0]; break;
			case errNullMismatch: details = ems[2]; break;
			case errApkBuild: details = ems[3]; break;
			case errDeviceMismatch: details = ems[4]; break;
			case errMainAppModified: details = ems[5]+ems[0]; break;
			case errUnauthorized: details = ems[6]; break;
			case errSdcardDenied: details = ems[7]; break;
			case errFileVerify: details = ems[8]; break;
			case errWrongPlugin: details = ems[9]; break;
			case errMissingMainApp: details = ems[10]; break;
			case errInternal : details = ems[11]; break;
			case errApkPackage: details = ems[12]; break;
			case errHackSoftware: details = ems[13]; break;
			case errInvalidPluginKey: details = ems[14]; break;
			case errDeviceKeyMismatch: details = ems[6]+"\n\n"+ems[15]; break;
			case errDeveloperKey: details = ems[16]; break;
			case errKeyMismatch: details = ems[17]; break;
			case errPackageKeyMismatch: details = ems[18]; break;
			default: details = "";
		}
		tag = (tag == null) ? "" : tag;
		details += tag;
		showHaltDialog(details);
	}
	
}
