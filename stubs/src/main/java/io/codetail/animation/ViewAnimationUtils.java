/* Stand-in for the io.codetail circular reveal library's ViewAnimationUtils. */
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {

    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY,
                                                       float startRadius, float endRadius) {
        // Unlike the library's pre-Lollipop path, no reveal layout parent is required or checked
        // here.
        return new SupportAnimator(view, centerX, centerY, startRadius, endRadius);
    }
}
