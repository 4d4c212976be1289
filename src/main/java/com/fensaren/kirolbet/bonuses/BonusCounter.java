/*
 * Reduces an "InfoPromos" array to a bonus count, treating a missing array as zero bonuses.
 */
package com.fensaren.kirolbet.bonuses;

import org.json.JSONArray;

/**
 * Counts the bonuses available to the user in the "InfoPromos" array of the login and balance
 * answers: one entry per bonus.
 */
public class BonusCounter {

    /**
     * @param infoPromos the "InfoPromos" array, or null when the answer has none
     * @return the number of available bonuses, 0 for no array
     */
    public static int countBonuses(JSONArray infoPromos) {
        if (infoPromos == null) {
            return 0;
        }
        // Every entry counts whatever its content, so both an empty array and null give 0.
        return infoPromos.length();
    }
}
