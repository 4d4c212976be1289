/*
 * Value holder for one community, filled once by the constructor and read back through getters.
 */
package com.fensaren.kirolbet.main;

/**
 * One community (autonomous region portal): its code, display name, host and whether it is the
 * selected one.
 */
public class CommunityItem {

    private String id;
    private String name;
    private String host;
    private boolean selected;

    /**
     * Stores the arguments as given; nothing is checked, and there are no setters to change them
     * later.
     */
    public CommunityItem(String id, String name, String host, boolean selected) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }
}
