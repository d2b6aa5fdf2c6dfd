/*
 * Starts the Alert polling service on every broadcast this receiver gets, whatever the intent's
 * action.
 */
package www.app.rbclw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        Intent s2Intent = new Intent(context, Alert.class);
        context.startService(s2Intent);
    }
}
