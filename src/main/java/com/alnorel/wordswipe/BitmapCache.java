/*
 * Loads drawable resources as scaled bitmaps on first request and keeps them keyed by resource id,
 * so later requests for the same id return the same bitmap; clear recycles every cached bitmap and
 * empties the map.
 */
package com.alnorel.wordswipe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class BitmapCache {
	private Context context;
	private boolean enabled;
	private HashMap<Integer, Bitmap> bitmapCache;
	private HashMap<Integer, Drawable> drawableCache;

	public BitmapCache(Context context) {
		this.enabled = true;
		this.bitmapCache = new HashMap<Integer, Bitmap>();
		this.drawableCache = new HashMap<Integer, Drawable>();
		this.context = context;
	}

	public Bitmap getBitmap(int bitmapId, int width, int height) {
		Bitmap bitmap = null;
		if(enabled) {
			if(!bitmapCache.containsKey(bitmapId)) {
				try {
					// Only the width reaches the scaler and the key ignores size, so the first
					// size requested for an id is the one kept. On IOException nothing is stored
					// and the lookup below returns null.
					ScaledBitmap scaled = new ScaledBitmap(context.getResources(), bitmapId, width);
					bitmapCache.put(bitmapId, scaled.getBitmap());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bitmap = bitmapCache.get(bitmapId);
		}
		return bitmap;
	}

	public void clear() {
		for (Map.Entry<Integer, Bitmap> entry : bitmapCache.entrySet()) {
			entry.getValue().recycle();
		}
		bitmapCache.clear();
	}
}
