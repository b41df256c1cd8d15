/*
 * Decides whether a cluster may be used from a given parent and child key. A global cluster allows
 * every pair and a cluster with no scope keys allows none; otherwise each scope key is tried in
 * turn until one matches.
 */
package io.raldavio.ksb.services.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import io.raldavio.ksb.models.domain.cluster.Cluster;
import io.raldavio.ksb.services.ClusterScopeManager;

@BambooComponent(value = "clusterScopeManager")
public class ClusterScopeManagerImpl implements ClusterScopeManager {

    public static final String KEY_SEPARATOR = "-";

    @Override
    public boolean isAuthorized(final Cluster cluster, final String parentKey, final String childKey) {
        if (cluster.isScopeGlobal) {
            return true;
        }

        if (cluster.scopeKeys == null) {
            return false;
        }

        // A hyphenated scope such as "PROJ-PLAN" matches parent "PROJ" with child "PLAN", or with
        // a hyphenated child whose second part is "PLAN", such as "X-PLAN". A scope without a
        // hyphen matches on the parent key alone.
        for (String scope : cluster.scopeKeys) {
            // Bamboo key
            if (scope.contains(KEY_SEPARATOR)) {
                String[] parts = scope.split(KEY_SEPARATOR);
                // Splitting must give exactly two parts, so a scope like "A-B-C" or "A-" throws.
                // This happens only if the loop reaches that scope before an earlier scope
                // matches.
                if (parts.length != 2) {
                    throw new IllegalArgumentException();
                }

                String sourceParentKey = parts[0];
                String sourceChildKey = parts[1];
                if (sourceParentKey.equals(parentKey) && sourceChildKey.equals(childKey)) {
                    return true;
                }

                if (childKey.contains(KEY_SEPARATOR)) {
                    String[] childParts = childKey.split(KEY_SEPARATOR);
                    if (childParts.length != 2) {
                        throw new IllegalArgumentException();
                    }
                    String childKeySuffix = childParts[1];
                    if (sourceParentKey.equals(parentKey) && sourceChildKey.equals(childKeySuffix)) {
                        return true;
                    }
                }
            }
            // JIRA key
            else {
                if (scope.equals(parentKey)) {
                    return true;
                }
            }
        }

        return false;
    }

}
