/*
 * Declares a public class ClientScreens with no members.
 */
package com.elrezo.economy.auction;

public class ClientScreens {
}
