/*
 * Puts the creation of Android objects behind public methods, so the library builds URIs, intents,
 * component names, screenshots and tinted image views in one place.
 */
package com.lansarix.factory;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * Creates the Android objects the library uses.
 */
public class CommonAndroidComponentFactory {
    public Uri parseUri(String url) {
        return Uri.parse(url);
    }

    public Intent createIntent(String action) {
        return new Intent(action);
    }

    public Intent createIntent(String action, Uri uri) {
        return new Intent(action, uri);
    }

    public ComponentName createComponentName(String packageName, String className) {
        return new ComponentName(packageName, className);
    }

    /**
     * A picture of the view as it is drawn now, or null when it has no size.
     */
    public Bitmap getScreenshot(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so a view that has not been laid
        // out yields null instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // ARGB_8888 takes four bytes per pixel: a 1080 by 1920 view needs 8,294,400 bytes.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * An image view of the bitmap under a layer of the given colour and alpha.
     */
    public ImageView createImageViewWithAlphaLayer(Activity context, Bitmap bitmap, int alpha, int color) {
        final ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        // The colour's own alpha is replaced by the alpha argument, and SRC_ATOP paints only where
        // the picture has pixels. For example, alpha 128 with red gives a half-strength red tint
        // over the image.
        imageView.setColorFilter(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_ATOP);
        return imageView;
    }
}
