/*
 * Drives LiveModule and TestModule through UniHost under Robolectric and checks what they show and
 * answer: toasts, audio focus, the foreground keep service, notifications, the overlay permission
 * and the floating button with its menu. setUp makes a fresh host for each test, and tearDown
 * stops the keep service so that no service or window carries over. The OverlayWindows shadow
 * makes an overlay window fail without the overlay permission, as the device does. The helpers
 * find overlay views, tap or drag the floating button and read a toggle's colour. Most tests end
 * by comparing host.out, the ordered log of callback answers, returns and events.
 */
package com.lansabex.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.lansabex.example.UniHost;
import com.lansabex.testdemo.TestModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModulesTest.OverlayWindows.class)
public class ModulesTest {
    /**
     * Used for the notification manager, started activities and a page instance whose context is
     * not an Activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private UniHost host;

    @Before
    public void setUp() {
        host = new UniHost();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test never started the service, so each test starts from no service and
        // no overlay.
        host.run("LiveModule.stopKeepService");
    }

    @Test
    public void processDataAnswersOnlyInAnActivity() throws Exception {
        // Both modules answer through the callback with their input plus a fixed suffix.
        host.run("LiveModule.processData abc");
        host.run("TestModule.processData xyz");
        assertEquals(List.of("LiveModule.processData -> abc+(处理完成)", "TestModule.processData -> xyz+(处理完成)"), host.out);

        // Bound to an instance whose context is the Application rather than an Activity, this
        // module gives no answer, so got stays empty.
        TestModule bare = new TestModule();
        bare.bindInstance(new AbsSDKInstance(app) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
            }
        });
        List<Object> got = new ArrayList<>();
        bare.processData("abc", got::add);
        assertTrue(got.isEmpty());
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        host.run("LiveModule.showToast hello");
        // ShadowToast keeps the text of the latest toast shown.
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        host.run("TestModule.showToast world");
        assertEquals("world", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("LiveModule.showToast -> 接收到了", "TestModule.showToast -> 接收到了"), host.out);
    }

    @Test
    public void audioFocusIsHeldThenLost() throws Exception {
        // Read through the activity's context, which is the context the modules were bound to.
        ShadowAudioManager audio = shadowOf(host.activity.getSystemService(AudioManager.class));
        host.run("LiveModule.initAudioFocusListener");
        // Calling the listener taken from the last focus request stands in for the system
        // reporting a focus change.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Releasing must abandon the same listener that the request registered.
        host.run("LiveModule.releaseAudioFocus");
        assertEquals(listener, audio.getLastAbandonedAudioFocusListener());
        // Makes checkAudioPlaying answer true.
        audio.setIsMusicActive(true);
        host.run("LiveModule.checkAudioPlaying");
        // The init callback is kept alive: it answers false first, then true after the transient
        // loss.
        assertEquals(List.of("LiveModule.initAudioFocusListener -> false", "LiveModule.initAudioFocusListener -> true",
                "LiveModule.checkAudioPlaying -> true"), host.out);
    }

    @Test
    public void keepServiceStartsInTheForeground() throws Exception {
        // run handles services after the call, so host.service already holds the started service
        // here.
        host.run("TestModule.startKeepAliveService");
        assertEquals("天罡守护中", shadowOf(host.service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // "{}" is the one text argument; a call made while the service already runs reaches the
        // same instance.
        host.run("LiveModule.startKeepService {}");
        host.run("LiveModule.startKeepAliveService");
        assertEquals(List.of("TestModule.startKeepAliveService returned 服务运行正常",
                "LiveModule.startKeepService -> startForegroundService_start_success",
                "LiveModule.startKeepAliveService returned 服务运行正常"), host.out);
    }

    @Test
    public void stopKeepServiceEndsTheServiceAndItsWindow() throws Exception {
        // The permission flag is global; the OverlayWindows shadow reads it when a window is
        // added.
        ShadowSettings.setCanDrawOverlays(true);
        host.run("LiveModule.showFloatWindow");
        // Overlays are looked up on the service's window manager, where the tests expect the
        // button to be added.
        WindowManager windows = host.service.get().getSystemService(WindowManager.class);
        host.run("LiveModule.stopKeepService");
        // The stop was recorded and run's service handling destroyed the service, leaving the
        // field null.
        assertNull(host.service);
        assertTrue(overlays(windows).isEmpty());
        assertFalse(KeepService.isFloatShowing());
        // Only the last line is checked, since the show call answered first.
        assertEquals("LiveModule.stopKeepService -> stop_success", host.out.get(host.out.size() - 1));
    }

    @Test
    public void notificationCountsUpWhileShown() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A second show while the first is still posted raises the count in the title to 2 and
        // shows the newest text, under notification id 1000.
        host.run("LiveModule.showNotification News first");
        host.run("LiveModule.showNotification News second");
        Notification shown = shadowOf(notifications).getNotification(1000);
        assertEquals("News (2)", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("second", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent's saved intent targets MainActivity, the launcher that UniHost
        // registered.
        assertEquals(UniHost.MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // Once the notification is cancelled, the count starts again, so the next show is titled
        // "(1)".
        notifications.cancel(1000);
        host.run("LiveModule.showNotification News third");
        assertEquals("News (1)", shadowOf(notifications).getNotification(1000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("LiveModule.showNotification -> success", "LiveModule.showNotification -> success",
                "LiveModule.showNotification -> success"), host.out);

        // The older path posts under a different id, so two notifications now exist and one of
        // them is titled "Old".
        new LiveModule().sendNotificationOld(app, "Old", "one");
        assertEquals(2, shadowOf(notifications).size());
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Old".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void overlayPermissionIsReportedAndItsSettingsOpen() throws Exception {
        // The first check relies on the overlay permission starting off.
        host.run("LiveModule.checkFloatPermission");
        ShadowSettings.setCanDrawOverlays(true);
        host.run("LiveModule.checkFloatPermission");
        host.run("LiveModule.openFloatPermissionSetting");
        // The settings screen is opened with the overlay permission action and a "package:" URI
        // for this app.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        assertEquals("package:" + app.getPackageName(), opened.getDataString());
        assertEquals(List.of("LiveModule.checkFloatPermission -> false", "LiveModule.checkFloatPermission -> true"), host.out);
    }

    @Test
    public void floatWindowNeedsThePermissionThenShowsAndHides() throws Exception {
        host.run("LiveModule.showFloatWindow");
        // Without the permission the call answers no_permission and no service is started.
        assertNull(host.service);
        ShadowSettings.setCanDrawOverlays(true);
        host.run("LiveModule.showFloatWindow");
        host.run("LiveModule.isFloatWindowShowing");
        WindowManager windows = host.service.get().getSystemService(WindowManager.class);
        // The first overlay is the floating button, a TextView with the text "SOS".
        assertEquals("SOS", ((TextView) overlays(windows).get(0)).getText().toString());
        host.run("LiveModule.hideFloatWindow");
        host.run("LiveModule.isFloatWindowShowing");
        assertTrue(overlays(windows).isEmpty());
        assertEquals(List.of("LiveModule.showFloatWindow -> no_permission", "LiveModule.showFloatWindow -> success",
                "LiveModule.isFloatWindowShowing -> true", "LiveModule.hideFloatWindow -> success",
                "LiveModule.isFloatWindowShowing -> false"), host.out);

        // The permission is taken back while the menu is open: the button can't come back, and isn't reported shown.
        host.run("LiveModule.showFloatWindow");
        // Opening the menu puts the menu in place of the button; the menu's child 1 is its
        // settings entry.
        View settings = openMenu(windows).getChildAt(1);
        // With the permission revoked, the click cannot add the button back, because
        // OverlayWindows throws BadTokenException.
        ShadowSettings.setCanDrawOverlays(false);
        settings.performClick();
        // Clearing out makes the assertion below cover only the answers after the click.
        host.out.clear();
        host.run("LiveModule.isFloatWindowShowing");
        ShadowSettings.setCanDrawOverlays(true);
        host.run("LiveModule.showFloatWindow");
        assertEquals("SOS", ((TextView) overlays(windows).get(0)).getText().toString());
        assertEquals(List.of("LiveModule.isFloatWindowShowing -> false", "LiveModule.showFloatWindow -> success"), host.out);
    }

    @Test
    public void floatMenuFollowsTapsAndState() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        host.run("LiveModule.showFloatWindow");
        // Clearing drops the show answer, so the event log checked at the end starts with the
        // menu.
        host.out.clear();
        WindowManager windows = host.service.get().getSystemService(WindowManager.class);
        View sos = overlays(windows).get(0);
        // A drag with DOWN at x=100 and MOVE and UP at x=140 must move the button's x by exactly
        // 40 and leave only the button, with no menu.
        int x = ((WindowManager.LayoutParams) sos.getLayoutParams()).x;
        touch(sos, MotionEvent.ACTION_DOWN, 0);
        touch(sos, MotionEvent.ACTION_MOVE, 40);
        touch(sos, MotionEvent.ACTION_UP, 40);
        assertEquals(x + 40, ((WindowManager.LayoutParams) sos.getLayoutParams()).x);
        assertEquals(List.of(sos), overlays(windows));

        // The menu's child 0 holds the toggle rows at index 0 and the buttons at index 2.
        ViewGroup menu = openMenu(windows);
        ViewGroup rows = (ViewGroup) ((ViewGroup) menu.getChildAt(0)).getChildAt(0);
        // Row 0 tapped once ends on; row 1 tapped twice ends off.
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        rows.getChildAt(1).performClick();
        assertTrue(toggleOn(rows.getChildAt(0)));
        assertFalse(toggleOn(rows.getChildAt(1)));
        // alert is given as the string "true", yet the expected labels count it as set, just like
        // the booleans.
        host.run("LiveModule.updateFloatMenuState {\"help\": true, \"alert\": \"true\", \"disablePos\": true}");
        // Not JSON; the text reaches the module, which answers error.
        host.run("LiveModule.updateFloatMenuState not json");
        // The tap events reach out only now: the final log lists them after both update answers,
        // so they run when the looper does.
        host.run("wait 50");
        ViewGroup buttons = (ViewGroup) ((ViewGroup) menu.getChildAt(0)).getChildAt(2);
        assertEquals("求助中", ((TextView) buttons.getChildAt(1)).getText().toString());
        assertEquals("报警中", ((TextView) buttons.getChildAt(2)).getText().toString());
        assertTrue(toggleOn(rows.getChildAt(1)));
        // The static call clears every state. After the wait, button 2 shows its idle label and
        // row 0 is off.
        KeepService.updateMenuStateStatic(false, false, false, false, false);
        host.run("wait 50");
        assertEquals("紧急报警", ((TextView) buttons.getChildAt(2)).getText().toString());
        assertFalse(toggleOn(rows.getChildAt(0)));

        buttons.getChildAt(0).performClick(); // 返回
        // The back button starts MainActivity at once and puts the "SOS" button back.
        assertEquals(UniHost.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("SOS", ((TextView) overlays(windows).get(0)).getText().toString());
        ((ViewGroup) ((ViewGroup) openMenu(windows).getChildAt(0)).getChildAt(2)).getChildAt(1).performClick();
        // MainActivity is only started after the 500 ms wait, so the help button's launch is
        // delayed.
        host.run("wait 500");
        assertEquals(UniHost.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((ViewGroup) ((ViewGroup) openMenu(windows).getChildAt(0)).getChildAt(2)).getChildAt(2).performClick();
        openMenu(windows).getChildAt(1).performClick();
        host.run("wait 500");
        // The whole ordered event log of the menu, including the actions from the toggles, help,
        // alert and settings.
        assertEquals(List.of("event xgFloatAction {action=refreshState}", "LiveModule.updateFloatMenuState -> success",
                "LiveModule.updateFloatMenuState -> error", "event xgFloatAction {action=volunteer}",
                "event xgFloatAction {action=disablePos}", "event xgFloatAction {action=disablePos}",
                "event xgFloatAction {action=refreshState}", "event xgFloatAction {action=help}",
                "event xgFloatAction {action=refreshState}", "event xgFloatAction {action=refreshState}",
                "event xgFloatAction {action=alert}", "event xgFloatAction {action=settings}"), host.out);
    }

    /** As Android does, refuses an overlay window without the overlay permission. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class OverlayWindows extends ShadowWindowManagerImpl {
        /**
         * Only TYPE_APPLICATION_OVERLAY windows are checked; any other type is added as usual.
         * params must be a WindowManager.LayoutParams.
         */
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !Settings.canDrawOverlays(view.getContext())) {
                throw new WindowManager.BadTokenException("permission denied for window type " + WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            super.addView(view, params);
        }
    }

    /**
     * A tap in place, with DOWN and UP at the same point, on the first overlay. The tests expect
     * it to replace the button with the menu, which is then the first overlay.
     */
    private ViewGroup openMenu(WindowManager windows) {
        View sos = overlays(windows).get(0);
        touch(sos, MotionEvent.ACTION_DOWN, 0);
        touch(sos, MotionEvent.ACTION_UP, 0);
        return (ViewGroup) overlays(windows).get(0);
    }

    /**
     * Views added to this window manager, in the order they were added, keeping only the overlay
     * windows.
     */
    private static List<View> overlays(WindowManager windows) {
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .collect(Collectors.toList());
    }

    private static void touch(View view, int action, float dx) {
        // Times and meta state are 0; the event sits at (100 + dx, 100), so dx moves only x.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + dx, 100, 0));
    }

    /**
     * A row's child 1 is its toggle. It counts as on only when its fill colour equals 0xFF2196F3.
     */
    private static boolean toggleOn(View row) {
        View toggle = ((ViewGroup) row).getChildAt(1);
        return ((GradientDrawable) toggle.getBackground()).getColor().getDefaultColor() == 0xFF2196F3;
    }
}
