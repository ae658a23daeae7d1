/*
 * Callback pair through which a category subscription is switched on or off for the given
 * IRCategoryObject.
 */
package com.ixvorix.investorrelationscore.interfaces;

import com.ixvorix.investorrelationscore.documents.IRCategoryObject;

public interface CategoryClickListener {
    void subscribeCategory(IRCategoryObject category);
    void unsubscribeCategory(IRCategoryObject category);
}
