/*
 * Runs two runtime checks driven by strings stored in app resources. One tests whether a command
 * can be started; the other tests whether any running service's process name contains one of three
 * resource strings.
 */
package com.jalnefen.mobile.pguidea.login;

import android.app.ActivityManager;
import android.content.Context;

import com.jalnefen.mobile.pguidea.R;

import java.util.List;

public class ProcessChecker
{
    private Context context;

    public ProcessChecker(Context context) {
        this.context = context;
    }

    /*
     * Tries to run the command stored in R.string.word1; true if it could be started.
     */
    public Boolean tryExecute() {
        try {
            // The started process is not waited for. Any failure to start it, such as the command
            // not existing, returns false.
            Runtime.getRuntime().exec(context.getResources().getString(R.string.word1));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /*
     * True if a running service's process name contains one of R.string.word2, word3 or word4.
     */
    public Boolean hasSuspiciousProcess() {
        Boolean isFounded = false;

        ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns at most 300 entries. From Android 8.0 onward this call returns only the caller's
        // own services.
        List<ActivityManager.RunningServiceInfo> services = m.getRunningServices(300);

        if (services != null)
        {
            for (int i = 0; i < services.size(); i++)
            {
                String processName = services.get(i).process;
                // The loop does not stop at the first match, and the three strings are read from
                // resources on every pass.
                if (processName.contains(context.getResources().getString(R.string.word2)) || processName.contains(context.getResources().getString(R.string.word3)) || processName.contains(context.getResources().getString(R.string.word4)))
                {
                    isFounded = true;
                }
            }
        }

        return isFounded;
    }
}
