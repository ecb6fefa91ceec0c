/*
 * After both init calls, walks every int field of the classes nested in AppResources and
 * ResourceIds and fails on any that is still 0, naming the group and field in the message.
 */
package app.res;

import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void everyNamedResourceResolves() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppResources.init(context);
        ResourceIds.init(context);
        for (Class<?> owner : new Class<?>[]{AppResources.class, ResourceIds.class}) {
            for (Class<?> group : owner.getDeclaredClasses()) {
                for (Field field : group.getDeclaredFields()) {
                    // Only int fields are checked; other nested fields are skipped.
                    if (field.getType() == int.class) {
                        assertNotEquals(group.getName() + "." + field.getName(), 0, field.getInt(null));
                    }
                }
            }
        }
    }
}
