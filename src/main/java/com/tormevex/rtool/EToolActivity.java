package com.tormevex.rtool;

import com.tormevex.rtool.book.EToolNoCloseActivity;

/**
 * Base of the app's plain screens: spinner, analytics, close animation and loginBack(View) of EToolNoCloseActivity.
 */
public class EToolActivity extends EToolNoCloseActivity {
}
