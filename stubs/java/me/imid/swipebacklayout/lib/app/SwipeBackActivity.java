// Stands in for SwipeBackLayout's activity base (the swipe-to-close gesture is left out).
package me.imid.swipebacklayout.lib.app;

import android.support.v4.app.FragmentActivity;

public class SwipeBackActivity extends FragmentActivity {
}
