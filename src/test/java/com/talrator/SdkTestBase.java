package com.talrator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talrator.common.Settings;
import com.talrator.common.antiaddiction.ActivityRunningTimeCounter;
import com.talrator.common.antiaddiction.AntiAddictionManager;
import com.talrator.common.net.HttpCaller2;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Each test starts with the application that MySDKApplication has just started, the stand-in
 * servers up and the settings read. Static state that outlives one test's application is reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Blocks until the HTTPS test server accepts connections, because the SDK start and
        // readSettings call it.
        awaitPort(443);
        awaitMqtt();
        // Disabled while it can still be reached through INSTANCE, before the field below is
        // cleared.
        if (AntiAddictionManager.INSTANCE.get() != null) {
            AntiAddictionManager.INSTANCE.get().disable();
        }
        // Cleared so the next use builds a new counter instead of keeping the previous test's
        // time.
        setStatic(ActivityRunningTimeCounter.class, "instance", null);
        Field instance = AntiAddictionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(AntiAddictionManager.INSTANCE, null);
        // Runs again on this test's application, after the old instance is gone.
        AntiAddictionManager.INSTANCE.init(app);
        MiCommplatform.getInstance().reset();
        readSettings();
    }

    /** A fresh read of the settings, so that no earlier test's settings linger. */
    protected void readSettings() throws Exception {
        Field jsonRead = Settings.class.getDeclaredField("jsonRead");
        jsonRead.setAccessible(true);
        // Cleared before init so that the wait below covers this read and not an earlier one.
        jsonRead.set(Settings.Instance, false);
        Settings.Instance.init(app);
        idleUntil(Settings.Instance::isJsonRead);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper's due tasks until the condition holds, for up to 20 s. */
    public static void idleUntil(BooleanSupplier condition) {
        // Measured in wall-clock time, not looper time. Background threads need real time to
        // answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            // Runs only tasks due now. The sleep lets other threads post more tasks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs what the thread that made the condition true has just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitPort(int port) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket()) {
                // Each attempt waits up to 500 ms, and attempts repeat every 200 ms for up to 60
                // s.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    fail("stand-in server not listening on port " + port);
                }
                Thread.sleep(200);
            }
        }
    }

    /** Waits until the stand-in broker takes a connection, not just until its port is open. */
    private static void awaitMqtt() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                // A new client id for every attempt, so that a half-open earlier probe cannot
                // clash with it.
                MqttClient probe = new MqttClient("tcp://127.0.0.1:1883", "probe-" + System.nanoTime(), new MemoryPersistence());
                probe.connect();
                probe.disconnect();
                probe.close();
                return;
            } catch (MqttException e) {
                if (System.currentTimeMillis() > end) {
                    fail("stand-in MQTT broker does not take connections");
                }
                Thread.sleep(200);
            }
        }
    }

    /** Changes one of the manifest's meta-data values for this test. */
    protected void setMetaData(String key, String value) {
        // Changes the package's meta-data in place, so later getMetaData calls in this test read
        // the new value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString(key, value);
    }

    /** A test-only call to the stand-in servers, returning the answer's body. */
    protected static String standIn(String call, String json) throws Exception {
        // Goes through HttpCaller2, the same way as the SDK's own requests.
        return HttpCaller2.getInstance("https://api.sdk.example/test/" + call, json, HttpCaller2.RequestMethod.POST)
                .makeRequest().getResponseBody();
    }
}
