/*
 * Searches projects for a term across the given fields, with a result limit, a log level and a
 * user privilege flag, returning keyed items.
 */
package io.raldavio.ksb.services;

import io.raldavio.ksb.models.common.KeyedItem;

import java.util.List;

public interface ProjectSearchService {
    List<KeyedItem> searchProjects(String search,
                                   String[] searchFields,
                                   int logLevel,
                                   int resultLimit,
                                   boolean isUserPrivileged);
}
