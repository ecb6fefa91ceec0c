/*
 * Simulates the soft keyboard by changing the height that ContentView reports as its visible
 * window area. The test then fires a global layout and checks how KeyboardAdjuster resizes the
 * view's layout params. These are shrunk and centred when the keyboard is open, and restored when
 * it is closed or the static enabled flag is off.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardAdjusterTest {

    /** A content view whose visible window area the test sets, as the soft keyboard would. */
    static class ContentView extends View {
        /**
         * 1920 equals the full root height, meaning no keyboard is showing.
         */
        int visibleHeight = 1920;

        ContentView(Context context) {
            super(context);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            outRect.set(0, 0, 1080, visibleHeight);
        }
    }

    @Test
    public void resizesAndCentresContentWhenKeyboardOpensAndCloses() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        ContentView content = new ContentView(context);
        root.addView(content, new FrameLayout.LayoutParams(1080, 1920));
        root.layout(0, 0, 1080, 1920);
        // 1080x1920 is the full content size that the adjuster scales from.
        new KeyboardAdjuster().attach(content, 1080, 1920);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();

        content.visibleHeight = 960;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        // Half the height is visible, so the height becomes 960 and the width scales by 960/1920
        // to 540; the left margin (1080 - 540) / 2 = 270 centres it.
        assertEquals(960, params.height);
        assertEquals(540, params.width);
        assertEquals(270, params.leftMargin);

        // 1700, though below 1920, gives back the full 1080x1920 with no margin.
        content.visibleHeight = 1700;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(1920, params.height);
        assertEquals(1080, params.width);
        assertEquals(0, params.leftMargin);

        // enabled is static; it is restored before the assertion so other tests see it on even if
        // this one fails.
        KeyboardAdjuster.enabled = false;
        content.visibleHeight = 960;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        KeyboardAdjuster.enabled = true;
        assertEquals(1920, params.height);
    }
}
