/*
 * Dialog button listener whose click does nothing; the dialog just closes as usual.
 */
package com.mellalor.syncpic;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
