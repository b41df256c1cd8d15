/*
 * KeyedItem that also holds a list of child items; it is created by copying an existing item's
 * key, name and type, and filled through addItem.
 */
package io.raldavio.ksb.models.common;

import java.util.ArrayList;
import java.util.List;

public class KeyedItemParent extends KeyedItem {
    private List<KeyedItem> items = new ArrayList<>();

    public static KeyedItemParent from(KeyedItem keyedItem) {
        return new KeyedItemParent(keyedItem.getKey(), keyedItem.getName(), keyedItem.getType());
    }

    protected KeyedItemParent(String key, String name, String type) {
        super(key, name, type);
    }

    /**
     * Returns the list itself, so changes made by the caller show up in this parent.
     */
    public List<KeyedItem> getItems() {
        return items;
    }

    public void addItem(KeyedItem item) {
        items.add(item);
    }
}
