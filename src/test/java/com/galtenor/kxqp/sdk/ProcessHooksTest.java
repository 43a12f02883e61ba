/*
 * Tests the hooks GameSdk installs in the process. appOnCreate wraps the system activity manager
 * and sets a crash handler. pkAppOnCreate makes the game process create a stub for a service named
 * com.other.PushService, while a service under com.galtenor.open is not stubbed and fails to
 * create. Each test swaps in or reads framework internals through ReflectionHelpers: freshLoader
 * resets the static state of GameSdk and CrashHandler before a test, and restore puts back the
 * original activity manager and uncaught-exception handler after it.
 */
package com.galtenor.kxqp.sdk;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.IActivityManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static com.cm.lnwy.baidu.FileTools.zip;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessHooksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, so restore can undo what the test installs.
     */
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private final Object amSingleton = ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
    /**
     * The singleton's cached manager; replacing it changes what this process gets as the system
     * activity manager.
     */
    private final Object am = ReflectionHelpers.getField(amSingleton, "mInstance");

    @Before
    public void freshLoader() {
        // Reset so the app and crash flag from one test do not carry into the next.
        ReflectionHelpers.setStaticField(GameSdk.class, "sApp", null);
        ReflectionHelpers.setStaticField(CrashHandler.class, "handlingCrash", false);
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        ReflectionHelpers.setField(amSingleton, "mInstance", am);
    }

    @Test
    public void appOnCreateInstallsCrashHandlerAndIntentHooks() throws Exception {
        List<Intent> passed = new ArrayList<>();
        // The proxy records the intent of each call: startActivity passes it as the third argument
        // and broadcastIntent as the second, matching the calls below.
        ReflectionHelpers.setField(amSingleton, "mInstance", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {IActivityManager.class}, (p, m, a) -> {
                    passed.add((Intent) a[m.getName().equals("startActivity") ? 2 : 1]);
                    // An intent with action denied makes the proxy throw, so the test can see the
                    // hook pass the exception on.
                    if ("denied".equals(passed.get(passed.size() - 1).getAction())) {
                        throw new SecurityException("denied");
                    }
                    // Every allowed call returns 1, so a result of 1 means the call reached the
                    // proxy.
                    return 1;
                }));
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        GameSdk.appOnCreate(app, true, null);
        // Called twice to cover a repeated install.
        GameSdk.appOnCreate(app, true, null);
        // Read back through the singleton, this is what appOnCreate installed over the proxy.
        IActivityManager hooked = systemAm();

        Intent wx = new Intent().setClassName(app, "com.galtenor.open.KXQP").putExtra("wx_token", "t").putExtra("wx_callback", "c");
        // The launch of KXQP with wx_token and wx_callback reaches the proxy as the same Intent
        // object, its component changed to ShenyangActivity.
        hooked.startActivity(null, null, wx, null, null, null, 0, 0, null, null);
        assertEquals("com.example.shenyang.ShenyangActivity", passed.get(0).getComponent().getClassName());
        Intent own = new Intent("com.android.launcher.action.INSTALL_SHORTCUT").setClassName(app, "com.galtenor.open.KXQP");
        Intent other = new Intent(own).setClassName(app, "com.example.shenyang.ShenyangActivity");
        // The shortcut broadcast for KXQP passes and returns the proxy's 1; the same broadcast for
        // another activity returns 0 and never reaches the proxy.
        assertEquals(1, hooked.broadcastIntent(null, own, null, null, 0, null, null, null, 0, null, false, false, 0));
        assertEquals(0, hooked.broadcastIntent(null, other, null, null, 0, null, null, null, 0, null, false, false, 0));
        assertEquals(List.of(wx, own), passed);
        // The proxy's SecurityException reaches the caller with its type unchanged.
        assertThrows(SecurityException.class, () -> hooked.startActivity(null, null, new Intent("denied"), null, null, null, 0, 0, null, null));

        String game = zip(new File(tmp.getRoot(), "game.apk"), "AndroidManifest.xml").getPath();
        GameSdk.getInstance().sdkInit(app);
        // A started game gives the crash handler an apk to report.
        assertTrue(GameSdk.getInstance().startApp(game));
        RuntimeException crash = new RuntimeException("crash");
        // Calls the installed handler directly: it hands the throwable to the handler that was
        // default before, and broadcasts appstate with the game apk and error 1.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals("handed on to end the process", List.of(crash), crashes);
        Intent appstate = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.galtenor.open.action.appstate".equals(i.getAction())).findFirst().get();
        assertEquals(game, appstate.getStringExtra("apk"));
        assertEquals(1, appstate.getIntExtra("error", 0));
    }

    private IActivityManager systemAm() {
        return ReflectionHelpers.callInstanceMethod(amSingleton, "get");
    }

    @Test
    public void gameProcessRedirectsForeignServicesToTheStub() throws Exception {
        GameSdk.pkAppOnCreate(app, zip(new File(tmp.getRoot(), "game.apk"), "AndroidManifest.xml").getPath());
        ActivityThread thread = ActivityThread.currentActivityThread();
        // Handler.dispatchMessage runs the handler's Callback first, so a hook set as mCallback
        // sees each message before the main thread handles it.
        Handler mH = ReflectionHelpers.getField(thread, "mH");

        Object foreign = createService(mH, "com.other.PushService");
        // mServices maps each service token to the instance created for it, so the token finds the
        // created service.
        assertTrue(((java.util.Map) ReflectionHelpers.getField(thread, "mServices")).get(
                ReflectionHelpers.getField(foreign, "token")) instanceof ServiceManager.StubService);
        // Nothing is left pending once creation is done.
        assertTrue(ServiceManager.pendingServices.isEmpty());

        try {
            createService(mH, "com.galtenor.open.NoSuchService");
            fail();
        } catch (RuntimeException expected) {
            // The failed creation leaves nothing pending either.
            assertTrue(ServiceManager.pendingServices.isEmpty());
        }
    }

    @Test
    public void onlyProcessesBesideTheMainOneStubForeignServices() {
        Handler mH = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mH");
        GameSdk.appOnCreate(app, app.getPackageName());
        // In the main process, named as the package, no ServiceMessageCallback is installed; in
        // the :download process it is.
        assertFalse(ReflectionHelpers.getField(mH, "mCallback") instanceof ServiceMessageCallback);
        GameSdk.appOnCreate(app, app.getPackageName() + ":download");
        assertTrue(ReflectionHelpers.getField(mH, "mCallback") instanceof ServiceMessageCallback);
    }

    /**
     * Builds the record the main-thread handler receives for a new service, with the class name,
     * this package, the app info, a new binder token and default compatibility info, and
     * dispatches it as message 114.
     */
    private Object createService(Handler mH, String name) throws Exception {
        Object data = ReflectionHelpers.callConstructor(Class.forName("android.app.ActivityThread$CreateServiceData"));
        ServiceInfo info = new ServiceInfo();
        info.name = name;
        info.packageName = app.getPackageName();
        info.applicationInfo = app.getApplicationInfo();
        ReflectionHelpers.setField(data, "info", info);
        ReflectionHelpers.setField(data, "token", new Binder());
        ReflectionHelpers.setField(data, "compatInfo", ReflectionHelpers.getStaticField(
                Class.forName("android.content.res.CompatibilityInfo"), "DEFAULT_COMPATIBILITY_INFO"));
        mH.dispatchMessage(Message.obtain(mH, 114, data));
        return data;
    }
}
