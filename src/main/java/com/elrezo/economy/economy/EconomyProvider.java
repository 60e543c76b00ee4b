/*
 * Declares an empty final class whose private constructor blocks creating instances from outside
 * it.
 */
package com.elrezo.economy.economy;

public final class EconomyProvider {
    private EconomyProvider(){}
}
