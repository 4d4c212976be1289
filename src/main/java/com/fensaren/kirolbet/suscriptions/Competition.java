/*
 * Holds a competition's name and enabled flag, both set once in the constructor and read only
 * through getters.
 */
package com.fensaren.kirolbet.suscriptions;

public class Competition {
    private String name = null;
    private boolean enabled = false;

    public Competition(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
