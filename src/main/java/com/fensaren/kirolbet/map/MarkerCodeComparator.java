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
     * yields "B2"; missing parentheses throw.
     */
    public int compareByCode(ListItem item1, ListItem item2) {
        String title1 = item1.getMarker().getMarker().getSnippet();
        String title2 = item2.getMarker().getMarker().getSnippet();
        // compara el texto entre paréntesis de cada título
        return title1.substring(title1.indexOf("(") + 1, title1.indexOf(")"))
                .compareTo(title2.substring(title2.indexOf("(") + 1, title2.indexOf(")")));
    }
}
