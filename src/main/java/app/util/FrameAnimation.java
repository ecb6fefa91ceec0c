/*
 * Frame animation that calls a listener when it first shows its last frame, by hooking
 * selectDrawable, which every frame change passes through.
 */
package app.util;

import android.graphics.drawable.AnimationDrawable;

public class FrameAnimation extends AnimationDrawable {
    private OnFinishListener finishListener;
    private boolean isFinished = false;

    public interface OnFinishListener {
        void onFinish();
    }

    public OnFinishListener getFinishListener() {
        return this.finishListener;
    }

    // Notifies the listener once, when the last frame is first shown.
    @Override
    public boolean selectDrawable(int idx) {
        boolean selected = super.selectDrawable(idx);
        // Index 0 is excluded, so a single-frame animation never notifies; isFinished is never
        // reset, so a replay does not notify again.
        if (idx == 0 || idx != getNumberOfFrames() - 1 || this.isFinished) {
            return selected;
        }
        this.isFinished = true;
        if (this.finishListener != null) {
            this.finishListener.onFinish();
        }
        return selected;
    }

    public void setFinishListener(OnFinishListener onFinishListener) {
        this.finishListener = onFinishListener;
    }
}
