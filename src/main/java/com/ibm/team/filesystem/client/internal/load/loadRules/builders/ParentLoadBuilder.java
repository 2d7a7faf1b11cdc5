/*
 * Builds one parent load request from a parentLoadRule element. Its component, parentFolder,
 * include or exclude, and sandboxRelativePath child tags are each given to a new sub-builder,
 * which reads that same start event and reports back into this builder. getRequest combines the
 * collected include and exclude filters, the folder or repository path, and the relative load
 * location into a ParentLoadRequest. That request is built for the component that LoadRuleBuilder
 * resolved.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.ChildLoadFilter;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRequest;
import com.ibm.team.filesystem.client.internal.load.loadRules.ParentLoadRequest;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;

public class ParentLoadBuilder extends RuleBuilder {

    /**
     * Child filters kept by kind; either may remain null when the rule has no such element, and
     * null is passed through to the request.
     */
    private ChildLoadFilter include;
    private ChildLoadFilter exclude;

    public ParentLoadBuilder() {
        super();
    }

    public ILoadRuleBuilder startElement(final String eName, final Attributes attrs) throws TeamRepositoryException {
        ILoadRuleBuilder builder;

        if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_RULE)) {
            // Attributes on the parentLoadRule tag itself are not read, so any present are
            // ignored.
            builder = this;
        } else if (eName.equals(ILoadRuleBuilder.COMPONENT)) {
            builder = new ComponentBuilder(this);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.PARENT_FOLDER)) {
            builder = new VersionableBuilder(this);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_INCLUDE) || eName.equals(ILoadRuleBuilder.PARENT_LOAD_EXCLUDE)) {
            builder = new ChildFilterBuilder(this);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.SANDBOX_RELATIVE_PATH)) {
            builder = new SandboxPathBuilder(this);
            builder.startElement(eName, attrs);
        } else {
            throw new FileSystemException(NLS.bind(Messages.ParentLoadBuilder_0, eName));
        }

        return builder;
    }

    public void setFilter(final ChildLoadFilter filter) {
        // The filter's own include flag decides the slot, so a second include element replaces the
        // earlier include filter.
        if (filter.isInclude()) {
            include = filter;
        } else {
            exclude = filter;
        }
    }

    /**
     * The parent of a parent load rule must be a folder.
     */
    @Override
    public void setVersionableHandle(final IVersionableHandle versionable) throws FileSystemException {
        if (!(versionable instanceof IFolderHandle)) {
            throw new FileSystemException(
                    NLS.bind(Messages.ParentLoadBuilder_1, versionable.getItemId().getUuidValue()));
        }
        super.setVersionableHandle(versionable);
    }

    @Override
    public LoadRequest getRequest(final IConnection connection, final IComponent component) {
        ParentLoadRequest request;
        // A folder given by id takes precedence over the repository path.
        if (getVersionableHandle() != null) {
            request = new ParentLoadRequest(connection, component, getRelativeLoadLocation(), include, exclude,
                            (IFolderHandle) getVersionableHandle());
        } else {
            request = new ParentLoadRequest(connection, component, getRelativeLoadLocation(), include, exclude,
                            getRepositoryPath());
        }
        return request;
    }

    @Override
    public String getRequestBuilderType() {
        return ILoadRuleBuilder.PARENT_LOAD_RULE;
    }

}
