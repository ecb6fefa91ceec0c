/*
 * Checks that AppInfoHelper reads app_key and app_secret from the running application's manifest
 * meta-data, and that it returns null for the key before any meta-data is set.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoHelperTest {

    @Test
    public void readsKeyAndSecretFromManifestMetaData() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(AppInfoHelper.getAppKey(context));

        Bundle metaData = new Bundle();
        metaData.putString("app_key", "key-1");
        metaData.putString("app_secret", "secret-1");
        // Robolectric's package info can be changed here, so putting the bundle on its
        // applicationInfo lets the next lookups see both values.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;

        assertEquals("key-1", AppInfoHelper.getAppKey(context));
        assertEquals("secret-1", AppInfoHelper.getAppSecret(context));
    }
}
