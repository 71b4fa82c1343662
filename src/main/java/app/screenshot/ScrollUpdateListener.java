/*
 * Scrolls the screenshot web view while an integer animation runs, adding a fixed offset to each
 * animated value.
 */
package app.screenshot;

import android.animation.ValueAnimator;

public final class ScrollUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final LongScreenshot screenshot;
    public final int scrollOffset;

    public ScrollUpdateListener(LongScreenshot screenshot, int offset) {
        this.screenshot = screenshot;
        this.scrollOffset = offset;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // The animator must produce Integer values, or this cast fails.
        int currentValue = (Integer) animator.getAnimatedValue();
        // For example, an offset of 200 and an animated value of 150 scroll to y 350, and the
        // horizontal position is always reset to 0.
        screenshot.webView.scrollTo(0, currentValue + scrollOffset);
    }
}
