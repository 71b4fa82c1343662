/*
 * STAND-IN (test code, never shipped): the WebView's size. Robolectric's WebView has no renderer behind it, so it
 * never measures or lays out and stays 0x0. This shadow keeps Robolectric's WebView shadow (loaded URLs, JavaScript)
 * and lets the view measure and lay out as a plain View does, so the window gives it its size. Registered with
 * @Config(shadows = ...) where the app runs on Robolectric (the start host, the printPdf test).
 */
package stubs.render;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowSizedWebView extends ShadowWebView {

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(PlainView.class, realView).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(PlainView.class, realView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface PlainView {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
