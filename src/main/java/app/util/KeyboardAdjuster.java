/*
 * Resizes a content view inside a FrameLayout so it stays above the soft keyboard while keeping
 * the base aspect ratio. attach records the base size and registers a global layout listener. On
 * each layout pass the listener measures the window's visible frame and, when that changed, sets
 * the view's height to the visible part or to the full root height, scales its width and requests
 * layout. The static enabled flag pauses this for every instance.
 */
package app.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardAdjuster {
    public static boolean enabled = true;
    private static final String TAG = "KeyBoardListener";
    private FrameLayout.LayoutParams contentParams;
    private View contentView;
    private int lastVisibleHeight;
    private float baseHeight;
    private float baseWidth;

    public KeyboardAdjuster() {
        this.baseWidth = 0f;
        this.baseHeight = 0f;
        this.contentParams = null;
    }

    // Scales the width to keep the base aspect ratio and centers the content horizontally.
    private void adjustWidth(int height) {
        // Example with base 1080x1920 and height 1000: width 562.5 becomes 562, and leftMargin 540
        // minus 281.25 gives 258.
        float width = (height / this.baseHeight) * this.baseWidth;
        this.contentParams.width = (int) width;
        this.contentParams.leftMargin = (int) ((this.baseWidth / 2.0f) - (width / 2.0f));
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        this.contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    private void checkKeyboard() {
        if (enabled) {
            int visibleHeight = getVisibleHeight();
            // lastVisibleHeight starts at 0, so the first layout pass always applies a size; later
            // passes act only on a change, so the requested layout does not trigger another
            // resize. Example: root 1920, visible 1000, hidden 920 exceeds 480, so the height
            // becomes 1000.
            if (visibleHeight != this.lastVisibleHeight) {
                int height = this.contentView.getRootView().getHeight();
                int keyboardHeight = height - visibleHeight;
                // A hidden area taller than a quarter of the screen is treated as the soft keyboard.
                if (keyboardHeight > height / 4) {
                    this.contentParams.height = height - keyboardHeight;
                    adjustWidth(this.contentParams.height);
                } else {
                    this.contentParams.height = height;
                    adjustWidth(this.contentParams.height);
                }
                this.contentView.requestLayout();
                this.lastVisibleHeight = visibleHeight;
            }
        }
    }

    public void attach(View view, final int width, final int height) {
        this.baseWidth = width;
        this.baseHeight = height;
        this.contentView = view;
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                KeyboardAdjuster.this.checkKeyboard();
            }
        });
        // The view's layout params must be FrameLayout.LayoutParams or the cast throws. They are
        // read after registration, which is fine because the listener runs only on a later layout
        // pass.
        this.contentParams = (FrameLayout.LayoutParams) this.contentView.getLayoutParams();
    }
}
