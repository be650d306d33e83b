/*
 * Stand-in for the SlidingMenu library: a FrameLayout put between the activity's window and its
 * content, holding a left menu and a right (secondary) menu over the content. A menu is shown by
 * making it VISIBLE (no sliding animation); a touch beside a shown menu brings the content back.
 * Touch mode, shadow and fade settings are only kept.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int LEFT_RIGHT = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View menu;
    private View secondaryMenu;
    private int mode;
    private int touchModeAbove;
    private int shadowWidth;
    private int behindOffset;
    private boolean fadeEnabled;
    private float fadeDegree;
    private OnOpenListener secondaryOpenListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    /** The width of content left visible beside an open menu; applies to menus set afterwards. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** Moves the window's whole content (toolbar included) into this layout (SLIDING_WINDOW). */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The slideStyle argument is ignored, so the window's content is always moved as for
        // SLIDING_WINDOW; the library's SLIDING_CONTENT style, which moves only the activity's
        // content view, is not imitated.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content, 0);
        decor.addView(this, 0);
    }

    public void setMenu(int res) {
        menu = addMenu(res, Gravity.LEFT);
    }

    public void setSecondaryMenu(int res) {
        secondaryMenu = addMenu(res, Gravity.RIGHT);
    }

    private View addMenu(int res, int gravity) {
        View view = LayoutInflater.from(getContext()).inflate(res, this, false);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity);
        if (gravity == Gravity.LEFT)
            lp.rightMargin = behindOffset;
        else
            lp.leftMargin = behindOffset;
        view.setVisibility(GONE);
        addView(view, lp);
        return view;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public void showMenu() {
        show(menu, secondaryMenu, null);
    }

    public void showSecondaryMenu() {
        show(secondaryMenu, menu, secondaryOpenListener);
    }

    private void show(View shown, View other, OnOpenListener openListener) {
        if (shown == null || shown.getVisibility() == VISIBLE)
            return;
        if (openListener != null)
            openListener.onOpen();
        if (other != null)
            other.setVisibility(GONE);
        shown.setVisibility(VISIBLE);
        // Both listeners fire at once, since nothing slides, where the library calls onOpened only
        // after its slide animation ends.
        if (openedListener != null)
            openedListener.onOpened();
    }

    public void showContent() {
        if (!isMenuShowing())
            return;
        if (menu != null)
            menu.setVisibility(GONE);
        if (secondaryMenu != null)
            secondaryMenu.setVisibility(GONE);
        if (closedListener != null)
            closedListener.onClosed();
    }

    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }

    /** True while either menu is shown. */
    public boolean isMenuShowing() {
        return shownMenu() != null;
    }

    private View shownMenu() {
        if (menu != null && menu.getVisibility() == VISIBLE)
            return menu;
        if (secondaryMenu != null && secondaryMenu.getVisibility() == VISIBLE)
            return secondaryMenu;
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View shown = shownMenu();
        if (shown != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && (ev.getX() < shown.getLeft() || ev.getX() >= shown.getRight())) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
