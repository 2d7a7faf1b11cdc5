// Stand-in for the source-control common library: makes collections with their type arguments inferred.
package com.ibm.team.scm.common.internal.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;

public final class NewCollection {
	private NewCollection() {
	}

	public static <K, V> HashMap<K, V> hashMap() {
		return new HashMap<>();
	}

	public static <K, V> HashMap<K, V> hashMap(Map<? extends K, ? extends V> map) {
		return new HashMap<>(map);
	}

	public static <T> HashSet<T> hashSet() {
		return new HashSet<>();
	}

	public static <T> HashSet<T> hashSet(int capacity) {
		return new HashSet<>(capacity);
	}

	public static <T> HashSet<T> hashSet(Collection<? extends T> elements) {
		return new HashSet<>(elements);
	}

	public static <T> ArrayList<T> arrayList() {
		return new ArrayList<>();
	}

	public static <T> ArrayList<T> arrayList(int capacity) {
		return new ArrayList<>(capacity);
	}

	public static <T> ArrayList<T> arrayList(Collection<? extends T> elements) {
		return new ArrayList<>(elements);
	}

	public static <T> Queue<T> arrayQueue() {
		return new ArrayDeque<>();
	}
}
