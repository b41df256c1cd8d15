package io.raldavio.ksb.models.dto;

/**
 * Key and display value of a select list entry. Ordered by value, so lists show in name order.
 */
public class KeyValueDto implements Comparable<KeyValueDto> {
	public KeyValueDto() {}

	public KeyValueDto(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public @Override int compareTo(KeyValueDto other) {
		return this.value.compareTo(other.value);
	}

	public String key;

	public String value;
}
