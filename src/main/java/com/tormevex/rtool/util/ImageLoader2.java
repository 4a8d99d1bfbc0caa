package com.tormevex.rtool.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tormevex.rtool.R;

/**
 * Shows a URL's image in an ImageView through Universal Image Loader, optionally with rounded corners (radius in px);
 * the placeholder where there is none or it fails to load.
 */
public class ImageLoader2 {

    public static void display(ImageView view, String url) {
        display(view, url, 0);
    }

    public static void display(ImageView view, String url, int cornerRadius) {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.book_no_image).showImageOnFail(R.drawable.book_no_image);
        if (cornerRadius > 0) {
            options.displayer(new RoundedBitmapDisplayer(cornerRadius));
        }
        ImageLoader.getInstance().displayImage(url, view, options.build());
    }
}
