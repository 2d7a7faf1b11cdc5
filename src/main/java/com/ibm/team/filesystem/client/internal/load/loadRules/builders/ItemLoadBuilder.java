/*
 * Builds one item load request from an itemLoadRule element, whose own tag may carry only
 * alternateName. The component, item and sandboxRelativePath child tags are each handed to a new
 * sub-builder. That sub-builder receives this same start event to read its attributes and writes
 * its result back into this builder. getRequest later turns the collected state into an
 * ItemLoadRequest for the resolved component.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.ItemLoadRequest;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRequest;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;

import org.xml.sax.Attributes;

public class ItemLoadBuilder extends RuleBuilder {

    /**
     * Value of the optional alternateName attribute; it stays null when absent and is passed as is
     * to the request.
     */
    private String alternateName;

    public ItemLoadBuilder() {
        super();
    }

    public ILoadRuleBuilder startElement(final String eName, final Attributes attrs) throws TeamRepositoryException {
        ILoadRuleBuilder builder = this;

        if (eName.equals(ILoadRuleBuilder.ITEM_LOAD_RULE)) {

            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                if (ILoadRuleBuilder.ALTERNATE_NAME.equals(attrName)) {
                    alternateName = value;
                } else {
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_6, attrName, value));
                }
            }
        } else if (eName.equals(ILoadRuleBuilder.COMPONENT)) {
            builder = new ComponentBuilder(this);
            // The sub-builder is returned as the handler for this child element, as the
            // startElement contract describes.
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.ITEM)) {
            builder = new VersionableBuilder(this);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.SANDBOX_RELATIVE_PATH)) {
            builder = new SandboxPathBuilder(this);
            builder.startElement(eName, attrs);
        } else {
            throw new FileSystemException(NLS.bind(Messages.ItemLoadBuilder_0, eName));
        }

        return builder;
    }

    @Override
    public LoadRequest getRequest(final IConnection connection, final IComponent component) {
        ItemLoadRequest request;
        // An item given by id takes precedence; otherwise the request is built from the repository
        // path inherited from RuleBuilder.
        if (getVersionableHandle() != null) {
            request = new ItemLoadRequest(connection, component, getRelativeLoadLocation(), getVersionableHandle(),
                            alternateName);
        } else {
            request = new ItemLoadRequest(connection, component, getRelativeLoadLocation(), getRepositoryPath(),
                            alternateName);
        }
        return request;
    }

    @Override
    public String getRequestBuilderType() {
        return ILoadRuleBuilder.ITEM_LOAD_RULE;
    }
}
