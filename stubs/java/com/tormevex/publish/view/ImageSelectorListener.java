// Stands in for the publish library's listener of the image source choice.
package com.tormevex.publish.view;

public interface ImageSelectorListener {
    void onPhotoTake();

    void onImageSelect();

    void onImageCancel();
}
