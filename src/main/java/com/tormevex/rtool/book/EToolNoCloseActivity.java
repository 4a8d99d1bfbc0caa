/*
 * Base activity that reports each screen to the Umeng analytics agent on resume and pause. It
 * keeps at most one spinning progress view on a root and routes finish through BookForwardHelper.
 */
package com.tormevex.rtool.book;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

public class EToolNoCloseActivity extends Activity {
    SpinningProgressView spinningProgressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showSpiningProgressView(Context context, View root) {
        // Repeated calls while a spinner is showing do nothing, so each show needs a matching
        // remove before a new one can appear.
        if (spinningProgressView == null) {
            spinningProgressView = new SpinningProgressView(context);
            spinningProgressView.addToRoot(root);
        }
    }

    public void removeSpinningProgressView() {
        if (spinningProgressView != null) {
            spinningProgressView.removeFromRoot();
        }
        spinningProgressView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The page name is the concrete subclass's class name. Analytics failures are
            // swallowed so they never interrupt resuming or pausing.
            MobclickAgent.onPageStart(getIdentity());
            MobclickAgent.onResume(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd(getIdentity());
            MobclickAgent.onPause(this);
        } catch (Exception ignored) {
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent status bit and keeps the window's other flags.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void finish() {
        super.finish();
        // BookForwardHelper.finish runs after the activity has been told to finish; superFinish
        // skips this step.
        BookForwardHelper.finish(this);
    }

    public void superFinish() {
        super.finish();
    }

    public void loginBack(View view) {
        finish();
    }

    public String getIdentity() {
        return this.getClass().getName();
    }
}
