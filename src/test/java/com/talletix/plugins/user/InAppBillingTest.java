/*
 * Robolectric unit tests that check the plug-in's answers, error codes, alerts and toasts when no
 * billing service or valid keys are present. Each test gets a fresh plug-in, initialised on a new
 * activity with a recording Parent and with debug toasts switched on. call builds the command
 * Bundle the way the host does, and assertAlert checks only the newest alert dialog. The error
 * codes seen are 203 for no service after Init, 202 for IsIABReady before setup, and 200 for
 * commands refused before the key check passes.
 */
package com.talletix.plugins.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {

	/**
	 * Keeps every callback bundle, so billingCommandsStopAtKeyCheck can show that no callback
	 * fired.
	 */
	public static class Parent {
		final List<Bundle> calls = new ArrayList<>();
		public void CallScript(Bundle b) { calls.add(b); }
	}

	private static final String TITLE = "InAppBilling Plugin Error";
	private static final String NO_SERVICE = "In-App Billing service is unavailable, please upgrade "
			+ "Android Market/Play to version >= 3.9.16";
	private final Parent parent = new Parent();
	private InAppBilling plugin;

	@Before
	public void setUp() {
		plugin = new InAppBilling();
		plugin.Init(Robolectric.buildActivity(Activity.class).setup().get(), parent);
		// Every test starts with debug on; setDebugSwitchesToasts depends on this to see the first
		// toast.
		call("SetDebug", true);
	}

	/**
	 * Parameters become p1, p2 and so on in order; Booleans are stored as booleans, and any other
	 * type is cast to String, which fails for non-strings.
	 */
	private String call(String cmd, Object... params) {
		Bundle b = new Bundle();
		b.putString("cmd", cmd);
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof Boolean) b.putBoolean("p" + (i + 1), (Boolean) params[i]);
			else b.putString("p" + (i + 1), (String) params[i]);
		}
		return plugin.CallPlugin(b);
	}

	/**
	 * Only the latest alert is checked, and only by message prefix. A null title becomes "null"
	 * through String.valueOf and would not match.
	 */
	private static void assertAlert(String title, String messageStart) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
		String message = String.valueOf(shadowOf(d).getMessage());
		assertTrue(message, message.startsWith(messageStart));
	}

	@Test
	public void getVersionAnswersPluginVersion() {
		assertEquals("0.12", call("GetVersion"));
	}

	@Test
	public void chkErrorReportsNoServiceAfterInitOnceThenNoError() {
		// chkError answers "code|message" and then resets, so the second call gives "0|No Error".
		assertEquals("203|" + NO_SERVICE, call("chkError"));
		assertEquals("0|No Error", call("chkError"));
	}

	@Test
	public void getErrorGivesLatestMessageOnceAndLeavesChkError() {
		// GetError hands out the message once and then null, but leaves chkError's pending error
		// in place.
		assertEquals(NO_SERVICE, call("GetError"));
		assertNull(call("GetError"));
		assertEquals("203|" + NO_SERVICE, call("chkError"));
	}

	@Test
	public void setDebugSwitchesToasts() {
		call("IsIABReady");
		assertTrue(ShadowToast.showedToast("In-App Billing not initialized."));
		call("SetDebug", false);
		int shown = ShadowToast.shownToastCount();
		call("IsIABReady");
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void initWithoutCallbackShowsAlert() {
		assertNull(call("Init", "lic", "merchant"));
		assertAlert(TITLE, "Init: Missing callback parameter.");
	}

	@Test
	public void initWithMadeUpPluginKeyIsRefusedAndBillingStaysRefused() {
		// The plug-in key fails its check, so Buy is refused afterwards and chkError reports code
		// 200.
		call("Init", "lic", "merchant", "OnInit", "devkey", "pluginkey");
		assertAlert(TITLE, "Null error or mismatch error detected.");
		assertEquals("false", call("Buy", "sku1", "OnBuy"));
		assertTrue(call("chkError").startsWith("200|"));
	}

	@Test
	public void initWithKeyTooShortToReadShowsCommandFailed() {
		// A two-character key gives the general command-failure alert instead of the mismatch
		// alert.
		call("Init", "lic", "merchant", "OnInit", "devkey", "ab");
		assertAlert(TITLE, "Plugin command failed!");
	}

	@Test
	public void billingCommandsStopAtKeyCheck() {
		// Each command gets the same two string parameters; each must answer "false", set error
		// 200 and show the untitled alert.
		String[] cmds = { "SetupIAB", "SetLicense", "Buy", "ConsumeBuy", "LoadOwned", "IsBuy",
				"IsOneTimePurchaseSupported", "IsOneTimePurchaseSupportedWithExtra" };
		for (String cmd : cmds) {
			assertEquals(cmd, "false", call(cmd, "sku1", "OnDone"));
			assertEquals(cmd, "200|Plugin not Initialized", call("chkError"));
			assertAlert("", "Plugin Error: InAppBilling\nInitialize Plugin before calling other methods.");
		}
		// CheckGhost takes a callback and then a boolean, and GetProductDetails answers null
		// rather than "false", so they are checked apart from the loop.
		assertEquals("false", call("CheckGhost", "OnGhost", true));
		assertEquals("200|Plugin not Initialized", call("chkError"));
		assertNull(call("GetProductDetails", "sku1", "OnDetails"));
		assertEquals("200|Plugin not Initialized", call("chkError"));
		assertTrue(parent.calls.isEmpty());
	}

	@Test
	public void isIABReadyAnswersFalseWithError202() {
		assertEquals("false", call("IsIABReady"));
		assertEquals("202|In-App Billing not initialized.", call("chkError"));
	}

	@Test
	public void unknownCommandShowsInvalidCommandAlert() {
		// An unknown command answers null, and the alert names the command.
		assertNull(call("Refund"));
		assertAlert(TITLE, "Invalid plugin command.\nCommand: Refund");
	}
}
