/*
 * Looks up keyed items: a flat list for several keys, or one build with its parent.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.common.KeyedItem;
import io.raldavio.ksb.models.common.KeyedItemParent;

import java.util.List;

public interface ProjectService {
    List<KeyedItem> getByKeyFlat(List<String> keys);

    KeyedItemParent getBuildByKey(String key);
}
