package com.fensaren.kirolbet.main;

import com.fensaren.kirolbet.managers.BalanceTypeResolver;

/**
 * Process-wide static amounts. They hold their values until set again or reset.
 */
public class BetTotals {
    private static double firstAmount;
    private static double secondAmount;
    private static double thirdAmount;
    private static double fourthAmount;
    private static double fifthAmount;

    public static void setFirstAmount(double value) {
        firstAmount = value;
    }

    public static void setSecondAmount(double value) {
        secondAmount = value;
    }

    public static double getThirdAmount() {
        return thirdAmount;
    }

    public static void setThirdAmount(double thirdAmount) {
        BetTotals.thirdAmount = thirdAmount;
    }

    public static double getFourthAmount() {
        return fourthAmount;
    }

    public static void setFourthAmount(double fourthAmount) {
        BetTotals.fourthAmount = fourthAmount;
    }

    public static double getFifthAmount() {
        return fifthAmount;
    }

    public static void setFifthAmount(double fifthAmount) {
        BetTotals.fifthAmount = fifthAmount;
    }

    public static double sumFirstTwo() {
        return firstAmount + secondAmount;
    }

    public static double getTotalForBetType() {
        // The balance type must parse as an int, or Integer.valueOf throws. With amounts 1 to 5:
        // type 0 gives 15, type 9 gives 7, type 11 gives 8, and any other type gives 6.
        int balanceType = Integer.valueOf(BalanceTypeResolver.getLoginBalanceType());
        double total = firstAmount + secondAmount;
        switch (balanceType) {
            case 0:
                total = total + thirdAmount + fourthAmount + fifthAmount;
                break;
            case 9:
                total += fourthAmount;
                break;
            case 11:
                total += fifthAmount;
                break;
            default:
                total += thirdAmount;
                break;
        }
        return total;
    }

    /**
     * Zeroes all five amounts, so later totals start from zero.
     */
    public static void reset() {
        firstAmount = 0;
        secondAmount = 0;
        thirdAmount = 0;
        fourthAmount = 0;
        fifthAmount = 0;
    }
}
