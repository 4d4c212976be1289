/*
 * Holds one group of subscription items with an id, name, description and an integer state. Only
 * the state can change after construction. The items list is kept and returned as the same
 * reference, so any edit to the returned list changes the group itself.
 */
package com.fensaren.kirolbet.suscriptions;

import java.util.ArrayList;

public class EventGroup {
    private int id = 0;
    private String name = "";
    private ArrayList<EquipoSuscripcion> items = null;
    private String description = "";
    private int state = 0;

    public EventGroup(int id, String name, ArrayList<EquipoSuscripcion> items, String description, int state) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.description = description;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public ArrayList<EquipoSuscripcion> getItems() {
        return items;
    }

    public String getDescription() {
        return description;
    }

    public int getState() {
        return state;
    }

    /**
     * In the mark-all handler of ListadoSuscripciones, 1 means every item in the group is followed
     * and 0 means none is.
     */
    public void setState(int status) {
        state = status;
    }

}
