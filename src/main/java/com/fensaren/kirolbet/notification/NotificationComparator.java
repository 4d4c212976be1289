/*
 * Raw Comparator that sorts NotificacionEvento objects in ascending order of getFecha, relying on
 * that value's own compareTo.
 */
package com.fensaren.kirolbet.notification;

import java.util.Comparator;

public class NotificationComparator implements Comparator
{
    @Override
    public int compare(Object arg, Object arg1)
    {
        // Any element that is not a NotificacionEvento makes this cast throw ClassCastException
        // mid-sort.
        return compareByFecha((NotificacionEvento) arg, (NotificacionEvento) arg1);
    }

    /**
     * Orders NotificacionEvento objects by getFecha, ascending.
     */
    public int compareByFecha(NotificacionEvento item1, NotificacionEvento item2)
    {
		/* For Ascending order */
        return item1.getFecha().compareTo(item2.getFecha());

    }
}
