/*
 * A TCP client that connects a SocketChannel to one host and port, sends UTF-8 strings and splits
 * received text into '#'-terminated messages for registered listeners. The call order is Init,
 * which opens the channel and builds the receive thread, then Start, which connects and starts
 * that thread, then Send as needed, and finally Stop. The status field is shared between the
 * caller and the receive thread. Receive loops on its own thread while the status is Open, and an
 * empty, failed or ended read calls Stop, which closes the channel and notifies the close
 * listeners. After Stop, Init must run again before Start can connect.
 */
package www.app.rbclw.util;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import www.app.rbclw.model.SocketStatus;

public class AsyncClient {
 private SocketChannel sc;
 private Thread ReceiveThread;

 /**
  * Read from the "server.host" system property when it is set, otherwise the default address.
  */
 private String host = System.getProperty("server.host", "203.0.113.10"); 
 private int port = 7700;

 private Vector<ReceiveListener> ReceiveRepository = new Vector<>();
 private Lock ReceiveRepositorylock = new ReentrantLock();
 private Vector<SocketCloseListener> SocketCloseRepository = new Vector<>();
 private Lock SocketCloseRepositorylock = new ReentrantLock();
 private Lock scLock = new ReentrantLock();

 public int MAX_LENGTH = 1024 * 8;
 /**
  * Fixed 8192-byte buffers, so Send needs the encoded string to fit in MAX_LENGTH bytes.
  */
 public ByteBuffer r_buff = ByteBuffer.allocate(MAX_LENGTH);
 public ByteBuffer w_buff = ByteBuffer.allocate(MAX_LENGTH);
 public SocketStatus socketStatus;

 /**
  * Built once at construction from host and port, so changing either field later has no effect on
  * the address used.
  */
 InetSocketAddress addr = new InetSocketAddress(host, port);

 // Holds received text until a '#' terminator completes a message
 private StringBuffer r_str = new StringBuffer();

 public interface ReceiveListener extends EventListener {
  public void onReceive(String _str);
 }

 public interface SocketCloseListener extends EventListener {
  public void onSocketClose();
 }

 public AsyncClient() {

 }

 public void Init() {
  socketStatus = SocketStatus.Padding;

  try
  {
   sc = SocketChannel.open();
   ReceiveThread = new Thread() {
    public void run() {
     Receive();
    }
   };
  } catch (IOException e) {
   Log.e("AsyncClient.AsyncClient", e.getMessage());
  }
 }

 public boolean Start() {
  boolean result;
  try {
   // Start only connects from the Padding state set by Init; in any other state it does nothing
   // and still returns true.
   if (socketStatus == SocketStatus.Padding) {
    Log.i("AsyncClient.Start", "Connecting now...");
    sc.connect(addr);//connect
    while (!sc.finishConnect());
    Log.i("AsyncClient.Start", "Connection has been established!...");
    socketStatus = SocketStatus.Open;
    // The thread starts only after the status is Open, because the Receive loop exits at once in
    // any other state.
    ReceiveThread.start();
    Log.i("AsyncClient.Start", "Start Receive");
   }
   result = true;

  } catch (Exception e) {
   // Any failure leaves the status ConnectError and closes the channel, so Init must run again
   // before a retry.
   socketStatus = SocketStatus.ConnectError;
   try {
    sc.close();
   } catch (IOException ignored) {
   }
   result = false;
  }
  return result;
 }

 public void Stop() {
  // The status is set before CloseSocket, which only closes when the status is Stop; this also
  // ends the Receive loop.
  socketStatus = SocketStatus.Stop;
  ReceiveThread = null;
  CloseSocket();
 }

 public boolean Send(String str) {
  return Send(str, 0);
 }

 private boolean Send(String str, int sendTimes) {
  try {
   if (socketStatus == SocketStatus.Open) {
    byte[] bytes = str.getBytes("UTF8");
    System.arraycopy(bytes, 0, w_buff.array(), 0, bytes.length);
    // The arraycopy leaves the position at 0, so flip sets the limit to 0 and the next line sets
    // it to the byte count; for "ab#" that is a limit of 3.
    w_buff.flip();
    w_buff.limit(bytes.length);
    while (w_buff.hasRemaining()) {
     sc.write(w_buff);
    }
    Log.i("AsyncClient.Send", str);
    w_buff.clear();
    return true;
   }
  } catch (IOException e) {
   Log.e("AsyncClient.Send", e.getMessage());
   // Retries while sendTimes is 0 to 5, so there are at most 7 attempts, and a retry writes only
   // if the status is still Open.
   if (sendTimes <= 5) {
    return Send(str, ++sendTimes);
   }
  }
  return false;
 }

 private void Receive() {
  while (socketStatus == SocketStatus.Open) {
   r_buff.clear();
   int count = 0;
   try {
    // If read throws, count stays 0 and the loop stops as it would at end of stream, where read
    // returns -1.
    count = sc.read(r_buff);
   } catch (IOException e) {
    e.printStackTrace();
   }

   if (count > 0)
   {
    r_buff.flip();
    
    try {
     byte[] r_bytes = new byte[count];
     System.arraycopy(r_buff.array(), 0, r_bytes, 0, count);
     String r = new String(r_bytes, "UTF-8");
     Log.i("AsyncClient.Receive", r);
     r_str.append(r);
     // Emits each complete message and keeps the remainder; for example, "A#B#C" notifies "A" and
     // then "B", and keeps "C" until more data arrives.
     while (r_str.indexOf("#") >= 0) {
      notifyReceive(r_str.substring(0, r_str.indexOf("#")));
      r_str.delete(0, r_str.indexOf("#") + 1);

     }
    } catch (UnsupportedEncodingException e) {
     e.printStackTrace();
    }
   }

   else {
    Stop();
    break;
   }

  }
 }

 private void CloseSocket() {
  scLock.lock();
  try {
   if (sc.isOpen() && socketStatus == SocketStatus.Stop) {
    Log.i("AsyncClient.CloseSocket", "Socket has been closed...");
    // Close listeners run before the socket shuts down, and because the isOpen check fails after
    // the close, they run at most once per connection.
    notifySocketClose();
    if (!sc.socket().isClosed()) {
     sc.socket().shutdownInput();
     sc.socket().shutdownOutput();
     sc.socket().close();
    }
    sc.close();
   }
  } catch (IOException e) {
   Log.e("AsyncClient.CloseSocket", e.getMessage());
  } finally {
   scLock.unlock();
  }
 }

 // Receive Listener

 public void addReceiveListener(ReceiveListener dl) {
  ReceiveRepositorylock.lock();
  try {
   ReceiveRepository.addElement(dl);
  } finally {
   ReceiveRepositorylock.unlock();
  }
 }

 public void removeReceiveListener(ReceiveListener dl) {
  ReceiveRepository.remove(dl);
 }

 public void notifyReceive(String str) {
  // Listeners are called in the order they were added, on the caller's thread, which is the
  // receive thread for incoming messages.
  Enumeration<ReceiveListener> _enumeration = ReceiveRepository.elements();
  ReceiveListener dl;
  while (_enumeration.hasMoreElements()) {
   dl = _enumeration.nextElement();
   dl.onReceive(str);
  }
 }

 // Socket Close Listener

 public void addSocketCloseListener(SocketCloseListener dl) {
  SocketCloseRepositorylock.lock();
  try {
   SocketCloseRepository.addElement(dl);
  } finally {
   SocketCloseRepositorylock.unlock();
  }
 }

 public void removeSocketCloseListener(SocketCloseListener dl) {
  SocketCloseRepository.remove(dl);
 }

 public void notifySocketClose() {
  // Called from CloseSocket while scLock is held, so a listener that calls Stop on this client
  // re-enters the same reentrant lock.
  Enumeration<SocketCloseListener> _enumeration = SocketCloseRepository.elements();
  SocketCloseListener dl;
  while (_enumeration.hasMoreElements()) {
   dl = _enumeration.nextElement();
   dl.onSocketClose();
  }
 }
}
