/*
 * The Robolectric host's start of the app. On a device the Android Keystore is there before the
 * app runs; under Robolectric the host registers its stand-in (AndroidKeyStoreProvider) first and
 * then runs the app's own MainApplication. src/test/resources/robolectric.properties names it.
 */
package standin.host;

import net.soldevel.MainApplication;

public class HostApplication extends MainApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
    }
}
