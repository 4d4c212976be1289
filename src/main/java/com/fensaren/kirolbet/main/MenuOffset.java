package com.fensaren.kirolbet.main;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MenuOffset {

    public static int minOffset, maxOffset, modePortrait=1, modeLandscape=2;

    public static double ratio=2.2;

    /**
     * Sets the menu's behind offset to size divided by the ratio for the chosen mode, cut down to
     * an int. For example 1080 / 2.2 = 490.9 gives 490. A null ratio for the chosen mode throws on
     * unboxing. The mode is the screen orientation (Configuration.ORIENTATION_PORTRAIT is 1,
     * ORIENTATION_LANDSCAPE 2); any other mode leaves the menu unchanged.
     */
    public static void setBehindOffsetByRatio(SlidingMenu menu, Double portraitRatio, Double landscapeRatio, int size, int mode){

        if(mode==modePortrait) {
            double sizeDouble = size;
            menu.setBehindOffset((int)(sizeDouble / portraitRatio));
        }
        else if(mode==modeLandscape){
            double sizeDouble = size;
            menu.setBehindOffset((int)(sizeDouble / landscapeRatio));
        }
    }
}
