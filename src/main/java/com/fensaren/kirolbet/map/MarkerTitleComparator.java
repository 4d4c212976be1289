package com.fensaren.kirolbet.map;

import java.util.Comparator;

/**
 * Sorts ListItem objects by title, ascending and case-sensitive; other types throw
 * ClassCastException.
 */
public class MarkerTitleComparator implements Comparator {

    @Override
    public int compare(Object arg0, Object arg1)
    {
        return compareByTitle((ListItem) arg0, (ListItem) arg1);
    }

    public int compareByTitle(ListItem item1, ListItem item2)
    {
		/* For Ascending order */
        return item1.getMarker().getMarker().getTitle().compareTo(item2.getMarker().getMarker().getTitle());

    }
}
