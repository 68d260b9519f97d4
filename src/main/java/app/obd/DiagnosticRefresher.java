package app.obd;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.diagnostic;

/**
 * Refresh loop of the diagnostic screen: reads the faults and refreshes the list every second, and
 * stops reading once the status is negative.
 */
public final class DiagnosticRefresher implements Runnable {

    public final diagnostic diagnostic;

    public DiagnosticRefresher(diagnostic diagnostic) {
        this.diagnostic = diagnostic;
    }

    @Override
    public final void run() {
        // Once the flag is set the cycle keeps rescheduling but stops reading faults. Nothing
        // shown here clears the flag again.
        if (!diagnostic.refreshDone) {
            diagnostic.loadFaultDescriptions();
            diagnostic.adapter.notifyDataSetChanged();
            // A negative process status (idle) stops further reads after this final refresh.
            if (AppState.processStatus < 0) {
                diagnostic.refreshDone = true;
            }
        }
        diagnostic.handler.postDelayed(this, 1000);
    }
}
