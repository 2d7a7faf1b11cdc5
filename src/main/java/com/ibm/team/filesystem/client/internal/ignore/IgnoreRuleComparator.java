/*
 * Orders ignore rules with recursive ones before local ones, then by pattern string in natural
 * String order; the private constructor leaves INSTANCE as the only instance.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import java.util.Comparator;

public class IgnoreRuleComparator implements Comparator<IgnoreRule> {
    public int compare(IgnoreRule o1, IgnoreRule o2) {
        if (o1.isRecursive() && !o2.isRecursive())
            return -1;
        if (!o1.isRecursive() && o2.isRecursive())
            return 1;
        return o1.getMatcher().getPattern().compareTo(o2.getMatcher().getPattern());
    }

    public final static IgnoreRuleComparator INSTANCE = new IgnoreRuleComparator();

    private IgnoreRuleComparator() {
    }
}
