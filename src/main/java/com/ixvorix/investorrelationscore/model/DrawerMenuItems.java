/*
 * Pair of a menu name and its value, held in package-visible fields with no accessors.
 */
package com.ixvorix.investorrelationscore.model;

public class DrawerMenuItems {

    String menuName;
    String menuValue;

    public DrawerMenuItems(String menuName, String menuValue) {
        this.menuName = menuName;
        this.menuValue = menuValue;
    }
}
