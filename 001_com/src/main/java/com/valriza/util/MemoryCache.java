package com.valriza.util;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmaps a skin has already decoded, by file name.
 */
public class MemoryCache extends HashMap<String, Bitmap> {
}
