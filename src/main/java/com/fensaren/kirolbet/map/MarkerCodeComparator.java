package com.fensaren.kirolbet.map;

import java.util.Comparator;

public class MarkerCodeComparator implements Comparator
{
    @Override
    public int compare(Object arg, Object arg1)
    {
        return compareByCode((ListItem) arg, (ListItem) arg1);
    }

    /**
     * Compares only the text between the first "(" and ")" of each marker string: "Name (B2)"
     * yields "B2"; a string without them (a locale with no town) sorts first.
     */
    public int compareByCode(ListItem item1, ListItem item2) {
        String title1 = item1.getMarker().getMarker().getSnippet();
        String title2 = item2.getMarker().getMarker().getSnippet();
        // compara el texto entre paréntesis de cada título
        return org.apache.commons.lang3.StringUtils.compare(org.apache.commons.lang3.StringUtils.substringBetween(title1, "(", ")"),
                org.apache.commons.lang3.StringUtils.substringBetween(title2, "(", ")"));
    }
}
