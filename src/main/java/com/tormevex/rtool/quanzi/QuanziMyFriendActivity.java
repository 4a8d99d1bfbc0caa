package com.tormevex.rtool.quanzi;

/** The users that the user in the "userId" extra follows; QuanziUserFragment picks that list by this class. */
public class QuanziMyFriendActivity extends QuanziHisFriendActivity {

    @Override
    protected String getTitleText() {
        return "关注";
    }
}
