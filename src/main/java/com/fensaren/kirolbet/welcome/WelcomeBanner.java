/*
 * Slide record holding an image file, a target URL and an action code, all fixed at construction.
 */
package com.fensaren.kirolbet.welcome;

import java.io.File;

/**
 * One landing slide: the downloaded image file, the URL it opens and its destination action
 * (0 opens the URL, 1 notifications, 2 the map).
 */
public class WelcomeBanner {

    private File file;
    private String url;
    /**
     * No range check is made: any int is stored, not only 0, 1 or 2.
     */
    private int action;

    public WelcomeBanner(File file, String url, int action) {
        this.file = file;
        this.url = url;
        this.action = action;
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

    public int getAction() {
        return action;
    }
}
