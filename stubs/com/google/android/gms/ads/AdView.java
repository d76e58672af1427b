// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK, which is not
// served. A plain view that loads no ads: it stays empty and gone, and its listener is never
// called.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
		// Starts gone, unlike the SDK's AdView, which is visible.
		setVisibility(View.GONE);
	}

	// The listener is not kept: no ad ever loads.
	public void setAdListener(AdListener adListener) {
	}

	// No ad is fetched.
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
