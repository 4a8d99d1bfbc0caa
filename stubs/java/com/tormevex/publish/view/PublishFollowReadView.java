// Stands in for the publish library's follow-read panel: the reply panel whose recorder reports to an
// audio listener. a/b/e/h/i are hideInput/clearInput/open/isPanelShowing/hidePanel under the names the app calls.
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

    public void a() {
        hideInput();
    }

    public void b() {
        clearInput();
    }

    /** Opens the reply with its recorder. */
    public void e() {
        showInput();
        showPanel();
    }

    public boolean h() {
        return isPanelShowing();
    }

    public void i() {
        hidePanel();
    }
}
