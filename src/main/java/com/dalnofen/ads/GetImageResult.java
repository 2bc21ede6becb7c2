/*
 * Single-method callback that receives a Bitmap once an image has loaded.
 */
package com.dalnofen.ads;

import android.graphics.Bitmap;

public interface GetImageResult {
    void onImageLoaded(Bitmap bitmap);
}
