/*
 * Carries a cluster id, a global-scope flag and its scopes as keyed items.
 */
package io.raldavio.ksb.models.dto.cluster.scope;

import io.raldavio.ksb.models.common.KeyedItem;

import java.util.List;

public class ScopeDto {
	public String id;

	public boolean isScopeGlobal;

	public List<KeyedItem> scopes;
}
