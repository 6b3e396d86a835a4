// Stand-in for the ad SDK's AdSize (the ad service is not rebuilt here): only the banner size Main uses.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Fixed 50 dp; the SDK's smart banner height varies by screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
