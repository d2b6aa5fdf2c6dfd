/*
 * Keeps one socket link through a shared AsyncClient and relays messages between it and the rest
 * of the app by broadcast. Starting the service queues a link check on a single-thread worker. A
 * Send broadcast queues a check followed by a send. Incoming socket lines are either stored as the
 * user id (B1) or rebroadcast with action com.fw.gps.jjdz.Recevice. Client and worker are static,
 * so all instances share them.
 */
package www.app.rbclw.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import www.app.rbclw.model.SocketStatus;
import www.app.rbclw.util.AsyncClient;

public class Message extends Service implements AsyncClient.ReceiveListener, AsyncClient.SocketCloseListener {

    private final static String TAG = "Message";

    /**
     * Static so disconnect can reach it without an instance; onCreate replaces it each time the
     * service is created.
     */
    private static AsyncClient asyncClient;
    // Connects and writes off the main thread, one task at a time and in order
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set from the third field of a B1 line; until then it is null, and outgoing commands carry
     * the text null in its place.
     */
    private String id;// 当前用户ID

    @Override
    public IBinder onBind(Intent arg0) {
        Log.v(TAG, "ServiceDemo onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "ServiceDemo onCreate");
        super.onCreate();
        // Lifts StrictMode checks for the thread running onCreate, the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        asyncClient = new AsyncClient();
        asyncClient.addReceiveListener(this);
        asyncClient.addSocketCloseListener(this);
        IntentFilter filter_device = new IntentFilter();
        filter_device.addAction("com.fw.gps.jjdz.Send");
        // RECEIVER_NOT_EXPORTED, available from Android 13, keeps other apps from delivering Send
        // broadcasts here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(sReceiver, filter_device, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sReceiver, filter_device);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.v(TAG, "ServiceDemo onStart");
        super.onStart(intent, startId);
        // If the client is null, setup runs again before the link check is queued.
        if (asyncClient == null) {
            onCreate();
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                CheckLink();
            }
        });
    }

    /**
     * Returns true when the link is already open or a fresh Init and Start succeed; a new
     * connection first sends the YWAPP,A1# greeting. Its callers run it only on worker, so two
     * checks never connect at the same time.
     */
    private static boolean CheckLink() {
        boolean result = false;
        if (asyncClient != null) {
            if (asyncClient.socketStatus != SocketStatus.Open) {
                asyncClient.Init();
                result = asyncClient.Start();
                if (result) {
                    asyncClient.Send("YWAPP,A1#");
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    public static void disconnect() {
        // Stops on the caller's thread rather than through worker, so it can run alongside a
        // queued connect.
        asyncClient.Stop();
    }

    @Override
    public void onDestroy() {
        // Captured now so the queued stop acts on this client even if a later onCreate replaces
        // the static field.
        final AsyncClient client = asyncClient;
        // Stops after the link work already queued, so a connect under way is closed too
        worker.execute(new Runnable() {
            @Override
            public void run() {
                client.Stop();
            }
        });
        unregisterReceiver(sReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "ServiceDemo onStartCommand");
        // The base implementation calls onStart, which queues the link check, and returns its
        // default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onSocketClose() {

    }

    @Override
    public void onReceive(String data) {
        Log.i(TAG + ".onReceive", data);
        try {
            // Splits on commas: for example X,C5,7,10,20 gives Command C5 and Parameter 10,20, and
            // the third field is skipped for non-B1 lines; a line with fewer than two fields
            // throws and is only printed.
            String[] result = data.split(",");
            if (result[1].equals("B1")) {
                id = result[2];
            } else {
                Intent deviceIntent = new Intent();
                deviceIntent.setAction("com.fw.gps.jjdz.Recevice");
                // Limits delivery to receivers in this app.
                deviceIntent.setPackage(getPackageName());
                deviceIntent.putExtra("Command", result[1]);
                String parameter = "";
                // Each field after the third gets a trailing comma that is cut off below; when
                // there are none, no Parameter extra is added.
                for (int i = 3; i < result.length; i++) {
                    parameter += result[i] + ",";
                }
                if (parameter.length() > 0) {
                    deviceIntent.putExtra("Parameter", parameter.substring(0, parameter.length() - 1));
                }
                sendBroadcast(deviceIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private BroadcastReceiver sReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Check and send run as one worker task, so the link check finishes before the send
            // and sends keep the order their broadcasts arrived; the text sent is
            // YWAPP,Command,id,Parameter#.
            if (intent.getAction().equals("com.fw.gps.jjdz.Send")) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        CheckLink();
                        asyncClient.Send("YWAPP," + intent.getStringExtra("Command") + "," + id + ","
                                + intent.getStringExtra("Parameter") + "#");
                    }
                });
            }
        }
    };

}
