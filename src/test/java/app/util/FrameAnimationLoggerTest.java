/*
 * Checks that FrameAnimation calls its finish listener once, the first time the last frame is
 * selected. Also checks that Logger writes to the Android log only while enabled, and is off by
 * default.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrameAnimationLoggerTest {

    @Test
    public void frameAnimationTellsOnceWhenLastFrameShows() {
        FrameAnimation animation = new FrameAnimation();
        for (int i = 0; i < 3; i++) {
            // Three 10 ms frames in distinct colours 0xff000000, 0xff000001 and 0xff000002; index
            // 2 is the last.
            animation.addFrame(new ColorDrawable(0xff000000 + i), 10);
        }
        AtomicInteger finished = new AtomicInteger();
        animation.setFinishListener(finished::incrementAndGet);

        animation.selectDrawable(0);
        animation.selectDrawable(1);
        assertEquals(0, finished.get());
        animation.selectDrawable(2);
        animation.selectDrawable(0);
        // Selecting the last frame a second time, after going back to frame 0, leaves the count at
        // 1.
        animation.selectDrawable(2);
        assertEquals(1, finished.get());
    }

    @Test
    public void loggerLogsOnlyWhileEnabled() {
        Logger.logErrorWithTag("T", "hidden");
        assertTrue(ShadowLog.getLogsForTag("T").isEmpty());

        Logger.setEnabled(true);
        Logger.logErrorWithTag("T", "shown");
        // The logger is switched off again before asserting, so a failed assertion can't leave it
        // on.
        Logger.setEnabled(false);
        assertEquals("shown", ShadowLog.getLogsForTag("T").get(0).msg);
        assertEquals(1, ShadowLog.getLogsForTag("T").size());
    }
}
