package www.app.rbclw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
        Intent s2Intent = new Intent();
        s2Intent.setAction("com.fw.gps.jjdz.service.Alert");
        s2Intent.setPackage("com.fw.gps.jjdz");
        context.startService(s2Intent);
    }
}
