/*
 * Waits two seconds on its own thread, then dismisses the given progress dialog if it is still
 * showing; an interrupt only logs and skips the dismissal.
 */
package com.mg.zs.mgzsev;

import android.app.ProgressDialog;

public final class DialogDismissThread extends Thread {
    public final ProgressDialog dialog;

    public DialogDismissThread(ProgressDialog progressDialog) {
        dialog = progressDialog;
    }

    public void run() {
        super.run();
        try {
            Thread.sleep(2000L);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

    }
}
