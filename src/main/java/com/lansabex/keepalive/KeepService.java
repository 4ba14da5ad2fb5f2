/*
 * Keeps a foreground service alive that runs a hand-built MQTT 3.1.1 client over a plain TCP
 * socket and draws a draggable SOS overlay button with a popup menu. Static entry points store
 * broker settings and menu flags on the one live instance (sInstance). onStartCommand intents add
 * extra publishes and subscriptions. A single background thread connects, subscribes, then loops
 * reading packets and sending pings, passing each PUBLISH to handleMessage, which forwards it to
 * the front end through LiveModule and posts a system notification while the app is in the
 * background. connectGeneration and connectRunning tie each thread to one connection, so a stopped
 * thread cannot disturb a newer one, and a failed thread schedules its own reconnect with a
 * growing delay.
 */
package com.lansabex.keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class KeepService extends Service {
    private static final String TAG = "KeepService";
    /**
     * The same channel carries the persistent foreground notification and the message
     * notifications posted by showSystemNotification.
     */
    private String channelId = "xgangserviceid";
    private String channelName = "servicexgang";
    private NotificationManager notificationManager;
    /**
     * Set in onCreate and cleared in onDestroy; every static entry point returns early while it is
     * null, so calls made before the service exists are dropped.
     */
    private static KeepService sInstance;
	public static Context context;
    
    private String mqttHost;
    /**
     * Default broker port, used until configMqtt overwrites it.
     */
    private int mqttPort = 1883;
    private String mqttClientId;
    private String mqttUsername;
    private String mqttPassword;
    /**
     * configMqtt replaces this set with the caller's, and subscribe intents add to it; every topic
     * in it is subscribed again after each successful CONNACK.
     */
    private Set<String> subscribedTopics = new HashSet<>();
    
    /**
     * Sizes in dp, turned into pixels by dp2px when windows and buttons are built.
     */
    private static final int FLOAT_SIZE = 52;
    private static final int MENU_BTN_SIZE = 84;
    private WindowManager windowManager;
    private View floatView, menuView;
    private WindowManager.LayoutParams floatParams, menuParams;
    /**
     * Static, so it survives the service instance; floatEnabled records whether the user wants the
     * button and is read by onCreate and hideMenu to decide whether to show it.
     */
    private static boolean floatShowing;
    public static boolean floatEnabled;
    private boolean isDragging;
    private float startX, startY;
    private float startRawX, startRawY; 
    /**
     * Keys used are help, alert, test, volunteer and disablePos; a missing key reads as false
     * because readers test Boolean.TRUE.equals.
     */
    public Map<String, Boolean> menuState = new HashMap<>();
    private int unreadMsgCount = 0;
   /**
    * Kept so refreshMenuUI can swap the toggle at child index 1 of each row without searching the
    * view tree.
    */
   private LinearLayout volunteerRowRef;
   private LinearLayout posRowRef;
    /**
     * Last pixel position of the SOS button, saved when the menu opens and used again when the
     * button is re-added.
     */
    private int savedFloatX = 0;
    private int savedFloatY = 200;

    private Socket mSocket;
    private DataInputStream mIn;
    private DataOutputStream mOut;
    /**
     * True only between a CONNACK with return code 0 and the moment the connection thread, a stop
     * or onDestroy clears it; onStartCommand sends subscriptions only while it is true.
     */
    private boolean mqttReady = false;
    /**
     * Set by stopMqttConnection and onDestroy to end the read loop and block reconnects;
     * startMqttConnect clears it again so a later configMqtt can reconnect.
     */
    private boolean serviceDestroyed = false;
    /**
     * Each connection thread captures this value at start; stop and destroy increment it, so the
     * old loop exits and its finally block leaves the state of any newer connection alone.
     */
    private int connectGeneration = 0;
    /**
     * Prevents a second connection thread from starting while one is still running.
     */
    private AtomicBoolean connectRunning = new AtomicBoolean(false);
    /**
     * Doubled before each scheduled reconnect and capped at 60000 ms, then reset to 1000 after a
     * good CONNACK, so retries wait 2000, 4000, 8000 ... 32000, then 60000 ms.
     */
    private long reconnectDelay = 1000;
    /**
     * Writes come from the connection thread, the intent threads and closeSocket; holding this
     * lock keeps their packets from interleaving on the stream.
     */
    private final Object mOutLock = new Object();
    
    /**
     * Controls logToFile only; Log.d and Log.e output is written regardless.
     */
    public static boolean logEnabled = true;


    /**
     * 控制是否写入MQTT调试日志
     */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /**
     * Overwrites all five flags at once. The menu rebuild is posted to the main looper because the
     * caller's thread may not be the UI thread, and only when the menu is open; otherwise showMenu
     * reads the map when it next builds.
     */
    public static void updateMenuStateStatic(boolean help, boolean alert, boolean test, boolean volunteer, boolean disablePos) {
        if (sInstance == null) return;
        sInstance.menuState.put("help", help);
        sInstance.menuState.put("alert", alert);
        sInstance.menuState.put("test", test);
        sInstance.menuState.put("volunteer", volunteer);
        sInstance.menuState.put("disablePos", disablePos);
        if (sInstance.menuView != null) {
            new Handler(sInstance.getMainLooper()).post(sInstance::refreshMenuUI);
        }
    }
    /**
     * Single-key form of the call above; any key is stored, but only volunteer, disablePos, help
     * and alert change what the menu shows.
     */
    public static void updateMenuStateValue(String key, boolean value) {
        if (sInstance == null) return;
        sInstance.menuState.put(key, value);
        if (sInstance.menuView != null) {
            new Handler(sInstance.getMainLooper()).post(sInstance::refreshMenuUI);
        }
    }
    // ============ Service生命周期 ============
    @Override public IBinder onBind(Intent intent) { return null; }
	@Override public void onCreate() {
	    super.onCreate();
	    // Assigned first so static calls arriving during the rest of creation already reach this
	    // instance.
	    sInstance = this;
	    serviceDestroyed = false;
	    context = getApplicationContext();
	    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    // 创建通知渠道 
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
	        // On API 26 and above the channel must exist before startForeground, because the
	        // notification built next names channelId.
	        notificationManager.createNotificationChannel(notificationChannel);
	    }
	    // Id 1 is the persistent notification; message notifications use id 2, so they never
	    // replace it.
	    startForeground(1, getNotification());

	    // 只建立悬浮窗能力，不默认显示
	    windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

	  savedFloatX = 0; // 初始左边

	   // 200 dp converted to pixels, e.g. 600 px at density 3.0.
	   savedFloatY = dp2px(200);
	    // floatEnabled is static, so if showFloatWindowStatic ran before the service existed the
	    // button appears as soon as the service is created.
	    if (floatEnabled) {
        showFloatWindow();
    }
	}
    /**
     * Tapping the notification opens the app's launch activity through an immutable PendingIntent.
     */
    private Notification getNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
            getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, channelId)
            : new Notification.Builder(this);
        return builder.setContentTitle("天罡守护中").setContentText("实时接收报警信息")
                .setSmallIcon(getApplicationInfo().icon).setContentIntent(pendingIntent).build();
    }
    // ============ MQTT ============
    public static void configMqtt(String host, int port, String clientId, String username, String password, Set<String> topics) {
        if (sInstance == null) return;
        sInstance.mqttHost = host; sInstance.mqttPort = port; sInstance.mqttClientId = clientId;
        sInstance.mqttUsername = username; sInstance.mqttPassword = password;
        sInstance.subscribedTopics = topics;
        sInstance.startMqttConnect();
    }
    /**
     * Marks the service as stopping and bumps the generation, so the running loop exits and no
     * reconnect is scheduled. connectRunning is cleared right away, so a later configMqtt can
     * start a fresh thread while the old one is still unwinding. closeSocket also unblocks a
     * pending read.
     */
    public static void stopMqttConnection() {
        Log.d("KeepService", "stopMqttConnection called, force stop all mqtt connection");
        if (sInstance == null) {
            Log.d("KeepService", "stopMqttConnection: sInstance is null, skip");
            return;
        }
        sInstance.serviceDestroyed = true;
        sInstance.connectGeneration++;
        sInstance.mqttReady = false;
        sInstance.connectRunning.set(false);
        sInstance.closeSocket();
        Log.d("KeepService", "stopMqttConnection: mqtt connection stopped, all reconnect tasks cancelled");
    }
	/**
	 * Appends one line per call, prefixed with epoch milliseconds, to a file named by the current
	 * date inside a fixed folder next to the app's external files directory; any failure,
	 * including a missing external directory, is swallowed.
	 */
	private void logToFile(String msg) {
	    if (!logEnabled) return; // 总开关：关闭则不写任何日志
	    try {
	        File dirUni = new File(getExternalFilesDir(null).getParentFile(), "apps/__UNI__APP_ID/doc");
	        if (!dirUni.exists()) dirUni.mkdirs();
	        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	        File logFile = new File(dirUni, "mqtt_log_" + today + ".txt");
	        try (FileWriter fw = new FileWriter(logFile, true)) {
	            fw.write(System.currentTimeMillis() + " " + msg + "\n");
	        }
	    } catch (Exception ignored) {}
	}

    /**
     * Returns without doing anything until configMqtt has supplied a host.
     */
    private void startMqttConnect() {
        if (mqttReady || connectRunning.get()) {
            Log.d("KeepService", "skip connect, already running or ready");
            return;
        }
        if (mqttHost == null) return;
        serviceDestroyed = false;
        // Captured once, so the loop and finally block below can tell whether a stop or a newer
        // connection has superseded this thread.
        final int myGen = connectGeneration;
        connectRunning.set(true);
        new Thread(() -> {
            try {
                Log.d("KeepService", "startMqttConnect start, host=" + mqttHost + ":" + mqttPort + " clientId=" + mqttClientId + " topics=" + subscribedTopics.size());
                // Drops any socket left over from an earlier thread before opening a new one.
                closeSocket();
                mSocket = new Socket();
                // TCP connect waits at most 10 seconds; a timeout throws into the catch below and
                // leads to a reconnect.
                mSocket.connect(new InetSocketAddress(mqttHost, mqttPort), 10000);
                Log.d("KeepService", "TCP socket connected success");
                mSocket.setKeepAlive(true);
                mOut = new DataOutputStream(mSocket.getOutputStream());
                mIn = new DataInputStream(mSocket.getInputStream());
                // 原生发送EMQX CONNECT
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Fixed-header byte of a CONNECT packet.
                baos.write(0x10);
                ByteArrayOutputStream vh = new ByteArrayOutputStream();
                // Protocol name, then level 4, which is MQTT 3.1.1.
                writeMqttString(vh,"MQTT");
                vh.write(0x04);
                // 0x02 requests a clean session; 0x80 and 0x40 mark that username and password
                // follow, so with both set the byte is 0xC2.
                int flags = 0x02;
                if (mqttUsername != null) flags |= 0x80;
                if (mqttPassword != null) flags |= 0x40;
                vh.write(flags);
                vh.write(0x0E);// keepalive = 0x0E10 = 3600秒

                // Low byte of the two-byte big-endian keep-alive that starts with the byte above.
                vh.write(0x10);
				
                // The payload order the protocol requires: client id first, then username, then
                // password, each present only when its flag is set.
                writeMqttString(vh,mqttClientId);
                if (mqttUsername != null) writeMqttString(vh,mqttUsername);
                if (mqttPassword != null) writeMqttString(vh,mqttPassword);
                // Remaining length covers the whole variable header and payload and must come
                // before them.
                writeRemainLength(baos, vh.size());
                baos.write(vh.toByteArray());
                synchronized (mOutLock) {
                    mOut.write(baos.toByteArray());
                    mOut.flush();
                }
                // EMQX收emqx_packet、读CONNACK
                int type = mIn.read();
                readRemainLength(mIn);
                if ((type & 0xF0) != 0x20) throw new Exception("connack wrong, packetType=" + Integer.toHexString(type));
                mIn.read(); // 读 connect_ack_flags
                int code = mIn.read(); // 读 return_code
                // A non-zero return code is treated like any other failure: the catch reports it
                // and the finally block schedules a retry with backoff.
                if (code != 0) throw new Exception("EMQX连接被拒绝，返回码=" + code);
                Log.d("KeepService", "EMQX CONNACK received, code=0, mqtt connected success");
                mqttReady = true;
                reconnectDelay = 1000;
                logToFile("connected success, code=0");
				// Event callbacks run on the main looper; this one tells the front end the link is
				// up.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
				    @Override
				    public void run() {
				        try {
				            // 触发前端mqtt状态事件
				            if (LiveModule.sInstance != null) {
				                Map<String, Object> data = new HashMap<>();
				                data.put("status", "connected");
				                LiveModule.sInstance.fireGlobalEventCallback("nativeMqttConnected", data);
				            }
				        } catch (Exception ignored) {}
				    }
				});
                // EMQX层面发送SUBSCRIBE
                for (String t : subscribedTopics) {
                    sendSubscribe(t);
                    Log.d("KeepService", "subscribed: " + t);
                    // 读取并丢弃SUBACK
                    try {
                        mSocket.setSoTimeout(3000);
                        mIn.read();
                        int rem2 = readRemainLength(mIn);
                        mIn.skipBytes(rem2);
                    } catch (Exception ignored) {}
                }
                // 心跳、收消息，无睡眠无限循环
                mSocket.setSoTimeout(10000);
                // 600000 ms between PINGREQ packets.
                int pingInterval = 10*60*1000; // 10分钟自动发心跳
                long lastPing = System.currentTimeMillis();
                while (!serviceDestroyed && myGen == connectGeneration) {
                    if (System.currentTimeMillis() - lastPing >= pingInterval) {
                        try {
                            synchronized (mOutLock) {
                                // PINGREQ is the two bytes 0xC0 0x00.
                                mOut.write(new byte[]{(byte)0xC0, 0});
                                mOut.flush();
                            }
                            lastPing = System.currentTimeMillis();
                            Log.d("KeepService", "ping sent at " + System.currentTimeMillis() + ", keepalive=600s(10min)");
                        } catch (Exception e) {
                            Log.e("KeepService", "ping send failed, break loop, err=" + e.getMessage());
                            // break leaves the loop without an exception, so no disconnected event
                            // is sent, but the finally block still closes the socket and schedules
                            // a reconnect.
                            break;
                        }
                    }
                    int b = 0;
                    try {
                        // Only a timeout on the first byte of a packet counts as idle; a timeout
                        // inside readRemainLength or readFully propagates and ends the connection.
                        b = mIn.read();
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    if (b == -1) throw new Exception("socket closed");
                    // High nibble is the packet type and bits 1 to 2 are QoS, e.g. 0x32 gives type
                    // 0x30 and QoS 1.
                    int pt = b & 0xF0;
                    int qos = (b >> 1) & 0x03;
                    int rem = readRemainLength(mIn);
                    byte[] p = new byte[rem];
                    mIn.readFully(p);
                    if (pt == 0x30) { // 收PUBLISH消息
                        // Body layout is topic length (two bytes big-endian), topic, packet id if
                        // QoS is above 0, then the message. For topic "a/b" at QoS 1: tl=3, off=5,
                        // the packet id is p[5..6], off becomes 7 and the message is rem-7 bytes.
                        int tl = ((p[0]&0xFF)<<8)|(p[1]&0xFF);
                        int off = tl + 2;
                        int pid = 0;
                        if (qos > 0) {
                            pid = ((p[off]&0xFF)<<8)|(p[off+1]&0xFF);
                            off += 2;
                            if (qos == 1) {
                                synchronized (mOutLock) {
                                    // PUBACK for QoS 1: type 0x40, remaining length 2, then the
                                    // packet id echoed back.
                                    mOut.write(new byte[]{0x40,0x02,(byte)(pid>>8),(byte)(pid&0xFF)});
                                    mOut.flush();
                                }
                            }
                        }
                        final String fTopic = new String(p, 2, tl);
                        final String fPayload = new String(p, off, rem - off);
                        Log.d("KeepService", "recv msg topic=" + fTopic + " body=" + fPayload);
						// Messages on this prefix are consumed here and never reach handleMessage,
						// so they produce no event and no notification.
						if (fTopic.startsWith("xg/keepalive/")) {
		                    logToFile("recv internal keepalive wakeup message");
		                    continue; // 不跑业务，不推送事件，不提示，直接丢弃
		                }
                        handleMessage(fTopic, fPayload);
                    } else if (pt == 0xD0) {
                        Log.d("KeepService", "ping resp ok");
						logToFile("ping ack success, emqx received heartbeat");
                    }
                }
            } catch (Exception e) {
		        String msg = "disconnected, reason: " + e.getClass().getSimpleName() + " msg: " + e.getMessage();
		        Log.e("KeepService", msg, e);
		        logToFile(msg);

				new Handler(Looper.getMainLooper()).post(new Runnable() {
				    @Override
				    public void run() {
				        try {
				            // 触发前端mqtt状态事件
				            if (LiveModule.sInstance != null) {
				                Map<String, Object> data = new HashMap<>();
				                data.put("status", "disconnected");
				                LiveModule.sInstance.fireGlobalEventCallback("nativeMqttDisconnected", data);
				            }
				        } catch (Exception ignored) {}
				    }
				});
            } finally {
                // Only the thread that still owns the current generation resets the shared flags
                // and socket.
                if (myGen == connectGeneration) { // 已停止的旧线程不动新连接
                    mqttReady = false;
                    connectRunning.set(false);
                    closeSocket();
                }
                // With a starting delay of 1000 ms, the first retry waits 2000 ms.
                if (!serviceDestroyed && myGen == connectGeneration) {
                    reconnectDelay = Math.min(reconnectDelay * 2, 60000);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the timer fires, because a stop, a new configMqtt
                            // or another thread may have acted during the delay.
                            if (!serviceDestroyed && myGen == connectGeneration && !connectRunning.get()) {
                                startMqttConnect();
                            }
                        }
                    }, reconnectDelay);
                }
            }
        }).start();
    }
    /**
     * 0x82 is SUBSCRIBE with the reserved flag bits set to 0010. The packet id is always 1 and QoS
     * 1 is requested. For "a/b" the body is 00 01 00 03 'a' '/' 'b' 01, so the remaining length is
     * 8. It throws if no connection is open, and callers catch that.
     */
    private void sendSubscribe(String topic) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x82);
        ByteArrayOutputStream vh = new ByteArrayOutputStream();
        vh.write(0);
        vh.write(1);
        writeMqttString(vh,topic);
        vh.write(1);
        writeRemainLength(baos, vh.size());
        baos.write(vh.toByteArray());
        synchronized (mOutLock) {
            mOut.write(baos.toByteArray());
            mOut.flush();
        }
    }
    /**
     * QoS 0, so no packet id follows the topic; the payload bytes come straight after it, with no
     * length prefix, and their size is implied by the remaining length. With no open connection
     * mOut is null and the call throws, which onStartCommand logs.
     */
    private void sendPublish(String topic, String payload) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x30); // QoS 0
        ByteArrayOutputStream vh = new ByteArrayOutputStream();
        writeMqttString(vh,topic);
        vh.write(payload.getBytes("UTF-8"));
        writeRemainLength(baos, vh.size());
        baos.write(vh.toByteArray());
        synchronized (mOutLock) {
            mOut.write(baos.toByteArray());
            mOut.flush();
        }
    }
    private String readTopicFromPublish(byte[] payload) {
        int tl = ((payload[0]&0xFF)<<8)|(payload[1]&0xFF);
        return new String(payload, 2, tl);
    }
    /**
     * Runs on the connection thread. Every message is first posted to the front end; then a
     * notification is shown only when the app is in the background and the topic starts with
     * xg/msg/.
     */
    private void handleMessage(final String fTopic, final String fPayload) {
		// 触发uni-app前端消息回调

		new Handler(Looper.getMainLooper()).post(new Runnable() {
		    @Override
		    public void run() {
		        try {
		            if (LiveModule.sInstance != null) {
		                Map<String, Object> data = new HashMap<>();
		                data.put("topic", fTopic);
		                data.put("payload", fPayload);
		                LiveModule.sInstance.fireGlobalEventCallback("nativeMqttMessage", data);
		            }
		        } catch (Exception ignored) {}
		    }
		});
        boolean inForeground = isAppForeground();
        // 进入前台：清红点，不做其他处理
        if (inForeground) {
            unreadMsgCount = 0;
            return;
        }
        // 后台：群聊和私聊都显示系统通知
        if (!inForeground && fTopic.startsWith("xg/msg/")) {
            try {
                // A payload that is not valid JSON jumps to the outer catch, which shows the
                // generic notification text.
                org.json.JSONObject json = new org.json.JSONObject(fPayload);
                String msgClass = json.optString("msgClass", "");
                String msgType = json.optString("msgType", "");

                String nickName = "好友";
                try {
                    org.json.JSONObject su = json.optJSONObject("sysUser");
                    // Falls back from nickName to userName and then to a fixed default.
                    if (su != null) nickName = su.optString("nickName", su.optString("userName", "好友"));
                } catch (Exception ignored) {}

                String groupName = "";
                try {
                    org.json.JSONObject xg = json.optJSONObject("xgGroup");
                    if (xg != null) groupName = xg.optString("groupName", "");
                } catch (Exception ignored) {}

                String msgText = json.optString("msg", "");
                String alertDesc = "";
				// Indexed by the number parsed from an alert image's file name.
				final String[] alertLabels = {"一切正常", "测试报警", "求助", "紧急报警", "已拨打110/120", "取消测试", "取消求助", "取消报警"};
				
				// 从 imgPath 解析类型序号（必须在 String notifyText 之前解析好）
				try {
				    // Looks for the image path under imgPath, then imageUrl, then picUrl, and
				    // finally uses the message text itself when it starts with the alert emoticon
				    // path.
				    String imgPath = json.optString("imgPath", json.optString("imageUrl", json.optString("picUrl", "")));
				    String text = json.optString("msg", "");
				    if (imgPath.isEmpty() && text.startsWith("/static/images/emoticon/alert/")) {
				        imgPath = text;
				    }
				    if (imgPath != null && imgPath.length() > 0) {
				        // For ".../alert/x_3.png" the name is "x_3.png"; because it has an
				        // underscore, the text from after the first '_' to the first '.' gives "3"
				        // and alertLabels[3]. "2.png" gives "2". A non-numeric or out-of-range
				        // value leaves alertDesc empty.
				        String fileName = imgPath.substring(imgPath.lastIndexOf('/') + 1);
				        String matchStr = null;
				        if (fileName.contains("_")) {
				            matchStr = fileName.substring(fileName.indexOf('_') + 1, fileName.indexOf('.'));
				        } else {
				            int dotIdx = fileName.indexOf('.');
				            if (dotIdx > 0) matchStr = fileName.substring(0, dotIdx);
				        }
				        if (matchStr != null) {
				            int idx = Integer.parseInt(matchStr);
				            if (idx >= 0 && idx < alertLabels.length) alertDesc = alertLabels[idx];
				        }
				    }
				} catch (Exception ignored) {}

				String notifyText;
				
				// msgClass "1" is a group message and "0" a private one; any other value gets the
				// generic text.
				if (msgClass.equals("1")) {
				    // 群聊消息
				    // groupName 不使用
				        if (msgType.equals("00")) {
				        notifyText = nickName + ": " + msgText;
				    } else if (msgType.equals("09")) {
				        // 优先显示 imgPath 解析出的中文描述
				        if (!alertDesc.isEmpty()) {
				            notifyText = nickName + " " + alertDesc;
				        } else if (!msgText.contains("取消") && !msgText.contains("解除")) {
				            if (msgText.contains("求助")) {
				                notifyText = nickName + " 发起了【紧急求助】";
				            } else {
				                notifyText = nickName + " " + msgText;
				            }
				        } else {
				            notifyText = nickName + " 已解除【紧急报警】";
				        }
				    } else {
				        notifyText = nickName + ": " + msgText;
				    }
				} else if (msgClass.equals("0")) {
				    // 私聊消息
				    // nickName 不需要
				    if (msgType.equals("50")) {
				        notifyText = "有新的好友请求";
				    } else if (msgType.equals("51")) {
				        notifyText = "有新的群请求";
				    } else if (msgType.equals("53")) {
				        notifyText = "新的服务订单消息";
				    } else if (msgType.equals("54")) {
				        notifyText = "新的发布订单消息";
				    } else {
				        notifyText = "您收到一条新消息";
				    }
				} else {
				    notifyText = "您收到一条新消息";
				}
				
				                showSystemNotification("天罡", notifyText);
				            } catch (Exception ignored) {
				                showSystemNotification("天罡", "您收到一条新消息");
				            }
        }
    }
	/**
	 * True when any running process named after this package is at foreground importance; any
	 * exception, including a null process list, yields false.
	 */
	private boolean isAppForeground() {
		try {
		    android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(
		        Context.ACTIVITY_SERVICE);
		    String pkg = getPackageName();
		    for (android.app.ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
		        if (p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
		                && p.processName.equals(pkg)) return true;
		    }
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * The fixed id 2 makes each new message replace the previous one, and setOnlyAlertOnce keeps
	 * replacements silent while it is still showing. On API 26 and above the channel's default
	 * importance, not PRIORITY_HIGH, decides how it alerts.
	 */
	private void showSystemNotification(String title, String text) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		    ? new Notification.Builder(this, channelId)
		    : new Notification.Builder(this);
		PendingIntent pi = PendingIntent.getActivity(this, 0,
		    getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
		Notification n = builder.setContentTitle(title).setContentText(text)
		    .setSmallIcon(getApplicationInfo().icon).setAutoCancel(true)
		    .setContentIntent(pi).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_HIGH).build();
		notificationManager.notify(2, n);
	}

    // ============ 原生纯编码工具 ============
	private void writeMqttString(ByteArrayOutputStream bos, String s) throws Exception {
	    byte[] b = s.getBytes("UTF-8");
	    bos.write((b.length>>8)&0xFF);
	    bos.write(b.length&0xFF);
	    bos.write(b);
	}
    // MQTT剩余长度：变长编码，每字节7位，最高位表示后续还有字节
    private void writeRemainLength(ByteArrayOutputStream bos, int len) {
        // 321 gives 321%128=65 with 2 left, so 0xC1 (65 with the continuation bit), then 0x02; 0
        // writes the single byte 0x00.
        do {
            int d = len % 128;
            len /= 128;
            if (len > 0) d |= 0x80;
            bos.write(d);
        } while (len > 0);
    }
    /**
     * Reverses the encoding above: 0xC1 0x02 gives 65*1 + 2*128 = 321. End of stream throws, so a
     * closed socket ends the connection loop.
     */
    private int readRemainLength(DataInputStream in) throws Exception {
        int mul = 1, len = 0;
        int b;
        do {
            b = in.read();
            if (b == -1) throw new Exception("socket closed");
            len += (b&0x7F)*mul; mul *= 128;
        } while ((b & 0x80) != 0);
        return len;
    }
    /**
     * Sends a best-effort DISCONNECT (0xE0 0x00), then closes each stream and the socket in
     * separate try blocks so one failure does not skip the rest. It nulls the fields so later
     * sends fail rather than write to a dead socket.
     */
    private void closeSocket() {
        try { if (mOut != null && mSocket != null && !mSocket.isClosed()) {
            synchronized (mOutLock) { mOut.write(new byte[]{(byte)0xE0, 0}); mOut.flush(); }
        }} catch (Exception ignored) {}
        try { if (mIn != null) mIn.close(); } catch (Exception ignored) {}
        try { if (mOut != null) mOut.close(); } catch (Exception ignored) {}
        try { if (mSocket != null) mSocket.close(); } catch (Exception ignored) {}
        mIn = null; mOut = null; mSocket = null;
    }
    /**
     * floatEnabled is set even without a live instance, so onCreate shows the button once the
     * service starts.
     */
    public static void showFloatWindowStatic() { 
        floatEnabled = true;
        if (sInstance != null) sInstance.showFloatWindow();
    }

    public static void hideFloatWindowStatic() { 
        floatEnabled = false;
        if (sInstance != null) sInstance.hideFloatWindow();
    }
    public static boolean isFloatShowing() {
        return floatShowing;
    }
    /**
     * A non-null floatView means the button is already added, so repeat calls do nothing; if
     * addView fails, both the view and the flag are reset.
     */
    private void showFloatWindow() {
        Log.d("KeepService", "showFloatWindow");
        if (floatView != null) return;
        floatShowing = true;
        floatParams = createBaseParams(dp2px(FLOAT_SIZE), dp2px(FLOAT_SIZE));
        floatParams.x = savedFloatX;
        floatParams.y = savedFloatY; 
        floatView = createFloatView();
        try { windowManager.addView(floatView, floatParams); } catch (Exception e) {
            Log.e("KeepService", "float add err: " + e.getMessage());
            floatView = null;
            floatShowing = false;
        }
    }
    /**
     * hideFloatWindowStatic clears floatEnabled before calling this, which stops hideMenu from
     * adding the button straight back.
     */
    private void hideFloatWindow() {
        Log.d("KeepService", "hideFloatWindow");
        floatShowing = false;
        hideMenu();
        if (floatView != null && windowManager != null) {
            try { windowManager.removeView(floatView); } catch (Exception ignored) {}
            floatView = null;
        }
    }
    /**
     * Overlay window type depends on the API level; FLAG_NOT_FOCUSABLE leaves key input with the
     * app underneath, and TOP|START gravity makes x and y offsets from the top-left corner.
     */
    private WindowManager.LayoutParams createBaseParams(int w, int h) {
        int type = Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(w, h, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP|Gravity.START;
        return p;
    }
    private View createFloatView() {
        TextView tv = new TextView(this);
        tv.setText("SOS");
        tv.setTextColor(Color.rgb(250,250,210));
        tv.setTextSize(12);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);

        tv.setBackground(ovalBg(Color.rgb(245, 63, 63), Color.argb(128, 255, 255, 255), 2));

        // A move of more than 5 px on either axis turns the gesture into a drag; a release with no
        // drag within 500 ms of the press opens the menu, so a 3 px wobble still counts as a tap.
        tv.setOnTouchListener(new View.OnTouchListener() {
            private long downTime = 0;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawX=e.getRawX(); startRawY=e.getRawY();
                        // The window position is recorded at press time, so each move applies the
                        // finger's total offset to it rather than adding up small steps.
                        startX=floatParams.x; startY=floatParams.y;
                        downTime=System.currentTimeMillis(); isDragging=false; return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx=e.getRawX()-startRawX, dy=e.getRawY()-startRawY;
                        if (Math.abs(dx)>5||Math.abs(dy)>5) isDragging=true;
                        if (isDragging && windowManager!=null && floatView!=null) {
                            floatParams.x=(int)(startX+dx);
                            floatParams.y=(int)(startY+dy);
                            clampFloat();
                            try { windowManager.updateViewLayout(floatView, floatParams); } catch (Exception ignored) {}
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!isDragging && System.currentTimeMillis()-downTime<500) showMenu();
                        return true;
                }
                return false;
            }
        });
        return tv;
    }
    /**
     * Keeps the button fully on screen, e.g. on a 1080 px wide screen a 156 px button (52 dp at
     * density 3.0) can go no further right than x=924.
     */
    private void clampFloat() {
        int sw=getResources().getDisplayMetrics().widthPixels;
        int sh=getResources().getDisplayMetrics().heightPixels;
        if (floatParams.x<0) floatParams.x=0;
        if (floatParams.x>sw-floatParams.width) floatParams.x=sw-floatParams.width;
        if (floatParams.y<0) floatParams.y=0;
        if (floatParams.y>sh-floatParams.height) floatParams.y=sh-floatParams.height;
    }

/**
 * Saves the button position, removes the button and shows a full-screen dimmed overlay; hideMenu
 * puts the button back afterwards.
 */
private void showMenu() {
    if (menuView != null) return;
	// 通知uni-app端刷新正在求助/紧急报警状态
	try {
	    if (LiveModule.sInstance != null) {
	        Map<String, Object> data = new HashMap<>();
	        data.put("action", "refreshState");
	        LiveModule.sInstance.fireGlobalEventCallback("xgFloatAction", data);
	    }
	} catch (Exception ignored) {}
	
    if (floatParams!=null) {
        savedFloatX=floatParams.x;
        savedFloatY=floatParams.y;
    }
    // 先移除悬浮按钮
    try { if (floatView!=null) { windowManager.removeView(floatView); floatView=null; } } catch (Exception ignored) {}

    FrameLayout overlay = new FrameLayout(this);
    overlay.setBackgroundColor(0x80000000);
    // Tapping the dimmed backdrop closes the menu; taps on the rows and buttons are taken by their
    // own listeners.
    overlay.setOnClickListener(v->hideMenu());

    LinearLayout container = new LinearLayout(this);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setGravity(Gravity.CENTER);
    container.setPadding(dp2px(24),0,dp2px(24),0);

    // 窗口块
    LinearLayout win = new LinearLayout(this);
    win.setOrientation(LinearLayout.VERTICAL);
    win.setBackgroundColor(0xCC333333);
    win.setPadding(dp2px(20),dp2px(16),dp2px(20),dp2px(16));
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(0xCC333333);
    gd.setCornerRadius(dp2px(12));
    win.setBackground(gd);

    // 志愿者行（点击整行切换）
	LinearLayout volunteerRow = new LinearLayout(this);
	volunteerRow.setOrientation(LinearLayout.HORIZONTAL);
	volunteerRow.setGravity(Gravity.CENTER_VERTICAL);
	volunteerRow.setPadding(0, dp2px(10), 0, dp2px(10));
	TextView vtv = new TextView(this);
	vtv.setText("愿为附近呼救提供救援");
	vtv.setTextColor(Color.WHITE);
	vtv.setTextSize(17);
	vtv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	volunteerRow.addView(vtv);
	boolean volunteerOn = Boolean.TRUE.equals(menuState.get("volunteer"));
	volunteerRow.addView(createToggleView(volunteerOn));
	// The flag is flipped locally first so the toggle redraws at once; then the front end is told
	// through fireAction.
	volunteerRow.setOnClickListener(v -> {
	    boolean newVal = !Boolean.TRUE.equals(menuState.get("volunteer"));
	    menuState.put("volunteer", newVal);
		refreshMenuUI(); 
	    fireAction("volunteer");
	});
	volunteerRowRef = volunteerRow;
	win.addView(volunteerRow);
	
	// 不公开位置行（点击整行切换）
	LinearLayout posRow = new LinearLayout(this);
	posRow.setOrientation(LinearLayout.HORIZONTAL);
	posRow.setGravity(Gravity.CENTER_VERTICAL);
	posRow.setPadding(0, dp2px(10), 0, dp2px(10));
	TextView ptv = new TextView(this);
	ptv.setText("报警后不公开位置信息");
	ptv.setTextColor(Color.WHITE);
	ptv.setTextSize(17);
	ptv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	posRow.addView(ptv);
	boolean disableOn = Boolean.TRUE.equals(menuState.get("disablePos"));
	posRow.addView(createToggleView(disableOn));
	posRow.setOnClickListener(v -> {
	    boolean newVal = !Boolean.TRUE.equals(menuState.get("disablePos"));
	    menuState.put("disablePos", newVal);
	   refreshMenuUI();
	    fireAction("disablePos");
	});
	posRowRef = posRow;
	win.addView(posRow);
    win.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    container.addView(win);

    // 按钮间距
    View spacer = new View(this);
    // Spacer height matches the round button size.
    spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(MENU_BTN_SIZE)));
    container.addView(spacer);

    // 底部按钮组
    LinearLayout btnRow = new LinearLayout(this);
    btnRow.setOrientation(LinearLayout.HORIZONTAL);
    btnRow.setGravity(Gravity.CENTER);
    // Button labels reflect the current help and alert flags and are rewritten by
    // updateButtonTextInView when those flags change.
    String helpLabel = Boolean.TRUE.equals(menuState.get("help")) ? "求助中" : "求助";
    String alertLabel = Boolean.TRUE.equals(menuState.get("alert")) ? "报警中" : "紧急报警";

    btnRow.addView(createMenuButton("返回", Color.rgb(7, 193, 96), () -> {
        hideMenu();
        backToApp();
    }));
    // fireAction also brings the app forward before sending the help or alert event.
    btnRow.addView(createMenuButton(helpLabel, Color.rgb(255, 183, 0), () -> {
        hideMenu();
        fireAction("help");
    }));
    btnRow.addView(createMenuButton(alertLabel, Color.rgb(255, 42, 42), () -> {
        hideMenu();
        fireAction("alert");
    }));

    container.addView(btnRow);
    overlay.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    // 右上角设置按钮
    int sw = getResources().getDisplayMetrics().widthPixels;
    int sh = getResources().getDisplayMetrics().heightPixels;
	// 设置按钮与窗口右边框对齐（窗口横向居中）
	int winMargin = Math.max(0, (sw - dp2px(316)) / 2);
    ImageView settingBtn = new ImageView(this);
    settingBtn.setImageResource(R.drawable.ic_settings);
    settingBtn.setBackground(ovalBg(Color.argb(160, 60, 60, 60), Color.WHITE, 1));
    settingBtn.setPadding(dp2px(11), dp2px(11), dp2px(11), dp2px(11));
    FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp2px(48), dp2px(48));
    sp.gravity = Gravity.TOP | Gravity.END;
    sp.topMargin = winMargin;
    sp.rightMargin = winMargin;
    settingBtn.setLayoutParams(sp);
    settingBtn.setOnClickListener(v->{ hideMenu(); fireAction("settings"); });
    overlay.addView(settingBtn);

    // Full-screen window placed at the origin, so the backdrop covers everything.
    menuParams = createBaseParams(sw, sh);
    menuParams.x = 0;
    menuParams.y = 0;
    menuView = overlay;
    try { windowManager.addView(overlay, menuParams); } catch (Exception e){
        Log.e("KeepService","menu add err: "+e.getMessage());
        menuView=null;
    }
}
    /**
     * Brings the SOS button back at its saved position unless the button was turned off.
     */
    private void hideMenu() {
        if (menuView!=null) {
            try { windowManager.removeView(menuView); } catch (Exception ignored){}
            menuView=null;
        }
        if (floatView==null && floatEnabled) showFloatWindow();
    }

/**
 * Round 84 dp button with 10 dp side margins that runs the given action on click.
 */
private View createMenuButton(String label, int color, Runnable onClick) {
    TextView tv = new TextView(this);
    tv.setText(label);
    tv.setTextColor(Color.WHITE);
    tv.setTextSize(16);
    tv.setTypeface(Typeface.DEFAULT_BOLD);
    tv.setGravity(Gravity.CENTER);
    tv.setBackground(ovalBg(color, Color.WHITE, 2));
    tv.setClickable(true);
    tv.setSingleLine(true);
    tv.setOnClickListener(v -> onClick.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2px(MENU_BTN_SIZE), dp2px(MENU_BTN_SIZE));
    lp.setMargins(dp2px(10), 0, dp2px(10), 0);
    tv.setLayoutParams(lp);
    return tv;
}
    /**
     * Stroke width is given in dp and converted here.
     */
    private GradientDrawable ovalBg(int fill, int stroke, int sw) {
        GradientDrawable d=new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        d.setStroke(dp2px(sw), stroke);
        return d;
    }
    /**
     * A service must add NEW_TASK to start an activity; CLEAR_TOP and SINGLE_TOP bring an existing
     * instance forward.
     */
    private void backToApp() {
        Intent i=getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (i!=null) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
        }
    }
    /**
     * Toggles and refreshState are sent on the next main-loop pass without opening the app; every
     * other action brings the app forward first and sends its event 400 ms after the launch
     * request.
     */
    private void fireAction(String action) {
        // toggle类不返回主界面，直接回调
        if ("volunteer".equals(action) || "disablePos".equals(action) || "refreshState".equals(action)) {
            new Handler(getMainLooper()).postDelayed(() -> {
                try {
                    if (LiveModule.sInstance != null) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("action", action);
                        LiveModule.sInstance.fireGlobalEventCallback("xgFloatAction", data);
                    }
                } catch (Exception ignored) {}
            }, 0);
            return;
        }
        // 其他按钮：返回主界面，延迟发事件
        backToApp();
        new Handler(getMainLooper()).postDelayed(() -> {
            try {
                if (LiveModule.sInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("action", action);
                    LiveModule.sInstance.fireGlobalEventCallback("xgFloatAction", data);
                }
            } catch (Exception ignored) {}
        }, 400);
    }
    /**
     * Must run on the main thread, which is why the static updaters post it. It replaces the
     * toggle at child index 1 of each row and rewrites the help and alert labels, swallowing any
     * error.
     */
    private void refreshMenuUI() {
        if (menuView == null) return;
        try {
            if (volunteerRowRef != null) {
                volunteerRowRef.removeViewAt(1);
                volunteerRowRef.addView(createToggleView(Boolean.TRUE.equals(menuState.get("volunteer"))));
            }
            if (posRowRef != null) {
                posRowRef.removeViewAt(1);
                posRowRef.addView(createToggleView(Boolean.TRUE.equals(menuState.get("disablePos"))));
            }
			updateButtonTextInView((ViewGroup) menuView);
        } catch (Exception ignored) {}
    }

	// 递归更新开关行的开关状态
    private void updateToggleInView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) child;
                if (row.getChildCount() == 2 && row.getChildAt(0) instanceof TextView) {
                    TextView label = (TextView) row.getChildAt(0);
					boolean newState;
                    String lab = label.getText().toString();
                    if (lab.contains("呼救提供救援")) {
                        newState = Boolean.TRUE.equals(menuState.get("volunteer"));
                    } else if (lab.contains("不公开位置")) {
                        newState = Boolean.TRUE.equals(menuState.get("disablePos"));
					} else {
					    updateToggleInView(row);
					    continue;
					}
					row.removeViewAt(1);
                    row.addView(createToggleView(newState));
                } else {
                    updateToggleInView(row);
                }
            }
        }
    }

    /**
     * Walks the tree recursively; TextViews without a background (the row labels) are skipped, and
     * buttons are found by either variant of their label, so repeated refreshes keep matching.
     */
    private void updateButtonTextInView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                if (tv.getBackground() == null) continue; // skip non-button TextViews
                String text = tv.getText().toString();
                if (text.equals("求助") || text.equals("求助中")) {
                    tv.setText(Boolean.TRUE.equals(menuState.get("help")) ? "求助中" : "求助");
                } else if (text.equals("紧急报警") || text.equals("报警中")) {
                    tv.setText(Boolean.TRUE.equals(menuState.get("alert")) ? "报警中" : "紧急报警");
                }
            } else if (child instanceof ViewGroup) {
                updateButtonTextInView((ViewGroup) child);
            }
        }
    }
/**
 * 56x32 dp track with a 26 dp thumb: on, the 26 dp left margin leaves 4 dp on the right; off, the
 * thumb sits 3 dp from the left.
 */
private View createToggleView(boolean on) {
    FrameLayout toggle = new FrameLayout(this);  // 用FrameLayout+白色圆点自绘开关
    int w = dp2px(56);
    int h = dp2px(32);
    toggle.setLayoutParams(new LinearLayout.LayoutParams(w, h));

    // 底槽
    GradientDrawable bg = new GradientDrawable();
    bg.setShape(GradientDrawable.RECTANGLE);
    bg.setCornerRadius(dp2px(16));
    bg.setColor(on ? 0xFF2196F3 : 0xFF555555);
    toggle.setBackground(bg);

    // 白色圆点
    View thumb = new View(this);
    GradientDrawable th = new GradientDrawable();
    th.setShape(GradientDrawable.OVAL);
    th.setColor(Color.WHITE);
    thumb.setBackground(th);
    FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(dp2px(26), dp2px(26));
    tlp.gravity = Gravity.CENTER_VERTICAL;
    tlp.leftMargin = on ? dp2px(26) : dp2px(3);  // 开启时圆点靠右
    thumb.setLayoutParams(tlp);
    toggle.addView(thumb);
    return toggle;
}

    /**
     * Rounded rather than truncated, e.g. 52 dp at density 2.75 gives 143 px.
     */
    private int dp2px(int dp) {
        return Math.round(getResources().getDisplayMetrics().density*dp);
    }
	@Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
        serviceDestroyed = true;
        floatEnabled = false;
        floatShowing = false;
        connectGeneration++;
        mqttReady = false;
        closeSocket();
        if (windowManager!=null) {
            if (menuView!=null) {
                try{windowManager.removeView(menuView);}catch(Exception ignored){}
                menuView=null;
            }
            if (floatView!=null) {
                try{windowManager.removeView(floatView);}catch(Exception ignored){}
                floatView=null;
            }
        }
    }
    /**
     * A null intent, as after a sticky restart, becomes an empty action. Publish and subscribe
     * work runs on a new thread because socket writes may not run on the main thread.
     */
    @Override public int onStartCommand(Intent i, int f, int id){
        final String action = i == null ? "" : String.valueOf(i.getAction());
        final boolean publish = action.equals("com.lansabex.MQTT_PUBLISH");
        if (publish || action.equals("com.lansabex.MQTT_SUBSCRIBE")) {
            final String topic = i.getStringExtra("topic");
            // Stored before sending, so the topic is subscribed on the next connect even if the
            // link is down now.
            if (!publish) subscribedTopics.add(topic); // 重连后会再次订阅
            // 网络发送不能在主线程
            new Thread(() -> {
                try {
                    if (publish) sendPublish(topic, i.getStringExtra("payload"));
                    else if (mqttReady) sendSubscribe(topic);
                } catch (Exception e) {
                    Log.e(TAG, action + " failed: " + e.getMessage());
                }
            }).start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
