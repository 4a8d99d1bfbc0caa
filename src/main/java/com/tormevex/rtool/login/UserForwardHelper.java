/*
 * Opens the third-party sign-in screen, LoginMainActivity, from the given activity and plays the
 * app's open animations for both screens.
 */
package com.tormevex.rtool.login;

import android.app.Activity;
import android.content.Intent;

import com.tormevex.rtool.R;

public class UserForwardHelper {

    public static void toThirdLoginActivity(Activity activity) {
        activity.startActivity(new Intent(activity, LoginMainActivity.class));
        activity.overridePendingTransition(R.anim.etool_activity_open_in_anim, R.anim.etool_activity_open_out_anim);
    }
}
