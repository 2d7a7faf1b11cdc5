/*
 * An update dilemma handler for incremental loads driven by load rules, shared as a lazily created
 * single instance, which differs from its parent only in a final sibling-shares answer.
 */
package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.IShareable;

import java.util.Collection;

public class IncrementalLoadOpLoadRuleUpdateDilemmaHandler extends UpdateDilemmaHandler
{
    private static IncrementalLoadOpLoadRuleUpdateDilemmaHandler instance;

    public static IncrementalLoadOpLoadRuleUpdateDilemmaHandler getDefault()
    {
        if(instance == null)
        {
            instance = new IncrementalLoadOpLoadRuleUpdateDilemmaHandler();
        }

        return instance;
    }

    @Override
    public final int siblingSharesToAdd(Collection<IShareable> siblings)
    {
        // Returns 3 for every sibling collection and ignores the argument, where the base class
        // returns 0.
        return 3;
    }
}
