/*
 * Polls a web service for new warnings and posts each one as a system notification. Two timers
 * drive the same handler: a background thread sends it a message every 15 seconds, and an
 * AlarmManager broadcast caught by the registered receiver does so every 10 seconds. Each handler
 * run sends a GetNewWarn request carrying the newest warning id recorded so far.
 * onWebServiceReceive advances that id from the reply, so each request starts from what earlier
 * replies reported.
 */
package www.app.rbclw.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.app.rbclw.R;
import www.app.rbclw.util.AppData;
import www.app.rbclw.util.WebService;

public class Alert extends Service implements WebService.WebServiceListener {

    /**
     * Newest warning id taken from replies, sent as LastID on each request; it stays 0 until a
     * state 0 reply, or a state 2002 reply that has an id, sets it.
     */
    private int alarmId;
    /**
     * 提示添加序号
     */
    private int alertIndex;
    /**
     * Created in onCreate, started in onStart and interrupted in onDestroy; the interrupt ends its
     * loop through the InterruptedException thrown by sleep.
     */
    private Thread getThread = null;
    AlarmManager alarm;
    PendingIntent pi;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        String serviceName = getPackageName() + ".MService";
        Intent i = new Intent();
        i.setAction(serviceName);
        // Broadcast PendingIntent whose action is the package name plus .MService; the receiver is
        // registered for the same action just below, so each alarm firing reaches
        // serverBroadcastReceive.
        pi = PendingIntent.getBroadcast(this, 0, i, 0);
        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(serviceName);
        registerReceiver(serverBroadcastReceive, filter);

        getThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        mhandler.sendEmptyMessage(0);
                        // 发送的消息就是开始的命令
                        Thread.sleep(15000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        try {
            // A Thread can be started only once, so if onStart runs again the
            // IllegalThreadStateException is caught here and the alarm below is still scheduled.
            getThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fires at once, then every 10 seconds and wakes the device; setting an alarm again with
        // the same PendingIntent replaces the earlier schedule.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 1000L, pi);
    }

    @Override
    public void onDestroy() {
        NotificationManager ns = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification the app has posted, including all warnings shown by
        // onWebServiceReceive.
        ns.cancelAll();
        unregisterReceiver(serverBroadcastReceive);//取消服务的注册广播
        // Both timers are stopped here, the alarm and then the thread, so neither keeps sending
        // messages to the handler.
        alarm.cancel(pi);
        if (getThread != null) {
            getThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * 定时广播接收,触发报警查询
     */
    private BroadcastReceiver serverBroadcastReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mhandler.sendEmptyMessage(0);

        }
    };

    /**
     * Built while the service is being created on the main thread, so handleMessage runs on the
     * main looper whichever timer sent the message.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            try {
                Log.e("print", "Alert-------");
                WebService ws = new WebService(Alert.this, 0, false, "GetNewWarn");
                HashMap<String, Object> property = new HashMap<String, Object>();
                property.put("ID", AppData.GetInstance(Alert.this).getUserId());
                property.put("TypeID", "0");
                // alarmId is 0 until a reply supplies an id.
                property.put("LastID", alarmId);
                property.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
                property.put("Language", getResources().getConfiguration().locale.getLanguage());
                property.put("Key", AppData.GetInstance(Alert.this).getKey());
                // Registers this service to receive the reply in onWebServiceReceive.
                ws.addWebServiceListener(Alert.this);
                ws.SyncGet(property);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onWebServiceReceive(String method, int requestCode, String res) {
        try {

            JSONObject jsonObject = new JSONObject(res);
            Log.e("print", "Alert-webReceive----res--" + res);
            Log.e("print", "-Alert-get-" + AppData.GetInstance(Alert.this).getAlarmOpen() + "---"
                    + AppData.GetInstance(Alert.this).getAlarmVir() + "---"
                    + AppData.GetInstance(Alert.this).getAlarmVoice());

            // Only state 0 posts a notification; 2002 just updates alarmId when an id is present,
            // and any other state leaves everything unchanged.
            int state = jsonObject.getInt("state");
            if (state == 0) {
                Log.e("print", "Alert-webReceive------");
                alarmId = jsonObject.getInt("id");
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder notifyBuilder = new Notification.Builder(this); //新建Notification
                notifyBuilder.setSmallIcon(R.mipmap.icon)//设置顶部图标
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true);
                Intent intent = new Intent();//设置单击提示时要执行的intent
                // Incremented before use so each notification's PendingIntent gets its own request
                // code; with an equal intent and the same code Android would return the existing
                // PendingIntent instead of a new one.
                ++alertIndex;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent pending = PendingIntent.getActivity(this, alertIndex, intent, 0);
                notifyBuilder.setContentIntent(pending); //该通知要启动的Intent
                String warnTxt = jsonObject.getString("warnTxt");
                notifyBuilder.setContentTitle(warnTxt);//设置标题
                String warnTime = jsonObject.getString("warnTime");
                notifyBuilder.setContentText(warnTime);//设置内容
                Notification notify = notifyBuilder.getNotification();
                Log.e("print", "-Alert-get-" + AppData.GetInstance(Alert.this).getAlarmOpen() + "---"
                        + AppData.GetInstance(Alert.this).getAlarmVir() + "---"
                        + AppData.GetInstance(Alert.this).getAlarmVoice());
                // Vibration and sound follow flags read from AppData; the defaults bits are OR-ed
                // in, so both can apply to one notification.
                if (AppData.GetInstance(Alert.this).getAlarmVir()) {
                    notify.defaults |= Notification.DEFAULT_VIBRATE;//震动提示
                }
                if (AppData.GetInstance(Alert.this).getAlarmVoice()) {
                    String sound = "";
                    if (jsonObject.has("warnSound")) {
                        sound = jsonObject.getString("warnSound");
                    }

                    // warnSound chooses a packaged raw sound: cmwgh and alarm map to their
                    // resources, and any other value, or no field at all, falls back to the system
                    // default sound.
                    if (sound.equals("cmwgh")) {
                        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cmwgh);
                        notify.sound = uri;
                    } else if (sound.equals("alarm")) { //闹钟
                        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
                        notify.sound = uri;
                    } else {
                        notify.defaults |= Notification.DEFAULT_SOUND;//声音提示
                    }
                }


                // The warning id is the notification id, so a reply with an id already shown
                // replaces that notification rather than adding another.
                nm.notify(alarmId, notify);

                Log.i("Alert", String.valueOf(alarmId));
            } else if (state == 2002) {
                if (jsonObject.has("id")) {
                    alarmId = jsonObject.getInt("id");
                }
            }
        } catch (JSONException e) {
            // Parse failures are only printed; if warnTxt or warnTime is missing, alarmId has
            // already advanced but no notification is posted.
            e.printStackTrace();
        }
    }

}
