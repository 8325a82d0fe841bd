// Stand-in for Google Play in-app billing's Inventory (com.android.vending.billing): the purchases the account owns; the app only logs it.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<>(purchases);
    }

    @Override
    public String toString() {
        return "Inventory" + purchases;
    }
}
