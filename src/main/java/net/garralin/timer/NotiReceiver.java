/*
 * Relays system boot and expiry broadcasts to NotiService. On boot it starts the service with an
 * intent that has no action. On the expire action it reads "am_type" and starts the service with
 * either the expire action or a widget command. A null broadcast does nothing, a null action is
 * only logged, and other actions or types start nothing.
 */
package net.garralin.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.garralin.timer.Service.NotiService;
import net.garralin.timer.Utils.AppLog;

public class NotiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent broadcast) {

        if (broadcast != null) {
            String action = broadcast.getAction();
            if (action != null) {
                AppLog.debug("NotiReceiver", "onReceive : action = " + action);
                // This one explicit intent to NotiService is built before the branches and filled
                // in by whichever branch runs.
                Intent intent = new Intent(context,NotiService.class);
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    context.startService(intent);
                } else if (action.equals("net.garralin.timer.CMD_EXPIRE")) {
                    // A missing extra gives 0, which falls to the default branch and is ignored.
                    int am_type = broadcast.getIntExtra("am_type", 0);
                    switch (am_type) {
                        // alarm types: forward the expiry to the service
                        case 50721:
                        case 50722: {
                            intent.setAction("net.garralin.timer.CMD_EXPIRE");
                            // The type is passed on so the service receives which of the two alarm
                            // types expired.
                            intent.putExtra("am_type", am_type);
                            context.startService(intent);
                            break;
                        }
                        // widget type: turn the widget on
                        case 50723: {
                            intent.setAction("net.garralin.timer.CMD_WIDGET");
                            intent.putExtra("on", true);
                            context.startService(intent);
                            break;
                        }
                        // Unknown types are dropped without starting the service.
                        default:
                            break;
                    }
                }
            } else {
                AppLog.debug("NotiReceiver", "onReceive : action = null");
            }
        }
    }
}
