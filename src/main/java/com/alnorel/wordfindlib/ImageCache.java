/*
 * Keeps bitmaps and drawables in maps keyed by Integer, and can release every cached bitmap at
 * once; caching starts enabled.
 */
package com.alnorel.wordfindlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

class ImageCache {
		private boolean enabled = true;
		@SuppressWarnings("unused")
		private Context context;
		private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
		private HashMap<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();
		
		public ImageCache(Context context) {
			this.context = context;
		}
		
		/**
		 * Recycles each bitmap, then clears the map so that no recycled bitmap stays cached;
		 * drawables are left untouched.
		 */
		public void recycleBitmaps() {
			for (Map.Entry<Integer, Bitmap> curBitmap : bitmaps.entrySet()) {
				curBitmap.getValue().recycle();
			}
			bitmaps.clear();
		}
}
