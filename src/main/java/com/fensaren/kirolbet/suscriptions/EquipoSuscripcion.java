/*
 * Holds one team row for the subscription editor; only the follow state can change after
 * construction.
 */
package com.fensaren.kirolbet.suscriptions;

/**
 * One team of a competition in the subscription editor: its team value, its name, the competition
 * it was loaded for and its follow state (1 followed, 0 not followed).
 */
public class EquipoSuscripcion {
    private int value;
    private String name;
    /**
     * Set from the competitionId argument, so getCodigo returns the competition, not the team
     * value.
     */
    private int codigo;
    private int following;

    public EquipoSuscripcion(int teamValue, String name, int competitionId, int following) {
        this.value = teamValue;
        this.name = name;
        this.codigo = competitionId;
        this.following = following;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public int getCodigo() {
        return codigo;
    }

    public int getFollowing() {
        return following;
    }

    /**
     * Takes any int; the class itself does not limit it to 0 or 1.
     */
    public void setFollowing(int following) {
        this.following = following;
    }
}
