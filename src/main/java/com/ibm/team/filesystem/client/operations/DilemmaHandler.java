package com.ibm.team.filesystem.client.operations;

/**
 * Empty class in case anyone want to use "extends"
 * instead of "implements".
 * @see IDilemmaHandler
 * or subclasses for details.
 */
public class DilemmaHandler implements IDilemmaHandler {
}
