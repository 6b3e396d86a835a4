package com.belmevex.android.snowfree;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start on this host: starts Main as Android's launcher does and closes it as the system
 * does, printing what the WebView was given. Not a test; run it with mvn -q test -Dtest=LaunchMain.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchMain {
	@Test
	public void launch() {
		// Sends Android log output to the console so Main's log lines appear among the printed
		// URLs.
		ShadowLog.stream = System.out;
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create();
		Main main = controller.get();
		WebView webView = main.findViewById(R.id.webview);
		System.out.println("After create: " + shadowOf(webView).getLastLoadedUrl());
		// URLs are printed after create, after resume and after destroy, since each stage may load
		// a new one into the WebView.
		controller.start().resume();
		System.out.println("After resume: " + shadowOf(webView).getLastLoadedUrl());
		ViewGroup layout = main.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			System.out.println("View in mainLayout: " + layout.getChildAt(i).getClass().getName());
		}
		controller.pause().stop().destroy();
		System.out.println("At the end: " + shadowOf(webView).getLastLoadedUrl());
	}
}
