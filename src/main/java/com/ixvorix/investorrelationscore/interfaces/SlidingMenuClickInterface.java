/*
 * Callback for a sliding-menu click, identified by the page name string.
 */
package com.ixvorix.investorrelationscore.interfaces;

public interface SlidingMenuClickInterface {
    void onSlidingMenuClick(String pageName);
}
