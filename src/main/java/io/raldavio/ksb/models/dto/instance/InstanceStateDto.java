/*
 * Flattens an instance's current and desired states, each into a key, a display name and a color.
 * It also turns a list of allowed actions into one boolean flag per action. Getters expose these
 * values, reading a null message as empty.
 */
package io.raldavio.ksb.models.dto.instance;

import io.raldavio.ksb.models.domain.instance.InstanceAction;
import io.raldavio.ksb.models.domain.instance.InstanceState;

import java.util.List;

public class InstanceStateDto {
	/**
	 * currentState, desiredState and allowedActions must all be non-null, since each is
	 * dereferenced below.
	 */
	public static InstanceStateDto create(String id, InstanceState currentState, InstanceState desiredState, List<InstanceAction> allowedActions, String message) {
		InstanceStateDto dto = new InstanceStateDto();
		dto.id = id;
		dto.currentKey = currentState.getKey();
		dto.currentName = currentState.toString();
		dto.currentColor = currentState.getColor();
		dto.desiredKey = desiredState.getKey();
		dto.desiredName = desiredState.toString();
		dto.desiredColor = desiredState.getColor();
		dto.message = message;
		// Each flag stays false unless its action is in the list; duplicates change nothing, and
		// actions other than these five are ignored. For allowedActions [STOP, DELETE], only
		// isStopEnabled and isDeleteEnabled become true.
		if(allowedActions.contains(InstanceAction.START)) {
			dto.isStartEnabled = true;
		}
		if(allowedActions.contains(InstanceAction.STOP)) {
			dto.isStopEnabled = true;
		}
		if(allowedActions.contains(InstanceAction.EDIT)) {
			dto.isEditEnabled = true;
		}
		if(allowedActions.contains(InstanceAction.DELETE)) {
			dto.isDeleteEnabled = true;
		}
		if(allowedActions.contains(InstanceAction.PURGE)) {
			dto.isPurgeEnabled = true;
		}
		return dto;
	}

	public String getCurrentKey() { return currentKey; }
	public String getCurrentName() { return currentName; }
	public String getCurrentColor() { return currentColor; }

	public String getDesiredKey() { return desiredKey; }
	public String getDesiredName() { return desiredName; }
	public String getDesiredColor() { return desiredColor; }

	/**
	 * Returns "" for a null message so callers need no null check.
	 */
	public String getMessage() { return (message == null) ? "" : message; }

	public boolean getIsStartEnabled() { return isStartEnabled; }
	public boolean getIsStopEnabled() { return isStopEnabled; }
	public boolean getIsEditEnabled() { return isEditEnabled; }
	public boolean getIsDeleteEnabled() { return isDeleteEnabled; }
	public boolean getIsPurgeEnabled() { return isPurgeEnabled; }

	public String id;

	public String currentKey;

	public String currentName;

	public String currentColor;

	public String desiredKey;

	public String desiredName;

	public String desiredColor;

	public String message;

	public boolean isStartEnabled;

	public boolean isStopEnabled;

	public boolean isEditEnabled;

	public boolean isDeleteEnabled;

	public boolean isPurgeEnabled;
}
