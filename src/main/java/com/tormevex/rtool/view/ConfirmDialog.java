/*
 * Builds an AlertDialog with fixed positive and negative buttons. Their click handlers read the
 * listener fields when clicked, so listeners can be set or replaced any time before the tap.
 */
package com.tormevex.rtool.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A title and a question with 确定 and 取消; each button calls its ConfirmListener.
 */
public class ConfirmDialog extends AlertDialog {
    /**
     * May stay null; the button then just closes the dialog, as AlertDialog buttons do.
     */
    private ConfirmListener confirmListener;
    private ConfirmListener cancelListener;

    public interface ConfirmListener {
        void handle();
    }

    public ConfirmDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Null check because a listener is optional; without one the tap only dismisses.
                if (confirmListener != null) {
                    confirmListener.handle();
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null) {
                    cancelListener.handle();
                }
            }
        });
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(ConfirmListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
