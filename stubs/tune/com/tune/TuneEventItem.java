// Stand-in for the Tune SDK's event item (see Tune).
package com.tune;

public class TuneEventItem {
    private final String itemName;

    public TuneEventItem(String itemName) {
        this.itemName = itemName;
    }

    @Override
    public String toString() {
        return "item " + itemName;
    }
}
