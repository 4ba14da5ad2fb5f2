/*
 * Exposes native Android features to a uni-app/Weex JavaScript page as module methods. These cover
 * starting and stopping KeepService, audio-focus tracking, a numbered app notification,
 * overlay-permission checks with a floating window, and MQTT control. Most methods take the
 * Context from the bound SDK instance and answer JS through a callback with a short status string
 * or boolean. KeepService is reached either through its static fields and methods or by starting
 * it with an Intent whose action and extras carry a publish or subscribe request. The static
 * sInstance, set by showFloatWindow and startNativeMqtt, is the instance fireEvent later uses to
 * deliver global events on the main thread.
 */
package com.lansabex.keepalive;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;

public class LiveModule extends UniModule {
	/**
	 * Static so code running outside a JS call, such as fireEvent, can reach the last SDK instance
	 * that called showFloatWindow or startNativeMqtt; it stays null until one of those runs.
	 */
	public static AbsSDKInstance sInstance;

	/**
	 * Kept across calls so releaseAudioFocus abandons the same listener that
	 * initAudioFocusListener registered; checkAudioPlaying fills it lazily when no listener was
	 * set up.
	 */
	private AudioManager audioManager;
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private static KeepService sKeepService;


	/**
	 * Stored by processData; path holds the last string it produced.
	 */
	JSCallback jsCallback;
	String path = "";

	/**
	 * Appends a fixed suffix to the input, keeps the result in path and returns it; when the
	 * context is not an Activity nothing is invoked, so the JS side gets no reply.
	 */
	@JSMethod(uiThread = true)
	public void processData(String inputData, JSCallback callback) {
		jsCallback = callback;
		if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
			path = inputData + "+(处理完成)";
			callback.invoke(path);
		}
	}

	@JSMethod(uiThread = true)
	public void showToast(String message, JSCallback callback) {
		// Same Activity guard as processData: without one the toast is skipped and the callback
		// never fires.
		if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
			Toast.makeText(mWXSDKInstance.getContext(), message, Toast.LENGTH_SHORT).show();
			callback.invoke("接收到了");
		}
	}


	/**
	 * On API 26 and later a start from the background must use startForegroundService; earlier
	 * versions use startService. The callback receives the call's name plus "_start_success", e.g.
	 * "startForegroundService_start_success".
	 */
	@JSMethod(uiThread = true)
	public void startKeepService(JSONObject options, UniJSCallback callback) {
		// Returning here leaves the callback uninvoked, so the JS caller gets no answer when no
		// context is bound.
		if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
			return;
		}
		Context ctx = mUniSDKInstance.getContext();
		Intent intent = new Intent(ctx, KeepService.class);
		String method;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(intent);
			method = "startForegroundService";
		} else {
			ctx.startService(intent);
			method = "startService";
		}
		if (callback != null) {
			callback.invoke(method + "_start_success");
		}
	}


	/**
	 * 停止保活服务
	 */
	@JSMethod(uiThread = true)
	public void stopKeepService(UniJSCallback callback) {
		android.util.Log.e("LiveModule", "stopKeepService called from JS!");
		if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
			return;
		}
		// The static MQTT stop call comes before stopService, so it runs while the service is
		// still alive.
		Context ctx = mUniSDKInstance.getContext();

		// 先断开 MQTT 连接
		KeepService.stopMqttConnection();

		// 停止前台服务
		Intent intent = new Intent(ctx, KeepService.class);
		ctx.stopService(intent);

		if (callback != null) {
			callback.invoke("stop_success");
		}
	}

	/**
	 * Runs off the UI thread and returns its status string synchronously instead of through a
	 * callback; KeepService.context is assigned before the start so the service can read it. It
	 * uses startService on every API level.
	 */
	@JSMethod(uiThread = false)
	public String startKeepAliveService() {
		Context context = mUniSDKInstance.getContext();
		KeepService.context = context;
		Intent intent = new Intent(context, KeepService.class);
		context.startService(intent);
		return "服务运行正常";
	}

	/**
	 * Requests transient music-stream focus and keeps the callback alive so it can fire many
	 * times. It first fires once with false if the request was granted and true otherwise, then on
	 * every focus change. Any change other than AUDIOFOCUS_GAIN reports true, e.g.
	 * AUDIOFOCUS_LOSS_TRANSIENT gives true and a regain gives false.
	 */
	@UniJSMethod(uiThread = true)
	public void initAudioFocusListener(UniJSCallback callback) {
		// Only the newest listener is kept in focusListener, so without this a repeat call would
		// leave the earlier listener registered with the AudioManager.
		releaseAudioFocus(); // 先放弃上一次的焦点请求
		Context context = mUniSDKInstance.getContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		focusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				boolean focusLost = focusChange != AudioManager.AUDIOFOCUS_GAIN;

				if (callback != null) {
					callback.invokeAndKeepAlive(focusLost);
				}
			}
		};

		// 请求临时音频焦点
		int result = audioManager.requestAudioFocus(focusListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			callback.invokeAndKeepAlive(false);
		} else {
			callback.invokeAndKeepAlive(true);
		}
	}

	@UniJSMethod(uiThread = true)
	public void releaseAudioFocus() {
		if (audioManager != null && focusListener != null) {
			audioManager.abandonAudioFocus(focusListener);
		}
	}

	@UniJSMethod(uiThread = true)
	public void checkAudioPlaying(UniJSCallback callback) {
		if (audioManager == null) {
			audioManager = (AudioManager) mUniSDKInstance.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
		}

		// isMusicActive reports music playing from any app, not only this one.
		boolean isPlaying = audioManager.isMusicActive();
		if (callback != null) {
			callback.invoke(isPlaying);
		}
	}



	@UniJSMethod(uiThread = true)
	public void showNotification(String title, String content, UniJSCallback callback) {
		// Any exception thrown while building or posting the notification is turned into the
		// "error" reply.
		try {
			sendNotification(mUniSDKInstance.getContext(), title, content);
			if (callback != null) {
				callback.invoke("success");
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.invoke("error");
			}
		}
	}

	/**
	 * Every post uses ID 1000, so each one replaces the last, and the unread counter keeps growing
	 * only while that notification is still shown. For example, the first call stores 1 and titles
	 * "News (1)"; a second call while it is visible reads 1 and shows "News (2)"; after the user
	 * taps or dismisses it, the next call restarts at 1.
	 */
	public void sendNotification(Context context, String title, String content) {
		String channelId = createNotificationChannel(context);

		// 使用SharedPreferences记录未读数量
		SharedPreferences prefs = context.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
		int unreadCount = 1;

		// 检查通知是否存在（通过ID）
		if (isNotificationActive(context, 1000)) {
			unreadCount = prefs.getInt("unread_count", 0) + 1;
		}

		// 更新数量
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("unread_count", unreadCount);
		editor.putString("last_title", title);
		editor.putString("last_content", content);
		// apply writes to disk asynchronously but updates the in-memory preferences at once, so
		// the next call already reads the new count.
		editor.apply();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title + " (" + unreadCount + ")")  // 显示数量
				.setContentText(content)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis());

		Intent resultIntent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		// NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP makes a tap
		// return to an existing task instead of stacking a new copy.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later;
		// UPDATE_CURRENT reuses the request-code 0 PendingIntent and replaces its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, resultIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);
		builder.setContentIntent(pendingIntent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(1000, builder.build());
	}

	// 检查通知是否活跃
	private boolean isNotificationActive(Context context, int notificationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			try {
				StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
				if (activeNotifications != null) {
					for (StatusBarNotification notification : activeNotifications) {
						if (notification != null && notification.getId() == notificationId) {
							return true;
						}
					}
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return true; // 默认假设存在
			}
		}
		return true; // Android 6.0以下默认返回true
	}

	/**
	 * Without a counter: each post gets the current time in milliseconds cast to int as its ID,
	 * which keeps the low 32 bits and may be negative, so notifications stack instead of replacing
	 * one another.
	 */
	public void sendNotificationOld(Context context, String title, String content) {
		String channelId = createNotificationChannel(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(content)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true);  // 确保点击后自动消失

		// 创建一个默认的Intent来启动应用主界面
		Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, resultIntent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);

		builder.setContentIntent(pendingIntent);

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify((int)System.currentTimeMillis(), builder.build());
	}

	/**
	 * Channels exist only from API 26. Registering the same ID again does not add a channel; the
	 * system updates only its name and description, so calling this before every post is harmless.
	 */
	private String createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "my_channel_id";
			CharSequence name = "我的应用通知";
			String description = "重要通知消息";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
			return CHANNEL_ID;
		}
		return "";
	}

	// 检查悬浮窗权限
	@JSMethod(uiThread = true)
	public void checkFloatPermission(UniJSCallback callback) {
		if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
			return;
		}
		Context ctx = mUniSDKInstance.getContext();
		// Below API 23 this stays false and is reported as false.
		boolean hasPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = android.provider.Settings.canDrawOverlays(ctx);
		}
		if (callback != null) {
			callback.invoke(hasPermission);
		}
	}

	// 打开悬浮窗权限设置
	@JSMethod(uiThread = true)
	public void openFloatPermissionSetting() {
		if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
			return;
		}
		Context ctx = mUniSDKInstance.getContext();
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					android.net.Uri.parse("package:" + ctx.getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	// 显示悬浮窗
	@JSMethod(uiThread = true)
	public void showFloatWindow(UniJSCallback callback) {
		if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
			return;
		}
		Context ctx = mUniSDKInstance.getContext();
		sInstance=mUniSDKInstance;
		// Without overlay permission on API 23 and later the call stops here with "no_permission"
		// and the service is not started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(ctx)) {
			if (callback != null) {
				callback.invoke("no_permission");
			}
			return;
		}
		try {
			// The flag is set before the service is started, so it is already true when the
			// service runs; the window is also requested immediately instead of waiting for the
			// service.
			KeepService.floatEnabled = true;
			// 确保 Service 已启动
			Intent serviceIntent = new Intent(ctx, KeepService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(serviceIntent);
			} else {
				ctx.startService(serviceIntent);
			}
			// 立即尝试显示
			KeepService.showFloatWindowStatic();
			if (callback != null) {
				callback.invoke("success");
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.invoke("error");
			}
		}
	}

	// 隐藏悬浮窗
	@JSMethod(uiThread = true)
	public void hideFloatWindow(UniJSCallback callback) {
		KeepService.floatEnabled = false;
		KeepService.hideFloatWindowStatic();
		if (callback != null) {
			callback.invoke("success");
		}
	}

	// 查询悬浮窗状态
	@JSMethod(uiThread = true)
	public void isFloatWindowShowing(UniJSCallback callback) {
		if (callback != null) {
			callback.invoke(KeepService.isFloatShowing());
		}
	}

	// 从 JS 同步菜单状态到原生悬浮窗
	@JSMethod(uiThread = true)
	public void updateFloatMenuState(String stateJson, UniJSCallback callback) {
		try {
			JSONObject state = new JSONObject(stateJson);
			if (state.has("help")) KeepService.updateMenuStateValue("help", state.getBoolean("help"));
			if (state.has("alert")) KeepService.updateMenuStateValue("alert", state.getBoolean("alert"));
			if (state.has("test")) KeepService.updateMenuStateValue("test", state.getBoolean("test"));
			if (state.has("volunteer")) KeepService.updateMenuStateValue("volunteer", state.getBoolean("volunteer"));
			if (state.has("disablePos")) KeepService.updateMenuStateValue("disablePos", state.getBoolean("disablePos"));

			android.util.Log.d("LiveModule", "同步菜单状态: " + stateJson);
			if (callback != null) {
				callback.invoke("success");
			}
		} catch (Exception e) {
			android.util.Log.e("LiveModule", "同步菜单状态失败: " + e.getMessage());
			if (callback != null) {
				callback.invoke("error");
			}
		}
	}

	// 停止原生MQTT连接
	@JSMethod(uiThread = true)
	public void stopNativeMqtt(UniJSCallback callback) {
		android.util.Log.e("LiveModule", "stopNativeMqtt called from JS!");
		try {
			// 直接断开 MQTT 连接
			KeepService.stopMqttConnection();

			if (callback != null) {
				callback.invoke("ok");
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.invoke("error:" + e.getMessage());
			}
		}
	}


	// 启动原生MQTT连接
	@JSMethod(uiThread = true)
	public void startNativeMqtt(String serverURI, String clientId, String user, String pass, String subs, UniJSCallback callback) {
		android.util.Log.e("LiveModule", "startNativeMqtt called from JS! serverUri=" + serverURI);
		try {
			Context ctx = mUniSDKInstance.getContext();
			sInstance=mUniSDKInstance;

			// 解析参数
			String[] parts = serverURI.replace("tcp://", "").split(":");
			String host = parts[0];
			int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 1883;

			// 解析订阅主题
			java.util.Set<String> subTopics = new java.util.HashSet<>();
			if (subs != null && !subs.isEmpty()) {
				String[] topics = subs.split(",");
				for (String t : topics) {
					if (!t.trim().isEmpty()) {
						subTopics.add(t.trim());
					}
				}
			}

			// 启动前台服务
			Intent intent = new Intent(ctx, KeepService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(intent);
			} else {
				ctx.startService(intent);
			}

			// 延迟配置 MQTT，等待 Service 启动
			new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
				KeepService.configMqtt(host, port, clientId, user, pass, subTopics);
			}, 500);

			if (callback != null) {
				callback.invoke("ok");
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.invoke("error:" + e.getMessage());
			}
		}
	}


	/**
	 * 发送消息到 MQTT（通过 Intent 传给 Service）
	 */
	@JSMethod(uiThread = true)
	public void nativeMqttPublish(String topic, String payload, UniJSCallback callback) {
		try {
			Context ctx = mUniSDKInstance.getContext();
			Intent intent = new Intent(ctx, KeepService.class);
			intent.setAction("com.lansabex.MQTT_PUBLISH");
			intent.putExtra("topic", topic);
			intent.putExtra("payload", payload);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(intent);
			} else {
				ctx.startService(intent);
			}

			if (callback != null) {
				callback.invoke("ok");
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.invoke("error");
			}
		}
	}

	/**
	 * 订阅新话题（通过 Intent 传给 Service）
	 */
	@JSMethod(uiThread = true)
	public void nativeMqttSubscribe(String topic, UniJSCallback callback) {
		try {
			Context ctx = mUniSDKInstance.getContext();
			Intent intent = new Intent(ctx, KeepService.class);
			intent.setAction("com.lansabex.MQTT_SUBSCRIBE");
			intent.putExtra("topic", topic);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(intent);
			} else {
				ctx.startService(intent);
			}

			if (callback != null) {
				callback.invoke("ok");
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.invoke("error");
			}
		}
	}



	/**
	 * Copies each JSON key into a map with opt, so values stay as org.json types (a nested object
	 * remains a JSONObject). The map is built on the calling thread and delivered on the main
	 * looper. Without sInstance the event is dropped after logging, and delivery failures are only
	 * logged.
	 */
	private void fireEvent(String name, JSONObject json) {
		try {
			android.util.Log.d("LiveModule", "fireEvent: name=" + name + " sInstance=" + (sInstance != null));
			if (sInstance == null) {
				android.util.Log.e("LiveModule", "fireEvent: sInstance is null! Can't send event " + name);
				return;
			}
			final java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
			if (json != null) {
				java.util.Iterator<String> it = json.keys();
				while (it.hasNext()) {
					String k = it.next();
					map.put(k, json.opt(k));
				}
			}
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						android.util.Log.d("LiveModule", "fireEvent(main): calling fireGlobalEventCallback for " + name);
						sInstance.fireGlobalEventCallback(name, map);
						android.util.Log.d("LiveModule", "fireEvent(main): fireGlobalEventCallback success for " + name);
					} catch (Exception e) {
						android.util.Log.e("LiveModule", "fireEvent(main) failed: " + e.getMessage(), e);
					}
				}
			});
		} catch (Exception e) {
			android.util.Log.e("LiveModule", "fireEvent failed: " + e.getMessage(), e);
		}
	}

}
