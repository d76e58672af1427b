// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK, which is not
// served. The stand-in AdView loads no ads, so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
