/*
 * Builds a full-screen dialog with a shape chooser button on top and a white Doodle below. The
 * chooser is an AlertDialog whose item taps go to DoodleTypeListener along with this dialog.
 */
package com.tormevex.rtool.tuyatool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Full-screen doodle over other apps (a window of the same type as the floating button): a
 * Doodle canvas under a button that picks the shape to draw.
 */
public class DoodleDialog extends Dialog {
    /**
     * Listed in the same order as Doodle.ActionType's constants.
     */
    private static final String[] TYPES = {"画笔", "直线", "矩形", "圆形", "实心矩形", "实心圆形"};

    Doodle doodle;

    public DoodleDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        // TYPE_PHONE lets the dialog show from a Service over other apps; the app must hold
        // permission to draw over other apps.
        getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Button typeBtn = new Button(getContext());
        typeBtn.setText("选择图形");
        typeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog types = new AlertDialog.Builder(getContext())
                        .setTitle("选择图形").setItems(TYPES, new DoodleTypeListener(DoodleDialog.this)).create();
                // The chooser needs the same window type, or it cannot be shown from a Service
                // context above the doodle window.
                types.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                types.show();
            }
        });
        root.addView(typeBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        doodle = new Doodle(getContext());
        doodle.setBackgroundColor(Color.WHITE);
        // Height 0 with weight 1 gives the canvas all the height left under the button.
        root.addView(doodle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
