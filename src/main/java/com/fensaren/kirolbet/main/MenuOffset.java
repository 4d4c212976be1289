package com.fensaren.kirolbet.main;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class MenuOffset {

    public static int minOffset, maxOffset, modeByWidth=1, modeByHeight=2;

    public static double ratio=2.2;

    /**
     * Sets the menu's behind offset to size divided by the ratio for the chosen mode, cut down to
     * an int. For example 1080 / 2.2 = 490.9 gives 490. A null ratio for the chosen mode throws on
     * unboxing. Any mode other than 1 or 2 leaves the menu unchanged.
     */
    public static void setBehindOffsetByRatio(SlidingMenu menu, Double widthRatio, Double heightRatio, int size, int mode){

        if(mode==modeByWidth) {
            double sizeDouble = size;
            menu.setBehindOffset((int)(sizeDouble / widthRatio));
        }
        else if(mode==modeByHeight){
            double sizeDouble = size;
            menu.setBehindOffset((int)(sizeDouble / heightRatio));
        }
    }
}
