/*
 * Sorts ListItem objects in ascending order of their marker title using String.compareTo, so the
 * order is case-sensitive and follows character codes ("Z" sorts before "a").
 */
package com.fensaren.kirolbet.map;

import java.util.Comparator;

public class MarkerTitleComparator implements Comparator {

    @Override
    public int compare(Object first, Object second)
    {
        // Any element that is not a ListItem makes this cast throw ClassCastException partway
        // through a sort.
        return compareByTitle((ListItem) first, (ListItem) second);
    }

    public int compareByTitle(ListItem item1, ListItem item2)
    {
		/* For Ascending order */
        return item1.getMarker().getMarker().getTitle().compareTo(item2.getMarker().getMarker().getTitle());

    }
}
