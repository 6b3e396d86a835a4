/*
 * Hosts a page app from the bundled index.html in a full-screen WebView with a banner ad below it,
 * and links the page to device features. The page calls the object registered as "android" for
 * location, sound, vibration, mail, key-value storage and back-key handling. The activity answers
 * by loading javascript: URLs such as setLocation, shaken and onBackKey. Bridge calls arrive off
 * the main thread, so replies are posted through mHandler to the UI thread. The lastLocation field
 * is shared by the bridge, the location callbacks and sendLocationUpdate, and listeners and the
 * page's timer follow the activity lifecycle.
 */
package com.belmevex.android.snowfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Map;

public class Main extends Activity implements LocationListener {
	private static final String LOG_TAG = "Snow";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	private WebView mWebView;
	/**
	 * Built while the activity is constructed on the main thread, so every Runnable posted here
	 * runs on the UI thread, where WebView calls must happen.
	 */
	private Handler mHandler = new Handler();
	private LocationManager myManager;
	private Location lastLocation = null;
	/**
	 * While true, sendLocationUpdate drops every update, including error reports.
	 */
	private boolean pauseUpdates = false;
	private AdView adView = null;
	/**
	 * Set by the page; while true, a first Back press goes to the page instead of closing the
	 * activity.
	 */
	private boolean backKeyCanceled = false;
	private SensorManager mSensorManager;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	/**
	 * Time of the last shake that was sent to the page; starting at 0 lets the first shake fire at
	 * once.
	 */
	private long lastShake = 0;
	/**
	 * The sound now playing, or null when none is playing; only one player is kept at a time.
	 */
	private MediaPlayer mPlayer = null;

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			long now = System.currentTimeMillis();
			// Example: at rest mAccel is near 0, and a jolt from 9.81 to 26 gives 0 × 0.9 + 16.19
			// = 16.19, which is above 15. The 3000 ms gap then stops one jolt from firing again.
			if (mAccel > 15 && (now - lastShake > 3000)) {
				Log.d(LOG_TAG, "Accel: " + mAccel);
				lastShake = now;
				mHandler.post(new Runnable() {
					public void run() {
						mWebView.loadUrl("javascript:shaken()");
					}
				});

			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Each public method is callable from page JavaScript as android.name(...).
	 */
	final class LocationJavaScriptInterface {
		@JavascriptInterface
		public void updateLocation() {
			boolean gps = myManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gps) {
				lastLocation = myManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Log.d(LOG_TAG, "GPS:" + lastLocation);
			}
			// Network is read when GPS is off or GPS had no fix; if neither provider is enabled,
			// the field keeps its earlier value.
			if ((null == lastLocation || !gps)
					&& myManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				lastLocation = myManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Log.d(LOG_TAG, "Network:" + lastLocation);
			}
			if (null == lastLocation) {
				Log.d(LOG_TAG, "No Provider:" + myManager);
			}
			Log.d(LOG_TAG, "updateLocation:" + lastLocation);
			// Reports through the same path as live updates, so a paused page gets nothing.
			sendLocationUpdate("updated");
		}

		@JavascriptInterface
		public void sendMail(String subject, String text, String sendTo) {
			try {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				// With a null sendTo the mail opens with no recipient filled in.
				if (null != sendTo) {
					final String[] se = {sendTo};
					i.putExtra(android.content.Intent.EXTRA_EMAIL, se);
				}
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				i.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(i);
			} catch (Exception e) {
				Log.d(LOG_TAG, "Send Mail Error: " + e);
			}
		}

		@JavascriptInterface
		public void setPause(boolean p) {
			setPauseUpdates(p);
		}

		@JavascriptInterface
		public void playSound(String url, boolean loop) {
			// url names a file in the app's assets, as the page names its own files.
			stopSound();
			// If any step fails, the new player is released and mPlayer stays null, because
			// stopSound already cleared it.
			MediaPlayer player = new MediaPlayer();
			try {
				AssetFileDescriptor afd = getAssets().openFd(url);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				player.setLooping(loop);
				player.prepare();
				player.start();
				mPlayer = player;
			} catch (Exception e) {
				player.release();
				Log.d(LOG_TAG, "Play Sound Error: " + e);
			}
		}

		@JavascriptInterface
		public void stopSound() {
			if (null != mPlayer) {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		}

		@JavascriptInterface
		public void vibrate() {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
		}

		@JavascriptInterface
		public void loadAll(final String callback) {
			// Same activity-private file that storeValue and removeValue write, so loadAll returns
			// what they stored.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			final Map<String, ?> storage = settings.getAll();
			mHandler.post(new Runnable() {
				public void run() {
					// Each stored pair reaches the callback as callback('key','value'), followed
					// by a final call with no arguments to signal the end. Keys and values are
					// escaped for single-quoted JavaScript strings, and every value must be a
					// String or the cast throws.
					for (String key: storage.keySet()) {
						final String value = jsEscape((String)storage.get(key));
						Log.d(LOG_TAG, key + ": " + value);
						mWebView.loadUrl("javascript:" + callback + "('" + jsEscape(key) + "','" +  value + "')");
					}
					mWebView.loadUrl("javascript:" + callback + "()");
					Log.d(LOG_TAG, "Load All Done");
				}
			});
		}

		@JavascriptInterface
		public void storeValue(String key, String value) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// commit writes synchronously and returns whether the write succeeded, which is
			// logged.
			boolean v = editor.commit();
			Log.d(LOG_TAG, v + " Stored: " + key + ": " + value);
		}
		
		@JavascriptInterface
		public void removeValue(String key) {
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			editor.commit();
			Log.d(LOG_TAG, "Removed: " + key);
		}

		@JavascriptInterface
		public void cancelBackKey(boolean cancel) {
			backKeyCanceled = cancel;
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Log.d(LOG_TAG, message);
			// Confirming at once and returning true means no dialog is shown; alerts only reach
			// the log.
			result.confirm();
			return true;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// createAdView and findViewById need this layout, so it must come first.
		setContentView(R.layout.main);
		mWebView = findViewById(R.id.webview);
		createAdView();
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.addJavascriptInterface(new LocationJavaScriptInterface(),
				"android");
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.clearCache(true);
		mWebView.setBackgroundColor(0xff202020);
		// Must run before onResume and onStop call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(mWebView.getContext());
		mWebView.loadUrl("file:///android_asset/index.html");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wView, String url) {
				// Only URLs starting with these prefixes, compared in lower case, load inside the
				// WebView; any other URL is handed to the system as ACTION_VIEW, and a failure is
				// only logged.
				if (url.toLowerCase().startsWith("http1")
						|| url.toLowerCase().startsWith("https1")
						|| url.toLowerCase().startsWith("file")) {
					mWebView.loadUrl(url);
				} else {
					try {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (Exception e) {
						Log.d(LOG_TAG, "Webview Error:" + e.getMessage());
					}
				}
				// Returning true stops the WebView's own navigation, so the allowed URLs load only
				// through the explicit loadUrl above.
				return true;
			}
		});

		myManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mAccel = 0.00f;
		// Starting both readings at gravity makes a device at rest give a first delta near 0
		// instead of about 9.8.
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
	}

	private void createAdView() {
		final LinearLayout layout = findViewById(R.id.mainLayout);
		// Called again on every configuration change. The old banner is taken out of the layout
		// and destroyed first so banners never pile up.
		if (adView != null) {
			layout.removeView(adView);
			adView.destroy();
			adView = null;
		}
		// The banner is added at the end of mainLayout, below the views already in it.
		adView = new AdView(this);
		adView.setAdUnitId(AD_UNIT_ID);
		adView.setAdSize(AdSize.SMART_BANNER);
		layout.addView(adView);
		// Requests from the emulator and the listed devices are marked as test requests.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.addTestDevice("8117C18BCE54B2D9E2D25BB6BF787332")
				.addTestDevice("8F869C55B31562E9A6C4690BB47B23F8")
				.addTestDevice("B52B2B616C294B64F35E447D94444A91") // s3
				.addTestDevice("7C2CCE7A8C32EC1AB517DA649135BECB") // samsung
				.addTestDevice("0989777BCBA17B682D2BA89190E52415") // s4
				.addTestDevice("31739B8A8BFA8A12EC5B16AB9937B90F") // nexus 7
				.build();
		adView.loadAd(adRequest);
	}

	private static String jsEscape(String s) {
		// Backslashes are doubled first so the ones added later are not doubled again; for example
		// it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		createAdView();
		Log.d(LOG_TAG, "New Ad");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press counts, so a held key's repeat events fall through to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
				&& backKeyCanceled) {
			mHandler.post(new Runnable() {
				public void run() {
					mWebView.loadUrl("javascript:onBackKey()");
				}
			});
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResume() {
		if (null != adView) {
			adView.resume();
		}
		// startSync is matched by stopSync in onStop.
		CookieSyncManager.getInstance().startSync();
		CookieSyncManager.getInstance().sync();
		startListening();
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		// The page restarts its timer on each resume; stopTimer is sent on stop and on destroy.
		mWebView.loadUrl("javascript:startTimer()");
		super.onResume();
	}

	public void onPause() {
		if (null != adView) {
			adView.pause();
		}
		CookieSyncManager.getInstance().sync();
		stopListening();
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}

	public void onStop() {
		CookieSyncManager.getInstance().sync();
		CookieSyncManager.getInstance().stopSync();
		stopListening();
		// Listening is also stopped here in case the activity goes straight from pause to stop.
		mWebView.loadUrl("javascript:stopTimer()");
		super.onStop();
	}

	public void onDestroy() {
		if (null != adView) {
			adView.destroy();
		}
		mWebView.loadUrl("javascript:stopTimer()");
		super.onDestroy();
	}

	private void startListening() {
		if (myManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Updates arrive at most every 30 × 60000 = 1,800,000 ms (30 minutes) and only after a
			// move of 5000 m; both providers feed the same onLocationChanged.
			myManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					30 * 60000, 5000f, this);
		}
		if (myManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			myManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					30 * 60000, 5000f, this);
		}
	}

	private void stopListening() {
		if (myManager != null) {
			// removeUpdates with this listener ends the GPS and network registrations together.
			myManager.removeUpdates(this);
		}
	}

	private void sendLocationUpdate(String message) {
		// Read once, as a later updateLocation may change the field before the post runs.
		final Location lastLocation = this.lastLocation;
		// The location is checked here, but the page gets it only when the posted Runnable runs.
		if (!pauseUpdates) {
			if (null != lastLocation) {
				mHandler.post(new Runnable() {
					public void run() {
						String a = null;
						if (lastLocation.hasAltitude()) {
							a = "" + lastLocation.getAltitude();
						}
						int s = 0;
						if (lastLocation.getExtras() != null) {
							s = lastLocation.getExtras().getInt("satellites");
						}
						// A missing altitude leaves a null, which prints as the JavaScript literal
						// null. For example: setLocation(52.5,13.4,null,20.0,0.0,0).
						mWebView.loadUrl("javascript:setLocation("
								+ lastLocation.getLatitude() + ","
								+ lastLocation.getLongitude() + "," + a + ","
								+ lastLocation.getAccuracy() + ","
								+ lastLocation.getSpeed() + "," + s + ")");
					}
				});
			} else {
				// With no fix the page gets a debug message and then setLocation('error') with a
				// single string instead of numbers.
				mHandler.post(new Runnable() {
					public void run() {
						mWebView.loadUrl("javascript:debug('update failed')");
						mWebView.loadUrl("javascript:setLocation('error')");
					}
				});
			}
		}
	}

	public void onLocationChanged(Location location) {
		// Replaces whatever updateLocation read, so the page always gets the newest fix.
		lastLocation = location;
		sendLocationUpdate("set location");
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void setPauseUpdates(boolean pauseUpdates) {
		this.pauseUpdates = pauseUpdates;
		// Unpausing pushes the current location to the page at once instead of waiting up to 30
		// minutes for the next update.
		if (!pauseUpdates) {
			sendLocationUpdate("After pause");
		}
	}
}
