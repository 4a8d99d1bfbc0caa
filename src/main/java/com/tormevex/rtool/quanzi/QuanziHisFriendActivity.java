package com.tormevex.rtool.quanzi;

import android.os.Bundle;
import android.widget.TextView;

import com.tormevex.rtool.EToolFragmentActivity;
import com.tormevex.rtool.R;
import com.tormevex.rtool.dushu.QuanziUserFragment;

/** The followers of the user in the "userId" extra (the current user without it); the list page reads the extra. */
public class QuanziHisFriendActivity extends EToolFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quanzi_friend_list);
        ((TextView) findViewById(R.id.titleText)).setText(getTitleText());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.friendContainer, new QuanziUserFragment()).commit();
        }
    }

    protected String getTitleText() {
        return "粉丝";
    }
}
