/*
 * Holds the last balance received in one static long, which reads 0 until the first sync arrives.
 */
package com.elrezo.economy.network;

/**
 * Client-side storage for player's balance
 */
public class ClientBalanceData {
    private static long cachedBalance = 0;

    public static void setBalance(long balance) {
        cachedBalance = balance;
    }

    public static long getBalance() {
        return cachedBalance;
    }
}
