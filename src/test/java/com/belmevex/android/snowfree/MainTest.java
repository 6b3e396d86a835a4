/*
 * Drives Main through Robolectric's ActivityController with shadowed sensor, location, vibrator
 * and media services, then checks the javascript: URLs the WebView receives and the intents Main
 * starts. setUp shadows the accelerometer and location providers before Main is created. start()
 * then runs the lifecycle and fetches the interface the page reaches as "android", so every test
 * except the first must call it before using webView or page. lastUrl() runs posted main-looper
 * tasks before reading the last URL, so loads that Main posts from callbacks are seen.
 */
package com.belmevex.android.snowfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/** Keeps every URL the WebView is given, where ShadowWebView keeps only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Holds URLs in call order; a fresh shadow, and so a fresh list, comes with each WebView.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// Records the URL before delegating, so getLastLoadedUrl on the same shadow still
			// works.
			urls.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * Fields are reset by setUp for each test; webView and page stay null until start() runs.
	 */
	private ActivityController<Main> controller;
	private Main main;
	private WebView webView;
	private Main.LocationJavaScriptInterface page;
	private ShadowLocationManager locations;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		// The phone's accelerometer and location providers are set before Main starts, as a device has them.
		controller = Robolectric.buildActivity(Main.class);
		// get() before create() gives the not-yet-created activity, so its system services can be
		// shadowed before onCreate reads them.
		main = controller.get();
		sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private void start() {
		controller.create().start().resume().visible();
		webView = main.findViewById(R.id.webview);
		// The cast fails if Main registers anything other than LocationJavaScriptInterface under
		// "android".
		page = (Main.LocationJavaScriptInterface) shadowOf(webView).getJavascriptInterface("android");
	}

	private String lastUrl() {
		// Without idling, loads that Main posts to the main looper would not have run yet, and an
		// older URL would be read.
		ShadowLooper.idleMainLooper();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static Location fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Accuracy and speed show up as the fourth and fifth setLocation arguments, for example
		// 12.0 and 1.5 in setLocation(46.0,7.0,null,12.0,1.5,0).
		location.setAccuracy(12f);
		location.setSpeed(1.5f);
		return location;
	}

	private void shake(float... jolts) {
		for (float jolt : jolts) {
			// Each jolt is added to gravity on the z axis, so a jolt of 0 reads as a phone at rest
			// and the jolt alone is the shake's size.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] {0f, 0f, SensorManager.GRAVITY_EARTH + jolt}).build());
		}
	}

	private void pressBack(int repeatCount) {
		// A repeatCount above 0 marks an auto-repeated press from a held key, not a new press.
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeatCount));
	}

	@Test
	public void startLoadsPageWithInterfaceAndBannerAndStartsTimer() {
		// Only create() runs, so the checks see the page load before resume replaces it with
		// startTimer().
		controller.create();
		webView = main.findViewById(R.id.webview);
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof Main.LocationJavaScriptInterface);
		ViewGroup layout = main.findViewById(R.id.mainLayout);
		// The layout holds exactly two views: the WebView first, then the banner.
		assertEquals(2, layout.getChildCount());
		assertSame(webView, layout.getChildAt(0));
		assertTrue(layout.getChildAt(1) instanceof AdView);
		controller.start().resume();
		assertEquals("javascript:startTimer()", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void updateLocationSendsGpsFix() {
		start();
		Location gps = fix(LocationManager.GPS_PROVIDER, 47.5, 8.25);
		gps.setAltitude(420.0);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		gps.setExtras(extras);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 46.0, 7.0));
		page.updateLocation();
		// The arguments are latitude, longitude, altitude, accuracy, speed and the "satellites"
		// extra; the GPS fix wins although the network also has one.
		assertEquals("javascript:setLocation(47.5,8.25,420.0,12.0,1.5,7)", lastUrl());

		// The fix is lost by a second call before the first call's post has run.
		page.updateLocation();
		// With neither provider holding a last fix, the page gets the literal 'error' argument
		// instead of numbers.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		page.updateLocation();
		assertEquals("javascript:setLocation('error')", lastUrl());
	}

	@Test
	public void updateLocationFallsBackToNetworkThenError() {
		// GPS is disabled before start, so only the network provider can supply a fix.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		// The network's fix has no altitude (null) and no satellites (0).
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 46.0, 7.0));
		page.updateLocation();
		// A fix with no altitude gives null and one with no "satellites" extra gives 0.
		assertEquals("javascript:setLocation(46.0,7.0,null,12.0,1.5,0)", lastUrl());

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Enabling GPS alone is not enough: a provider with no last fix still leads to 'error'.
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		page.updateLocation();
		assertEquals("javascript:setLocation('error')", lastUrl());
	}

	@Test
	public void newFixReachesPageOnlyWhileResumed() {
		start();
		// simulateLocation reaches only registered listeners, so this URL shows that Main
		// registered one while resumed.
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.5, 8.25));
		assertEquals("javascript:setLocation(47.5,8.25,null,12.0,1.5,0)", lastUrl());
		controller.pause();
		// Far and late enough to pass the listener's 5000 m and 30 minutes, were it still registered.
		Location later = fix(LocationManager.GPS_PROVIDER, 48.5, 9.25);
		later.setElapsedRealtimeNanos(Duration.ofMinutes(31).toNanos());
		locations.simulateLocation(later);
		// The URL is unchanged because pausing removed the listener.
		assertEquals("javascript:setLocation(47.5,8.25,null,12.0,1.5,0)", lastUrl());
	}

	@Test
	public void pauseHoldsLocationsUntilResumed() {
		start();
		page.setPause(true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 47.5, 8.25));
		page.updateLocation();
		// While paused, updateLocation sends nothing, and startTimer() from resume is still the
		// last URL.
		assertEquals("javascript:startTimer()", lastUrl());
		page.setPause(false);
		// Unpausing alone delivers the held fix, with no new updateLocation call.
		assertEquals("javascript:setLocation(47.5,8.25,null,12.0,1.5,0)", lastUrl());
	}

	@Test
	public void shakeReachesPageOncePerThreeSeconds() {
		start();
		// A jolt of 3 is too small to count as a shake.
		shake(3f);
		assertEquals("javascript:startTimer()", lastUrl());
		shake(8f, 17f);
		assertEquals("javascript:shaken()", lastUrl());
		// Loading about:blank marks the page, so any further shaken() call would replace it.
		webView.loadUrl("about:blank");
		// No time passes in the test, so these jolts fall inside the three seconds after the last
		// shaken() and are dropped.
		shake(-17f, 0f, 20f);
		assertEquals("about:blank", lastUrl());
	}

	@Test
	public void sendMailStartsSendIntent() {
		start();
		// The third argument becomes the single address in EXTRA_EMAIL.
		page.sendMail("Snow", "47.5, 8.25", "me@example.org");
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("Snow", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("47.5, 8.25", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("me@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		page.sendMail("Snow", "47.5, 8.25", null);
		// A null address leaves EXTRA_EMAIL out instead of sending a null entry.
		assertFalse(shadowOf(main).getNextStartedActivity().hasExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void vibrateVibratesHalfASecond() {
		start();
		page.vibrate();
		// The Vibrator shadow keeps the last requested duration: 500 ms.
		assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	@Config(shadows = RecordingWebView.class)
	public void storedValuesOutliveActivityAndLoadEscaped() {
		start();
		// The apostrophe checks that values are escaped when they are written into a javascript:
		// URL.
		page.storeValue("note", "it's cold");
		page.storeValue("gone", "x");
		page.removeValue("gone");
		// The activity is fully destroyed and a new one is built, so the values must be stored
		// outside the Main instance.
		controller.pause().stop().destroy();

		controller = Robolectric.buildActivity(Main.class);
		main = controller.get();
		start();
		List<String> urls = ((RecordingWebView) Shadow.extract(webView)).urls;
		// Clearing drops the index.html and startTimer() loads from start(), leaving only
		// loadAll's calls.
		urls.clear();
		page.loadAll("cb");
		ShadowLooper.idleMainLooper();
		// loadAll calls the callback once per stored pair, escaping the quote as \', then once
		// with no arguments as an end mark; the removed key is absent.
		assertEquals(List.of("javascript:cb('note','it\\'s cold')", "javascript:cb()"), urls);
	}

	@Test
	public void backKeyGoesToPageWhileCanceled() {
		start();
		// While the back key is canceled, the first press goes to the page's onBackKey() and the
		// activity keeps running.
		page.cancelBackKey(true);
		pressBack(0);
		assertEquals("javascript:onBackKey()", lastUrl());
		assertFalse(main.isFinishing());
		webView.loadUrl("about:blank");
		// An auto-repeated press is ignored, so about:blank stays.
		pressBack(1);
		assertEquals("about:blank", lastUrl());

		page.cancelBackKey(false);
		pressBack(0);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Once canceling is off, a full down-up press finishes the activity as usual.
		assertTrue(main.isFinishing());
	}

	@Test
	public void linksKeepFilesAndOpenWebInBrowser() {
		start();
		// A file URL stays in the WebView and starts no activity.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/help.html");
		assertEquals("file:///android_asset/help.html", lastUrl());
		assertNull(shadowOf(main).getNextStartedActivity());

		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/", view.getDataString());
		// A web URL opens in a VIEW intent, and the WebView keeps its previous page.
		assertEquals("file:///android_asset/help.html", lastUrl());
	}

	@Test
	public void alertIsConfirmedAtOnce() {
		start();
		final List<JsResult> confirmed = new ArrayList<JsResult>();
		// The receiver records the result once the alert is confirmed.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				confirmed.add(r);
			}
		});
		// onJsAlert returns true and confirms right away, showing no dialog.
		assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/index.html", "hi", result));
		assertEquals(List.of(result), confirmed);
	}

	@Test
	public void rotationReplacesBanner() {
		start();
		ViewGroup layout = main.findViewById(R.id.mainLayout);
		AdView before = (AdView) layout.getChildAt(1);
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		// The same activity survives the rotation, so Main handles the change itself instead of
		// being recreated.
		assertSame(main, controller.get());
		assertEquals(2, layout.getChildCount());
		assertSame(webView, layout.getChildAt(0));
		assertTrue(layout.getChildAt(1) instanceof AdView);
		// A new AdView replaces the old one in the banner slot, behind the same WebView.
		assertNotSame(before, layout.getChildAt(1));
	}

	@Test
	public void stopStopsTimerAndRestartStartsIt() {
		start();
		controller.pause().stop();
		// Stopping sends stopTimer(), and a restart through resume sends startTimer() again.
		assertEquals("javascript:stopTimer()", lastUrl());
		controller.restart().start().resume();
		assertEquals("javascript:startTimer()", lastUrl());
	}

	@Test
	public void playSoundLoopsAssetUntilStopped() {
		// Every data source gets default media info, so prepare succeeds in the shadow.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects each MediaPlayer in the order it is created, so players.get(1) is the one from
		// the second playSound.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
		start();
		page.playSound("beep.wav", true);
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());
		page.stopSound();
		// stopSound leaves the player in END, which means it was released and not just stopped.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		page.playSound("missing.wav", false);
		// The second call's player is expected to be in END already when playSound returns.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}
}
