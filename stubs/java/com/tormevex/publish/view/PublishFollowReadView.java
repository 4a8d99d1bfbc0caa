// Stands in for the publish library's follow-read panel: the reply panel whose recorder reports to an
// audio listener. e() opens it, under the name the app calls.
package com.tormevex.publish.view;

import android.content.Context;
import android.util.AttributeSet;

public class PublishFollowReadView extends PublishReplyView {
    public PublishFollowReadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioRecorderActionListener(b listener) {
        recorderListener = listener;
    }

    /** Opens the reply with its recorder. */
    public void e() {
        showInput();
        showPanel();
    }
}
