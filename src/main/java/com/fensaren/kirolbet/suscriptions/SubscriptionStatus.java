/*
 * Pairs a subscription's state from before editing with its current state. Only the current state
 * can change, so previousState always keeps the value given at construction.
 */
package com.fensaren.kirolbet.suscriptions;

public class SubscriptionStatus {
    private int previousState = 0;
    private int state = 0;

    public SubscriptionStatus(int prevStatus, int status) {
        previousState = prevStatus;
        state = status;
    }

    public int getPreviousState() {
        return previousState;
    }

    public int getState() {
        return state;
    }

    public void setState(int status) {
        state = status;
    }

}
