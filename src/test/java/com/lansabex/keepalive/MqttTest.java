/*
 * Runs the module's native MQTT client against a local mosquitto broker and checks what reaches
 * the page: the connected and disconnected events, messages as events, reconnecting after a
 * session takeover, publish and subscribe, notifications sent while the app is in the background,
 * and the daily log file. The broker is started once for the class on a free loopback port and is
 * destroyed afterwards. Each test gets a new host. connect starts the client and waits for the
 * connected event, mosquittoPub sends from the command line, and await polls host.out while
 * running the looper. tearDown stops the service and turns logging back on, since that switch is
 * static.
 */
package com.lansabex.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.lansabex.example.UniHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

// Runs against Debian's mosquitto, started here on a free loopback port.
@RunWith(RobolectricTestRunner.class)
public class MqttTest {
    private static Process broker;
    private static int port;
    private UniHost host;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed before the broker binds
        // the number, so another process could take the port in between.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(port)).inheritIO().start();
        // Tries to connect every 50 ms and rethrows the failure on the 101st try, after about five
        // seconds.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void setUp() throws Exception {
        host = new UniHost();
    }

    @After
    public void tearDown() throws Exception {
        host.run("LiveModule.stopKeepService");
        // Logging is a static switch, so it is turned back on for the next test.
        KeepService.setLogEnabled(true);
    }

    @Test
    public void connectsPassesMessagesReconnectsAndStops() throws Exception {
        // Subscriptions are comma-separated, and the empty middle entry is expected to be
        // accepted. A message on xg/keepalive/# must not reach the page as an event.
        connect("in/#,,xg/keepalive/#");
        mosquittoPub("-t", "xg/keepalive/1", "-m", "wake");
        mosquittoPub("-t", "in/a", "-m", "hello");
        await(() -> host.out.contains("event nativeMqttMessage {payload=hello, topic=in/a}"));
        assertFalse(host.out.toString().contains("wake"));

        // A client with the same id takes the session over; ours comes back after its back-off.
        mosquittoPub("-i", "keep-test", "-t", "other", "-m", "x");
        // The takeover gives one disconnect, and the reconnect then gives a second connected
        // event.
        await(() -> count("event nativeMqttConnected {status=connected}") == 2);
        assertEquals(1, count("event nativeMqttDisconnected {status=disconnected}"));

        // After the stop, a second disconnect arrives and no reconnect follows within the next 3
        // s.
        host.run("LiveModule.stopNativeMqtt");
        await(() -> count("event nativeMqttDisconnected {status=disconnected}") == 2);
        host.run("wait 3000");
        assertEquals(2, count("event nativeMqttConnected {status=connected}"));
        assertTrue(host.out.contains("LiveModule.stopNativeMqtt -> ok"));
    }

    @Test
    public void publishAndSubscribeReachTheBroker() throws Exception {
        connect("in/a");
        // -r keeps the message on the broker, so the later subscribe still receives it.
        mosquittoPub("-r", "-t", "new/topic", "-m", "kept");
        host.run("LiveModule.nativeMqttSubscribe new/topic");
        await(() -> host.out.contains("event nativeMqttMessage {payload=kept, topic=new/topic}"));
        // The last argument takes the rest of the line, so "from the page" is one payload.
        host.run("LiveModule.nativeMqttPublish new/topic from the page");
        await(() -> host.out.contains("event nativeMqttMessage {payload=from the page, topic=new/topic}"));
    }

    @Test
    public void messagesInTheBackgroundNotify() throws Exception {
        connect("xg/msg/#");
        host.run("LiveModule.nativeMqttPublish xg/msg/1 {\"msgClass\":\"1\",\"msgType\":\"00\",\"msg\":\"hi\"}");
        await(() -> host.out.stream().anyMatch(l -> l.contains("\"msg\":\"hi\"")));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // While the app counts as in the foreground, a message reaches the page but posts no
        // notification id 2.
        assertNull(shadowOf(notifications).getNotification(2));

        // The service's ActivityManager now lists this app's process as cached, which the tests
        // treat as the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.processName = RuntimeEnvironment.getApplication().getPackageName();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(host.service.get().getSystemService(ActivityManager.class)).setProcesses(List.of(background));
        // Pairs of a published payload and the notification text expected for it.
        String[][] cases = {
            {"{\"msgClass\":\"1\",\"msgType\":\"00\",\"sysUser\":{\"nickName\":\"Li\"},\"msg\":\"hi\"}", "Li: hi"},
            {"{\"msgClass\":\"0\",\"msgType\":\"50\"}", "有新的好友请求"},
            {"{\"msgClass\":\"1\",\"msgType\":\"09\",\"sysUser\":{\"userName\":\"wu\"},\"imgPath\":\"/static/images/emoticon/alert/alert_3.png\"}",
                "wu 紧急报警"},
        };
        for (String[] c : cases) {
            host.run("LiveModule.nativeMqttPublish xg/msg/1 " + c[0]);
            // Waits for notification 2 to show this case's text; the title stays the same for
            // every case.
            await(() -> {
                Notification n = shadowOf(notifications).getNotification(2);
                return n != null && c[1].equals(n.extras.getString(Notification.EXTRA_TEXT));
            });
            assertEquals("天罡", shadowOf(notifications).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    @Test
    public void logFileHasLinesOnlyWhileEnabled() throws Exception {
        // The expected path: the parent of the external files directory, then
        // apps/__UNI__APP_ID/doc/mqtt_log_ and the day in yyyy-MM-dd. The date is taken when the
        // test starts.
        File log = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile(),
                "apps/__UNI__APP_ID/doc/mqtt_log_" + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()) + ".txt");
        // Deleting the file leaves only this run's lines in it.
        log.delete();
        connect("xg/keepalive/#,in/a");
        assertTrue(Files.readString(log.toPath()).contains(" connected success, code=0\n"));
        KeepService.setLogEnabled(false);
        mosquittoPub("-t", "xg/keepalive/1", "-m", "wake");
        mosquittoPub("-t", "in/a", "-m", "after");
        // Messages come in order: once this one is in, the wake-up has been read and the reader waits.
        await(() -> host.out.contains("event nativeMqttMessage {payload=after, topic=in/a}"));
        host.run("LiveModule.stopNativeMqtt");
        await(() -> host.out.contains("event nativeMqttDisconnected {status=disconnected}"));
        // Only the connect line remains, so nothing from the message, the wake-up or the
        // disconnect was written after logging was turned off.
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }

    private void connect(String subs) throws Exception {
        // The arguments are the broker URL, client id keep-test, user, password and subscriptions.
        // The takeover test reuses that client id.
        host.run("LiveModule.startNativeMqtt tcp://127.0.0.1:" + port + " keep-test user secret " + subs);
        await(() -> host.out.contains("event nativeMqttConnected {status=connected}"));
    }

    private static void mosquittoPub(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("mosquitto_pub", "-h", "127.0.0.1", "-p", String.valueOf(port)));
        command.addAll(List.of(args));
        // mosquitto_pub is run from PATH and must exit with 0.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private long count(String line) {
        // Counts only lines that equal the given text exactly.
        return host.out.stream().filter(line::equals).count();
    }

    private void await(BooleanSupplier done) throws Exception {
        // Runs up to 100 waits of 100 ms, about ten seconds, with the looper and services running.
        // On failure the assertion message is the whole out log.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) host.run("wait 100");
        assertTrue(host.out.toString(), done.getAsBoolean());
    }
}
