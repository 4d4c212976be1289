// Stand-in for SlidingActivityHelper (com.jeremyfeinstein.slidingmenu.lib.app, jfeinstein10's SlidingMenu
// library, not served here): lets an activity of the app carry a SlidingMenu. Written from MainActivity's
// calls: onCreate makes the menu, the activity registers its content view and its menu view, onPostCreate
// puts the menu into the window (the whole window when the action bar slides too, else only the content
// view), and the Back key closes an open menu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {

    private final Activity activity;
    private SlidingMenu slidingMenu;
    private View viewAbove;
    private View viewBehind;
    private boolean slidingActionBarEnabled = true;

    public SlidingActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        slidingMenu = new SlidingMenu(activity);
    }

    /** Both views must be registered by now (in the activity's onCreate). */
    public void onPostCreate(Bundle savedInstanceState) {
        if (viewAbove == null || viewBehind == null) {
            throw new IllegalStateException(
                    "Both setBehindContentView and setContentView must be called in onCreate");
        }
        // savedInstanceState is unused, so an open menu is not reopened after recreation, which
        // the library does through its saved state.
        slidingMenu.attachToActivity(activity,
                slidingActionBarEnabled ? SlidingMenu.SLIDING_WINDOW : SlidingMenu.SLIDING_CONTENT);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /** The activity's content view, the one the menu shows over. */
    public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
        viewAbove = view;
    }

    /** The view the menu panel shows. */
    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        viewBehind = view;
        slidingMenu.setMenu(view);
    }

    /** Whether the action bar is part of what the menu shows over; read when the menu is attached. */
    public void setSlidingActionBarEnabled(boolean enabled) {
        // There is no timing check; the library throws IllegalStateException when this is called
        // after onPostCreate.
        slidingActionBarEnabled = enabled;
    }

    /** Back closes an open menu and is consumed; any other key is left to the activity. */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return true;
        }
        return false;
    }
}
