/*
 * Represents a property map as an original snapshot plus a delta of added or changed values and
 * removed keys. Constructors either take the delta directly or derive it by diffing the original
 * against a current map with calcPropertyChanges and calcRemovedProperties. getCurrentProperties
 * rebuilds the current view from the original and the delta. The two-argument MetadataProperties
 * constructor carries an existing delta onto a new original snapshot.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IMetadataProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MetadataProperties implements IMetadataProperties {
	private final Map<String, String> originalProperties;
	/**
	 * Holds only keys whose current value is new or differs from originalProperties.
	 */
	private final Map<String, String> changedProperties;
	private final Set<String> removedProperties;

	public MetadataProperties() {
		originalProperties = Collections.emptyMap();
		changedProperties = Collections.emptyMap();
		removedProperties = Collections.emptySet();
	}

	public MetadataProperties(Map<String, String> originalProperties) {
		this.originalProperties = originalProperties;
		this.changedProperties = Collections.emptyMap();
		this.removedProperties = Collections.emptySet();
	}

	public MetadataProperties(Map<String, String> originalProperties, Map<String, String> propertyChanges, Set<String> removedProperties) {
		this.originalProperties = originalProperties;
		this.changedProperties = propertyChanges;
		this.removedProperties = removedProperties;
	}

	public MetadataProperties(Map<String, String> originalProperties, Map<String, String> currentProperties) {
		this.originalProperties = originalProperties;
		changedProperties = calcPropertyChanges(originalProperties, currentProperties);
		removedProperties = calcRemovedProperties(originalProperties, currentProperties);
	}

	/**
	 * Changes are recomputed against the new original, so a change that now matches drops out. For
	 * example, an old change {a=2} against a new original {a=2} yields no change.
	 */
	public MetadataProperties(Map<String, String> newOriginalProperties, MetadataProperties oldProperties) {
		originalProperties = newOriginalProperties;
		changedProperties = calcPropertyChanges(newOriginalProperties, oldProperties.getChangedProperties());
		removedProperties = new HashSet<String>(oldProperties.getRemovedProperties());
		// Remove any removed properties that don't exist so we don't mistakenly
		// remove them later.
		for (Iterator<String> iRemoved = removedProperties.iterator(); iRemoved.hasNext();) {
			String property = iRemoved.next();
			if (!newOriginalProperties.containsKey(property)) {
				iRemoved.remove();
			}
		}
	}

	public Set<String> getRemovedProperties() {
		return removedProperties;
	}

	public Map<String, String> getChangedProperties() {
		return changedProperties;
	}

	@Override
	public Map<String, String> getOriginalProperties() {
		return originalProperties;
	}

	/**
	 * For example, original {a=1,b=2} and current {a=1,b=3,c=4} yield {b=3,c=4}. When the original
	 * is empty, the current map itself is returned.
	 */
	public static Map<String, String> calcPropertyChanges(Map<String, String> originalProperties, Map<String, String> currentProperties) {
		if (currentProperties.isEmpty()) {
			return Collections.emptyMap();
		}
		if (originalProperties.isEmpty()) {
			return currentProperties;
		}
		HashMap<String, String> properties = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : currentProperties.entrySet()) {
			String oldValue = originalProperties.get(entry.getKey());
			if (oldValue == null || !oldValue.equals(entry.getValue())) {
				properties.put(entry.getKey(), entry.getValue());
			}
		}
		return properties;
	}

	/**
	 * For example, original {a,b} and current {a} yield {b}. When current is empty, the result is
	 * a read-only view of the original's keys.
	 */
	public static Set<String> calcRemovedProperties(Map<String, String> originalProperties, Map<String, String> currentProperties) {
		if (originalProperties.isEmpty()) {
			return Collections.emptySet();
		}
		if (currentProperties.isEmpty()) {
			return Collections.unmodifiableSet(originalProperties.keySet());
		}
		HashMap<String, String> properties = new HashMap<String, String>(originalProperties);
		for (String property : currentProperties.keySet()) {
			properties.remove(property);
		}
		return properties.keySet();
	}

	@Override
	public Map<String, String> getCurrentProperties() {
		return getCurrentProperties(originalProperties, changedProperties, removedProperties);
	}

	/**
	 * Changes are applied before removals, so a key that is both changed and removed ends up
	 * absent from the result.
	 */
	public static Map<String, String> getCurrentProperties(Map<String, String> originalProperties, Map<String, String> changedProperties, Set<String> removedProperties) {
		if (changedProperties.isEmpty() && removedProperties.isEmpty()) {
			return Collections.unmodifiableMap(originalProperties);
		}
		Map<String, String> current = new HashMap<String, String>(originalProperties);
		current.putAll(changedProperties);
		for (String property : removedProperties) {
			current.remove(property);
		}
		return Collections.unmodifiableMap(current);
	}
}
