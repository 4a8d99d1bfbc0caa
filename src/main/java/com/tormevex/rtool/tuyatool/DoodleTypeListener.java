/*
 * Maps the item picked in a doodle-type dialog to a drawing action type on the owning dialog's
 * doodle, then closes the dialog.
 */
package com.tormevex.rtool.tuyatool;

import android.content.DialogInterface;

class DoodleTypeListener implements DialogInterface.OnClickListener {
    final DoodleDialog owner;

    DoodleTypeListener(DoodleDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the zero-based item index; adding 1 makes item 0 Path and item 5 FilledCircle,
        // and any other index leaves the type unchanged.
        switch (which + 1) {
            case 1:
                owner.doodle.setType(Doodle.ActionType.Path);
                break;
            case 2:
                owner.doodle.setType(Doodle.ActionType.Line);
                break;
            case 3:
                owner.doodle.setType(Doodle.ActionType.Rect);
                break;
            case 4:
                owner.doodle.setType(Doodle.ActionType.Circle);
                break;
            case 5:
                owner.doodle.setType(Doodle.ActionType.FillecRect);
                break;
            case 6:
                owner.doodle.setType(Doodle.ActionType.FilledCircle);
                break;
        }
        dialog.dismiss();
    }
}
