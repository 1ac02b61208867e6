/*
 * Plays the device around the library under Robolectric. It resets static state between tests so
 * each test starts like a new process. It turns the main looper, starts any services the app
 * requested and reports them to ActivityManager as running, and it calls the backend admin API
 * over HTTP. newProcess must run before the app's own onCreate. step is one unit of device time;
 * runUntil and runFor repeat it with 20 ms sleeps so the library's background threads can progress
 * between turns.
 */
package com.lorredex.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorredex.push.PushConnectionManager;
import com.lorredex.push.RingBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does what a device does for the app and no more: runs the services it starts, reports them as
 * running, and turns the main looper while the library waits on the network. Also reads the
 * backend stand-in's admin calls.
 */
public final class Host {

    /**
     * Each static field of the compiled library with the value it held right after its class was
     * initialized; insertion order follows the class walk, and the restore loop keeps that order.
     */
    private static final Map<Field, Object> initialStatics = new LinkedHashMap<>();
    /**
     * One controller per service class, so a second start of the same service reuses the created
     * instance and only delivers another start command.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Class names of services the app asked to stop, in request order; step appends to it.
     */
    private static final List<String> stopped = new ArrayList<>();

    private Host() {
    }

    /**
     * A new process starts with the classes' initial static state. Robolectric keeps loaded classes
     * between tests, so the library's statics are put back as they were when first loaded, and the
     * previous test's broker connection is closed.
     */
    static void newProcess() {
        // Setting the system property host.log to true sends Robolectric's log output to standard
        // out.
        if (Boolean.getBoolean("host.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        // Controllers belong to the previous test's application, so the new process creates its
        // services afresh.
        services.clear();
        // The first call records rather than restores: nothing has run yet, so the statics are
        // already initial.
        if (initialStatics.isEmpty()) {
            try {
                Path classes = Paths.get("target/classes");
                List<Path> files = new ArrayList<>();
                // Every class file under target/classes is loaded; a nested class file such as
                // A$B.class becomes the binary name A$B, which Class.forName accepts.
                Files.walk(classes).filter(p -> p.toString().endsWith(".class")).forEach(files::add);
                for (Path file : files) {
                    String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    // Initializing the class runs its static initializers, so the recorded values
                    // are those a fresh process would see.
                    Class<?> type = Class.forName(name, true, Host.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !field.isSynthetic() && !field.isEnumConstant()) {
                            field.setAccessible(true);
                            initialStatics.put(field, field.get(null));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        // Closing the broker client first keeps the previous test's connection from delivering
        // into the reset state; any failure here is ignored.
        if (PushConnectionManager.instance != null) {
            try {
                Field connection = PushConnectionManager.class.getDeclaredField("connection");
                connection.setAccessible(true);
                Object client = connection.get(null);
                if (client != null) {
                    client.getClass().getMethod("disconnectExistingClient").invoke(client);
                }
            } catch (Exception ignored) {
            }
        }
        for (Map.Entry<Field, Object> entry : initialStatics.entrySet()) {
            try {
                Field field = entry.getKey();
                Object value = entry.getValue();
                // Containers are emptied in place because a final field keeps pointing at the same
                // object. For example, a static final list filled by the last test is the recorded
                // instance and must be cleared, not replaced. A RingBuffer is drained one element
                // at a time.
                if (value instanceof RingBuffer) {
                    while (!((RingBuffer<?>) value).isEmpty()) ((RingBuffer<?>) value).remove();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value != null && value.getClass().getName().equals("eventbus.EventBus")) {
                    for (Field inner : value.getClass().getDeclaredFields()) {
                        inner.setAccessible(true);
                        Object held = inner.get(value);
                        if (held instanceof Collection) ((Collection<?>) held).clear();
                        if (held instanceof Map) ((Map<?, ?>) held).clear();
                    }
                }
                // Non-final fields get their recorded reference back, so a static assigned during
                // a test returns to null or to its first value.
                if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, value);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what the device runs until the condition holds; fails after the timeout. */
    public static void runUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        // The condition is checked after each step and before the deadline test, so it still
        // passes if it first holds on the last step; a timeout of 20000 ms means about 20 s of
        // wall time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The real sleep lets the library's network threads run between turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the device run for a while with no condition to wait for. */
    public static void runFor(long millis) {
        // A zero or negative duration runs no step.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One turn of the device: the main looper's due work, then the services started since. */
    public static void step() {
        // The first idle runs due main-thread work, which can request services. The loop then
        // starts each requested service, whose own start may queue more, until none remain.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            startService(intent);
        }
        Intent stop;
        while ((stop = shadowOf(app()).getNextStoppedService()) != null) {
            stopped.add(stop.getComponent().getClassName());
        }
        // A second idle runs the work that the started services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Only a first start builds and creates the service and rebuilds the running-services
            // list from every known class, so the library sees it as running.
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                for (Class<?> service : services.keySet()) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = new ComponentName(app(), service);
                    running.add(info);
                }
                ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
                shadowOf(manager).setServices(running);
            }
            // Every start delivers onStartCommand with the new intent; the start id passed is the
            // number of distinct services created so far.
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the backend stand-in's admin API, e.g. get("events"). */
    public static Object admin(String method, String path, String body) {
        try {
            // Requests go to the sandbox host's admin path; a body, when given, is sent as UTF-8
            // JSON.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://sandbox.push.example:443/api/admin/" + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // The response is parsed as a JSON array when its trimmed text starts with '[' and as
            // an object otherwise. An error status makes getInputStream throw, which, like any
            // other failure, becomes an AssertionError naming the path.
            try (InputStream in = connection.getInputStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            }
        } catch (Exception e) {
            throw new AssertionError("admin " + path, e);
        }
    }
}
