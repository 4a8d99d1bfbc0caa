package com.tormevex.rtool.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Shows a URL's image in an ImageView through Universal Image Loader, optionally with rounded corners (radius in px).
 */
public class ImageLoader2 {

    public static void display(ImageView view, String url) {
        display(view, url, 0);
    }

    public static void display(ImageView view, String url, int cornerRadius) {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
        if (cornerRadius > 0) {
            options.displayer(new RoundedBitmapDisplayer(cornerRadius));
        }
        ImageLoader.getInstance().displayImage(url, view, options.build());
    }
}
