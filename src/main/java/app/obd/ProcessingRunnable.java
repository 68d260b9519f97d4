package app.obd;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.AppState.ProcessName;
import com.mg.zs.mgzsev.specialFunction;

/**
 * Runs on its own thread while the queued body-module processes run: moves the screen's progress
 * dialog on every 100 ms, and closes it through the screen's handler once they are done (or after
 * ten seconds).
 */
public final class ProcessingRunnable implements Runnable {

    public final specialFunction specialFunction;

    public ProcessingRunnable(specialFunction specialFunction) {
        this.specialFunction = specialFunction;
    }

    @Override
    public void run() {
        int progress = 0;
        // At most 100 rounds of 100 ms, so the dialog closes after ten seconds even if the
        // processes never finish.
        while (progress < 100 && busy()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and closes the dialog at once.
                break;
            }
            // One step per 100 ms, so the bar shows the elapsed tenths of a second, up to 100.
            specialFunction.progressDialog.setProgress(++progress);
        }
        specialFunction.handler.post(new Runnable() {
            @Override
            public void run() {
                specialFunction.progressDialog.dismiss();
            }
        });
    }

    private static boolean busy() {
        ProcessName process = AppState.currentProcess;
        // A running BCM process counts as busy even when the queue is already empty.
        return !AppState.pendingProcesses.isEmpty() || process == ProcessName.PROC_NAME_BCM
                || process == ProcessName.PROC_NAME_BCM_DRL_ON || process == ProcessName.PROC_NAME_BCM_DRL_OFF;
    }
}
