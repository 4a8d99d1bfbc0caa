// Stands in for the publish library's image source chooser: take a photo, pick from the gallery, or cancel.
package com.tormevex.publish.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class PublishImageSelector extends LinearLayout {
    private ImageSelectorListener listener;

    public PublishImageSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        add("拍照", 0);
        add("从相册选择", 1);
        add("取消", 2);
    }

    private void add(String text, final int action) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            if (action == 2) {
                setVisibility(GONE);
            }
            if (listener == null) {
                return;
            }
            if (action == 0) {
                listener.onPhotoTake();
            } else if (action == 1) {
                listener.onImageSelect();
            } else {
                listener.onImageCancel();
            }
        });
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setImageSelectorActionListener(ImageSelectorListener listener) {
        this.listener = listener;
    }
}
