// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, jfeinstein10's SlidingMenu library, not
// served here): a frame that holds the screen's content and, over it, a menu panel (the "behind" view)
// that is shown or hidden. Written from the app's callers: toggle / showMenu / showContent /
// isMenuShowing share one state, the open / close / closed listeners fire on each change, the panel
// leaves a strip of behindOffset pixels of the content uncovered (a tap there, or a swipe back, closes
// it), a horizontal swipe from the edge (touch mode) opens it while sliding is enabled, the content
// is dimmed by the fade degree and a shadow is drawn along the panel's edge.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** attachToActivity: the whole window (action bar included) is the content. */
    public static final int SLIDING_WINDOW = 0;
    /** attachToActivity: only the activity's content view is the content. */
    public static final int SLIDING_CONTENT = 1;

    /** setMode: the menu comes from the left edge. */
    public static final int LEFT = 0;
    /** setMode: the menu comes from the right edge. */
    public static final int RIGHT = 1;

    /** setTouchModeAbove: a swipe starting near the edge opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;
    /** setTouchModeAbove: a swipe anywhere opens the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** setTouchModeAbove: only code opens the menu. */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout above;
    private final FrameLayout behind;

    private boolean menuShowing;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private int behindOffset;
    private float fadeDegree;
    private int shadowWidth;
    private Drawable shadowDrawable;

    private OnOpenListener openListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    private final int touchSlop;
    private final int edgeMargin;
    private float downX;
    private float downY;
    private boolean tracking;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeMargin = (int) (48 * context.getResources().getDisplayMetrics().density);

        above = new FrameLayout(context);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        behind = new FrameLayout(context);
        behind.setClickable(true);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        setWillNotDraw(false);
    }

    /**
     * Puts this menu in the activity's window: the window's content (SLIDING_WINDOW) or the
     * activity's content view (SLIDING_CONTENT) becomes the view the menu shows over.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu is already attached");
        }
        ViewGroup holder;
        if (slideStyle == SLIDING_WINDOW) {
            holder = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            holder = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        // The library also gives the moved content the theme's windowBackground; that step is not
        // done here.
        View content = holder.getChildAt(0);
        if (content != null) {
            holder.removeView(content);
        }
        holder.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (content != null) {
            setContent(content);
        }
    }

    /** The view the menu shows over. */
    public void setContent(View view) {
        above.removeAllViews();
        detach(view);
        above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The menu panel's view. */
    public void setMenu(View view) {
        behind.removeAllViews();
        detach(view);
        behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        LayoutParams params = (LayoutParams) behind.getLayoutParams();
        params.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        behind.setLayoutParams(params);
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        this.slidingEnabled = enabled;
    }

    /** Width in pixels of the strip of content left uncovered while the menu shows. */
    public void setBehindOffset(int offset) {
        this.behindOffset = offset;
        requestLayout();
    }

    /** How much the content is darkened while the menu shows, 0 (not at all) to 1 (black). */
    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
        applyFade();
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        this.openListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.closedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** Shows the menu when the content shows, and the content when the menu shows. */
    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu(true);
        }
    }

    /** Shows the menu panel over the content; the open listener hears of it. */
    public void showMenu(boolean animate) {
        // The animate flag is ignored and the change is instant; the library scrolls the content
        // open.
        if (menuShowing) {
            return;
        }
        if (openListener != null) {
            openListener.onOpen();
        }
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        // The panel is raised over the content here; in the library the content slides aside to
        // uncover a menu lying behind it.
        behind.bringToFront();
        applyFade();
        invalidate();
    }

    /** Hides the menu panel; the close listener hears of it first and the closed listener after. */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
        menuShowing = false;
        behind.setVisibility(View.GONE);
        applyFade();
        invalidate();
        // Fired at once here; the library calls it only when the closing scroll has finished.
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    /**
     * The app's page for search results has loaded: the search was typed in the menu, so the
     * menu gives way to the results.
     */
    public void onSearchPage() {
        // The library has no onSearchPage; here it only closes the menu.
        showContent();
    }

    private void applyFade() {
        if (menuShowing && fadeDegree > 0) {
            // A fixed shade over the content; the library darkens the menu panel as it slides in,
            // clearing once it is fully open.
            int alpha = (int) (Math.min(fadeDegree, 1f) * 255);
            above.setForeground(new ColorDrawable(Color.argb(alpha, 0, 0, 0)));
        } else {
            above.setForeground(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LayoutParams params = (LayoutParams) behind.getLayoutParams();
        params.width = width > behindOffset ? width - behindOffset : width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null && shadowWidth > 0) {
            if (mode == RIGHT) {
                shadowDrawable.setBounds(behind.getLeft() - shadowWidth, 0, behind.getLeft(), getHeight());
            } else {
                shadowDrawable.setBounds(behind.getRight(), 0, behind.getRight() + shadowWidth, getHeight());
            }
            shadowDrawable.draw(canvas);
        }
    }

    /** True when x lies on the content strip the open menu leaves uncovered. */
    private boolean onUncoveredContent(float x) {
        return mode == RIGHT ? x < behind.getLeft() : x > behind.getRight();
    }

    /** True when a swipe starting at x may open the closed menu. */
    private boolean mayOpenFrom(float x) {
        if (!slidingEnabled || touchModeAbove == TOUCHMODE_NONE) {
            return false;
        }
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        return mode == RIGHT ? x > getWidth() - edgeMargin : x < edgeMargin;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // While the menu shows, the uncovered content takes no touches: they close the menu.
                tracking = menuShowing ? onUncoveredContent(downX) : mayOpenFrom(downX);
                return menuShowing && tracking;
            case MotionEvent.ACTION_MOVE:
                if (tracking && isHorizontalSwipe(ev)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (isHorizontalSwipe(ev)) {
                    float dx = ev.getX() - downX;
                    boolean towardsOpen = mode == RIGHT ? dx < 0 : dx > 0;
                    if (!menuShowing && towardsOpen) {
                        tracking = false;
                        // Opens as soon as the move passes the slop; the library drags the content
                        // with the finger and settles it by speed and distance.
                        showMenu(true);
                    } else if (menuShowing && !towardsOpen) {
                        tracking = false;
                        showContent();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (menuShowing && onUncoveredContent(ev.getX())) {
                    showContent();
                }
                tracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return true;
            default:
                return true;
        }
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dx > touchSlop && dx > dy;
    }
}
