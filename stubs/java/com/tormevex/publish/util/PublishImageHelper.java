// Stands in for the publish library's image helper: the image folder and file names, and the camera,
// gallery and crop requests. Several names are the same call, as the app's screens name them.
package com.tormevex.publish.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tormevex.publish.view.PublishImageSelector;

import java.io.File;

public class PublishImageHelper {
    public static File getImageDir(Context context) {
        File base = context.getExternalCacheDir();
        File dir = new File(base != null ? base : context.getCacheDir(), "images");
        dir.mkdirs();
        return dir;
    }

    public static File getDirectory(Context context) {
        return getImageDir(context);
    }

    public static String createImageName() {
        return "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    public static String createImageFileName() {
        return createImageName();
    }

    public static String newImageFileName() {
        return createImageName();
    }

    public static String newImageName() {
        return createImageName();
    }

    public static String getFileName() {
        return createImageName();
    }

    public static void showSelector(Activity activity, PublishImageSelector selector) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
        selector.setVisibility(View.VISIBLE);
    }

    public static void openImageSelector(Activity activity, PublishImageSelector selector) {
        showSelector(activity, selector);
    }

    public static void takePhoto(Activity activity, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCamera(Activity activity, Uri output, int requestCode) {
        takePhoto(activity, output, requestCode);
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void selectImage(Activity activity, int requestCode) {
        pickImage(activity, requestCode);
    }

    public static void startGallery(Activity activity, int requestCode) {
        pickImage(activity, requestCode);
    }

    public static void cropImage(Activity activity, Uri source, String output, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(output)));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void cropImage(Activity activity, String source, String output, int requestCode) {
        cropImage(activity, Uri.fromFile(new File(source)), output, requestCode);
    }

    public static void cropImageFromUri(Activity activity, Uri source, String output, int requestCode) {
        cropImage(activity, source, output, requestCode);
    }

    public static void cropImageFromPath(Activity activity, String source, String output, int requestCode) {
        cropImage(activity, source, output, requestCode);
    }

    public static void startCropFromUri(Activity activity, Uri source, String output, int requestCode) {
        cropImage(activity, source, output, requestCode);
    }

    public static void startCropFromPath(Activity activity, String source, String output, int requestCode) {
        cropImage(activity, source, output, requestCode);
    }
}
