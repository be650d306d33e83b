/*
 * Stand-in for the io.codetail circular reveal library's SupportAnimator: a circular reveal that
 * runs the framework's android.view.ViewAnimationUtils animator, made anew at each start() since a
 * framework reveal cannot be restarted.
 */
package io.codetail.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class SupportAnimator {

    public interface AnimatorListener {
        void onAnimationStart();

        void onAnimationEnd();

        void onAnimationCancel();

        void onAnimationRepeat();
    }

    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;
    private Interpolator interpolator;
    private long duration = -1;
    private final List<AnimatorListener> listeners = new ArrayList<>();

    SupportAnimator(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void addListener(AnimatorListener listener) {
        listeners.add(listener);
    }

    /** The same reveal from the end radius back to the start radius, with this timing. */
    public SupportAnimator reverse() {
        SupportAnimator reverse = new SupportAnimator(view, centerX, centerY, endRadius, startRadius);
        reverse.interpolator = interpolator;
        reverse.duration = duration;
        return reverse;
    }

    public void start() {
        // The framework reveal exists only from API 21, while the library also animates older
        // versions through its reveal layouts, so this stub fails before API 21.
        Animator animator = android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius);
        if (interpolator != null)
            animator.setInterpolator(interpolator);
        if (duration >= 0)
            animator.setDuration(duration);
        final List<AnimatorListener> current = new ArrayList<>(listeners);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                for (AnimatorListener l : current)
                    l.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for (AnimatorListener l : current)
                    l.onAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for (AnimatorListener l : current)
                    l.onAnimationCancel();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                for (AnimatorListener l : current)
                    l.onAnimationRepeat();
            }
        });
        animator.start();
    }
}
