package com.fensaren.kirolbet.map;

import java.util.Comparator;

public class MarkerCodeComparator implements Comparator
{
    @Override
    public int compare(Object first, Object second)
    {
        return compareByCode((ListItem) first, (ListItem) second);
    }

    /**
     * Compares only the text between the first "(" and ")" of each marker string: "Name (B2)"
     * yields "B2"; a string without them (a locale with no town) sorts first.
     */
    public int compareByCode(ListItem item1, ListItem item2) {
        String snippet1 = item1.getMarker().getMarker().getSnippet();
        String snippet2 = item2.getMarker().getMarker().getSnippet();
        // compara el texto entre paréntesis de cada dirección
        return org.apache.commons.lang3.StringUtils.compare(org.apache.commons.lang3.StringUtils.substringBetween(snippet1, "(", ")"),
                org.apache.commons.lang3.StringUtils.substringBetween(snippet2, "(", ")"));
    }
}
