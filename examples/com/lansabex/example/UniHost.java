// The example: plays the uni-app host under Robolectric. It loads LiveModule and TestModule, calls their
// methods from a script and runs the services they start. Run it with
//   mvn test -Dtest=UniHost -Dscript=examples/demo.txt
package com.lansabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.lansabex.keepalive.LiveModule;
import com.lansabex.testdemo.TestModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the uni-app host for a script or a test. The constructor registers and starts a launcher
 * activity, then binds both modules to one page instance whose global events are printed. run
 * turns a line into a reflective call of an annotated module method, building its arguments from
 * the words of the line, and then starts or stops the services that the call asked for. waitMs
 * advances the main looper in step with real time, handling services on each tick. Callback
 * answers, non-UI return values and events all go through print into out, which tests read in
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHost {
    /** The host app's main screen: the package's launcher activity. */
    public static class MainActivity extends Activity {
    }

    /** Every line printed: callbacks, return values and global events. */
    public final List<String> out = new ArrayList<>();
    /**
     * The resumed launcher activity, and the context of the page instance that the modules are
     * bound to.
     */
    public final Activity activity;
    /**
     * The one running service, built from the first start intent seen, or null when none runs or
     * after a recorded stop. Later start intents go to this same instance.
     */
    public ServiceController<? extends Service> service;
    /**
     * Keyed by simple class name, "LiveModule" and "TestModule", which is the part before the dot
     * in a script call.
     */
    private final Map<String, UniModule> modules = new HashMap<>();
    /**
     * Counts onStartCommand calls over the host's whole life: the first is 1, and it is not reset
     * when the service is destroyed.
     */
    private int startId;

    public UniHost() {
        // Registering MainActivity with a MAIN/LAUNCHER filter lets a lookup of the package's
        // launch intent resolve to it.
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
        // setup drives create, start and resume, so the modules see a resumed Activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One instance is shared by both modules, so events from either one print through the same
        // override.
        AbsSDKInstance instance = new AbsSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                print("event " + eventName + " " + params);
            }
        };
        // Both modules are bound before any call is made, since the modules read the instance when
        // they are called.
        for (UniModule module : new UniModule[] {new LiveModule(), new TestModule()}) {
            module.bindInstance(instance);
            modules.put(module.getClass().getSimpleName(), module);
        }
    }

    @Test
    public void runScript() throws Exception {
        // Reads the script path from the "script" system property. Only lines that start with "#"
        // at column 0 are skipped; an indented "#" line is run.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.isBlank() && !line.startsWith("#")) run(line);
        }
    }

    /** Runs one line: "Module.method arg ..." (the last argument takes the rest of the line) or "wait MS". */
    public void run(String line) throws Exception {
        // At most two parts: "LiveModule.showNotification News first" gives the call word and
        // "News first"; "wait 50" runs the looper for 50 ms.
        String[] words = line.trim().split("\\s+", 2);
        if (words[0].equals("wait")) {
            waitMs(Long.parseLong(words[1]));
            return;
        }
        // An unknown module name leaves module null, so the getClass call below fails.
        String[] name = words[0].split("\\.");
        UniModule module = modules.get(name[0]);
        // Matches by name only, not by argument count, and throws NoSuchElementException when no
        // annotated public method has that name.
        Method method = Arrays.stream(module.getClass().getMethods())
                .filter(m -> m.getName().equals(name[1]))
                .filter(m -> m.isAnnotationPresent(JSMethod.class) || m.isAnnotationPresent(UniJSMethod.class))
                .findFirst().orElseThrow();
        Class<?>[] types = method.getParameterTypes();
        // Only String and JSONObject parameters take words; callback parameters take none.
        int texts = (int) Arrays.stream(types).filter(t -> t == String.class || t == JSONObject.class).count();
        // The last piece keeps the rest of the line: "new/topic from the page" for two String
        // parameters gives "new/topic" and "from the page". With no text parameters, words[1] is
        // never read, so a bare call works.
        String[] given = texts == 0 ? new String[0] : words[1].split("\\s+", texts);
        Object[] args = new Object[types.length];
        // k walks the parameters and a walks the given words. Each callback is a fresh Callback
        // named after the call, so its answers print as "Module.method -> data".
        for (int k = 0, a = 0; k < types.length; k++) {
            if (types[k] == JSCallback.class || types[k] == UniJSCallback.class) args[k] = new Callback(words[0]);
            else if (types[k] == JSONObject.class) args[k] = new JSONObject(given[a++]);
            else args[k] = given[a++];
        }
        // The call runs at once on the test thread, even for a method marked uiThread.
        Object result = method.invoke(module, args);
        // A method run on the UI thread is called asynchronously: JavaScript never gets what it returns.
        JSMethod js = method.getAnnotation(JSMethod.class);
        // Both annotations default uiThread to true, so a return value is printed only for a
        // method marked uiThread = false.
        boolean uiThread = js != null ? js.uiThread() : method.getAnnotation(UniJSMethod.class).uiThread();
        if (method.getReturnType() != void.class && !uiThread) print(words[0] + " returned " + result);
        // Handles services right after the call, so a service that the method started already runs
        // before the next line.
        runServices();
    }

    /** Runs the main looper for that long in real time. */
    public void waitMs(long ms) throws Exception {
        // Each tick sleeps about 10 ms, then idles the looper for the time that really passed, so
        // delayed posts run near their real due time. The loop can overshoot ms by up to one tick;
        // "wait 50" takes about five ticks.
        long last = System.currentTimeMillis();
        for (long end = last + ms; last < end; ) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Handles services on every tick, so starts and stops made by looper tasks or other
            // threads are picked up while waiting.
            runServices();
        }
    }

    // Robolectric only records the services started and stopped: the host runs them.
    private void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService consumes each record, so each intent is delivered once. The first
        // intent picks the service class from its explicit component.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            if (service == null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create();
            }
            // Flags are always 0, and startId rises with each delivery.
            service.get().onStartCommand(intent, 0, ++startId);
        }
        // Each recorded stop destroys the current service, if there is one. A stop recorded while
        // no service runs is only consumed.
        while (app.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
    }

    /** A JavaScript callback: invoke answers once, then the host drops it; invokeAndKeepAlive keeps it. */
    private class Callback implements JSCallback, UniJSCallback {
        /**
         * The "Module.method" prefix of every answer.
         */
        private final String name;
        /**
         * Set once invoke has answered. From then on, both invoke and invokeAndKeepAlive print
         * nothing.
         */
        private boolean dropped;

        Callback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // Printing comes before dropping, so the first invoke still prints and only later
            // answers are lost.
            invokeAndKeepAlive(data);
            dropped = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!dropped) print(name + " -> " + data);
        }
    }

    /**
     * Echoed to stdout for script runs and kept in out, in call order, for assertions.
     */
    private void print(String line) {
        System.out.println(line);
        out.add(line);
    }
}
