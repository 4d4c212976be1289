/*
 * Holds one subscribed event for the events list. The constructor fixes the url and the active
 * flag, and the start time, name and competition id are filled in afterwards through setters.
 */
package com.fensaren.kirolbet.notification;

public class EventItem
{
    /**
     * competitionId has no default and stays null until setCompetitionId is called. buildEventList
     * groups items by comparing this value with competition rows.
     */
    private String competitionId;
    private String url;
    private long startTime;
    private String name;
    private boolean active;
    private boolean seen;

    public EventItem(String url, boolean active)
    {
        this.seen = false;
        this.startTime = 0;
        this.name = "";

        this.url = url;
        this.active = active;

    }

    public String getUrl()
    {
        return url;
    }

    public boolean isActive()
    {
        return active;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompetitionId() {
        return competitionId;
    }

    public void setCompetitionId(String competitionId) {
        this.competitionId = competitionId;
    }
}
