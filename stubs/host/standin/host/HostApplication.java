/*
 * The Robolectric host's start of the app. On a device the Android Keystore is there before the
 * app runs; under Robolectric the host registers its stand-in (AndroidKeyStoreProvider) first and
 * then runs the app's own MainApplication. src/test/resources/robolectric.properties names it.
 */
package standin.host;

import net.soldevel.MainApplication;

import java.util.Map;

import cn.jpush.android.api.JPushInterface;

public class HostApplication extends MainApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }

    /**
     * The host ends each test by terminating the app. Calls the app still has under way (OkHttp
     * names their threads after the URL; an open web socket keeps its thread and is not waited for)
     * and the push client's fetch finish first, so what they post to the main thread is cleared with
     * this test and does not run in the next test's start.
     */
    @Override
    public void onTerminate() {
        JPushInterface.stopPush(this);
        long end = System.currentTimeMillis() + 5_000;
        while (System.currentTimeMillis() < end && callsUnderWay()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        super.onTerminate();
    }

    private static boolean callsUnderWay() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getName().startsWith("OkHttp http") && !webSocket(thread.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean webSocket(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith("okhttp3.internal.ws.")) {
                return true;
            }
        }
        return false;
    }
}
