package com.ibm.team.filesystem.client.internal.snapshot;

/**
 * Describes the types of sources and targets used by the flow machine.
 */
public enum FlowType {
    /**
     * For outgoing, the flow machine will be used to query sources such as repository workspaces and show outgoing
     * change sets in each component between the source and the target.
     */
    Outgoing,
    /**
     * For incoming, the flow machine will be used to query sources such as repository workspaces and show incoming
     * change sets between the target and the source.
     */
    Incoming,
    /**
     * For both, the flow machine will be used to query sources such as repository workspaces as sources and show the
     * intersection of incoming and outgoing change sets between the target and the source.
     */
    Both;
}
