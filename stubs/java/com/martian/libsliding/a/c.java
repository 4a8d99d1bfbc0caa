// Stands in for libsliding's page slider (obfuscated name as the app uses it): the new page slides in over the old one.
package com.martian.libsliding.a;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class c {
    public void slide(View in, View out, boolean forward, int width) {
        in.setVisibility(View.VISIBLE);
        in.bringToFront();
        TranslateAnimation anim = new TranslateAnimation(forward ? width : -width, 0, 0, 0);
        anim.setDuration(300);
        in.startAnimation(anim);
        if (out != null) {
            out.setVisibility(View.INVISIBLE);
        }
    }
}
