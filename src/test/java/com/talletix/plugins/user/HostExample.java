/*
 * Runs the plug-in inside a Robolectric activity, sends it each command listed in the cmds system
 * property, and prints every answer followed by any dialogs and toasts that appeared since the
 * previous print. run builds one activity and one plug-in, calls Init before the first command and
 * Release after the last, and printShown advances two counters so each dialog or toast is printed
 * exactly once.
 */
package com.talletix.plugins.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/*
 * Stand-in for the host app, which is not on these machines: it loads the plug-in
 * the way the host does, under Robolectric as the Android device, and prints what
 * each command answers and shows. Not a test; the README's start command runs it:
 * mvn -q test -Dtest=HostExample -Dcmds='GetVersion;Init|lic|merchant|OnInit|devkey|pluginkey'
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	/**
	 * Handed to Init as the parent; it prints the cmd and p1 of each callback bundle, so callbacks
	 * appear in the same output as the answers.
	 */
	public static class Parent {
		public void CallScript(Bundle b) {
			System.out.println("callback " + b.getString("cmd") + "(" + b.get("p1") + ")");
		}
	}

	/**
	 * Indexes of the first dialog and toast not yet printed; Robolectric's shown lists keep
	 * growing over the run, so these only move forward.
	 */
	private int dialogsSeen = 0;
	private int toastsSeen = 0;

	@Test
	public void run() {
		String cmds = System.getProperty("cmds", "GetVersion;IsIABReady;GetError;chkError;"
				+ "Init|lic|merchant|OnInit|devkey|pluginkey;Buy|sku1|OnBuy");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InAppBilling plugin = new InAppBilling();
		plugin.Init(activity, new Parent());
		printShown("Init(activity, parent)");
		for (String command : cmds.split(";")) {
			// Example: "Init|lic|merchant" gives cmd=Init, p1=lic, p2=merchant; the words true and
			// false go in as booleans, so "SetDebug|true" sends a boolean p1.
			String[] words = command.split("\\|");
			Bundle b = new Bundle();
			b.putString("cmd", words[0]);
			for (int i = 1; i < words.length; i++) {
				if (words[i].equals("true") || words[i].equals("false"))
					b.putBoolean("p" + i, Boolean.parseBoolean(words[i]));
				else b.putString("p" + i, words[i]);
			}
			// Printing happens after CallPlugin returns, so dialogs and toasts raised by this
			// command are listed under its answer.
			printShown(words[0] + " -> " + plugin.CallPlugin(b));
		}
		plugin.Release();
	}

	private void printShown(String line) {
		System.out.println(line);
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			AlertDialog d = (AlertDialog) dialogs.get(dialogsSeen);
			System.out.println("  dialog [" + shadowOf(d).getTitle() + "] " + shadowOf(d).getMessage());
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			// The toast text is read from the shadow's "text" field by reflection.
			Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text");
			System.out.println("  toast " + text);
		}
	}
}
