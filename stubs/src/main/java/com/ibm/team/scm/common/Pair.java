// Stand-in for the source-control common library: two values kept together.
package com.ibm.team.scm.common;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class Pair<A, B> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Pair<A, B> create(A first, B second) {
		return new Pair<>(first, second);
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	/** @return the second values of the pairs, each once, in their order */
	public static <A, B> Set<B> getSecondValueSet(Collection<Pair<A, B>> pairs) {
		Set<B> result = new LinkedHashSet<>();
		for (Pair<A, B> next : pairs) {
			result.add(next.second);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Pair && Objects.equals(((Pair<?, ?>) obj).first, first) && Objects.equals(((Pair<?, ?>) obj).second, second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
