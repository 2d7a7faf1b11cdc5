package com.ibm.team.filesystem.client.operations;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A load rule that can build a load operation for a sandbox and write itself out as XML.
 */
public interface ILoadRule2
{
    /**
     * File extension for load rule files, given without a leading dot.
     */
    public static final String LOAD_RULE_EXTENSION = "loadrule";

    /**
     * Prepare a load operation.  The returned operation may be run() to load the relevant parts of the
     * repository into the sandbox.
     * @param sandbox the sandbox into which the repository state should be loaded.
     * @param loadDilemmaHandler handles any dilemmas that arise during the load.
     * @param monitor monitor requests for cancellation
     * @return a load operation based upon this load rule.
     * @throws TeamRepositoryException if something goes wrong.
     */
    ILoadOperation getLoadOp(ISandbox sandbox, LoadDilemmaHandler loadDilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException;
    /**
     * Same as the basic getLoadOp, but also takes a name for the operation it builds.
     */
    ILoadOperation getLoadOp(ISandbox sandbox, String loadOpName, LoadDilemmaHandler loadDilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException;
    /**
     * Same as the basic getLoadOp, but also takes the component handles to pass along as active.
     */
    ILoadOperation getLoadOp(ISandbox sandbox, Collection<IComponentHandle> activeComponentHandles, LoadDilemmaHandler loadDilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException;
    /**
     * Combines the operation name and the active component handles.
     */
    ILoadOperation getLoadOp(ISandbox sandbox, String loadOpName, Collection<IComponentHandle> activeComponentHandles, LoadDilemmaHandler loadDilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Serialize to XML.
     * @param writer
     * @param activeComponentIds
     * @param loadRuleSerializationDilemmaHandler
     * @param monitor monitor requests for cancellation
     * @throws TeamRepositoryException
     */
    public void serializeToXML(Writer writer, List<String> activeComponentIds, LoadRuleSerializationDilemmaHandler loadRuleSerializationDilemmaHandler, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Get the connection.
     */
    IConnection getConnection();
}
