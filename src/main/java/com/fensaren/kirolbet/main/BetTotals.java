/*
 * Holds five account figures in static fields shared by the whole process: setters fill them,
 * getAvailableBalance adds deposit and winnings, and getTotalForBalanceType adds one bonus or all
 * of them on top, depending on the login balance type. reset zeroes everything.
 */
package com.fensaren.kirolbet.main;

import com.fensaren.kirolbet.managers.BalanceTypeResolver;

public class BetTotals {
    private static double depositBalance;
    private static double winningsBalance;
    private static double betBonus;
    private static double casinoBonus;
    private static double slotsBonus;

    public static void setDepositBalance(double value) {
        depositBalance = value;
    }

    public static void setWinningsBalance(double value) {
        winningsBalance = value;
    }

    public static double getBetBonus() {
        return betBonus;
    }

    public static void setBetBonus(double betBonus) {
        BetTotals.betBonus = betBonus;
    }

    public static double getCasinoBonus() {
        return casinoBonus;
    }

    public static void setCasinoBonus(double casinoBonus) {
        BetTotals.casinoBonus = casinoBonus;
    }

    public static double getSlotsBonus() {
        return slotsBonus;
    }

    public static void setSlotsBonus(double slotsBonus) {
        BetTotals.slotsBonus = slotsBonus;
    }

    public static double getAvailableBalance() {
        return depositBalance + winningsBalance;
    }

    /**
     * Example with deposit 10, winnings 5, bet bonus 2, casino 3 and slots 4: type 0 gives 24,
     * type 9 gives 18, type 11 gives 19, and any other type, such as 1, gives 17.
     */
    public static double getTotalForBalanceType() {
        int balanceType = Integer.valueOf(BalanceTypeResolver.getLoginBalanceType());
        double total = depositBalance + winningsBalance;
        switch (balanceType) {
            case 0:
                total = total + betBonus + casinoBonus + slotsBonus;
                break;
            case 9:
                total += casinoBonus;
                break;
            case 11:
                total += slotsBonus;
                break;
            default:
                total += betBonus;
                break;
        }
        return total;
    }

    /**
     * All five fields go to zero, so totals read afterwards are 0 until the setters run again.
     */
    public static void reset() {
        depositBalance = 0;
        winningsBalance = 0;
        betBonus = 0;
        casinoBonus = 0;
        slotsBonus = 0;
    }
}
