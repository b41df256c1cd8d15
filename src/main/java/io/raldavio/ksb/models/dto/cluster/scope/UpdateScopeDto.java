/*
 * Request to set the global flag and the scope keys for one id.
 */
package io.raldavio.ksb.models.dto.cluster.scope;

import java.util.List;

public class UpdateScopeDto {
	public String id;

	public boolean isScopeGlobal;

	public List<String> keys;
}
