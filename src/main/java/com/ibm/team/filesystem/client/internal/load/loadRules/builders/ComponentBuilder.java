/*
 * Reads the component element of a load rule and reports the result to the owning RuleBuilder when
 * the element ends. The component must be identified either by item id or by name, but not both.
 * The attributes are checked at the start tag, and nested elements are rejected because
 * startElement accepts only the component tag itself.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import org.xml.sax.Attributes;

public class ComponentBuilder implements ILoadRuleBuilder {

    private RuleBuilder ruleBuilder;
    /**
     * Set from the name attribute; stays null when the component is identified by item id.
     */
    private String componentName;
    private IComponentHandle componentHandle;

    public ComponentBuilder(final RuleBuilder ruleBuilder) {
        this.ruleBuilder = ruleBuilder;
    }

    public void characters(final char[] buf, final int offset, final int len) throws FileSystemException {
        // no processing necessary
    }

    public void endElement(final String eName) throws TeamRepositoryException {
        if (eName.equals(ILoadRuleBuilder.COMPONENT)) {
            // The name is passed on when present; otherwise the handle built from the item id is
            // passed.
            if (componentName != null) {
                ruleBuilder.setComponentName(componentName);
            } else {
                ruleBuilder.setComponentHandle(componentHandle);
            }
        } else {
            throw new FileSystemException(NLS.bind(Messages.ComponentBuilder_2, eName));
        }
    }

    public ILoadRuleBuilder startElement(final String eName, final Attributes attrs) throws FileSystemException {
        if (eName.equals(ILoadRuleBuilder.COMPONENT)) {
            ILoadRuleBuilder builder = this;

            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                if (ILoadRuleBuilder.ITEM_ID.equals(attrName)) {
                    UUID uuid;
                    try {
                        // A malformed UUID string raises IllegalArgumentException, which is
                        // rewrapped as a FileSystemException naming the attribute, the value and
                        // the element.
                        uuid = UUID.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        throw new FileSystemException(NLS.bind(Messages.ComponentBuilder_6,
                        ILoadRuleBuilder.ITEM_ID, value, ILoadRuleBuilder.COMPONENT), e);
                    }
                    // Only a handle is built here; the component itself is fetched later, when
                    // LoadRuleBuilder assembles the load rule.
                    componentHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(uuid, null);
                } else if (ILoadRuleBuilder.NAME.equals(attrName)) {
                    componentName = value;
                } else {
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_6, attrName, value));
                }
            }

            // Exactly one of the two attributes is required: for example, name="Web" alone passes,
            // while both name and itemId, or neither, throw here.
            if (componentHandle == null && componentName == null) {
                throw new FileSystemException(NLS.bind(Messages.ComponentBuilder_4, ILoadRuleBuilder.NAME,
                    ILoadRuleBuilder.ITEM_ID));
            } else if (componentHandle != null && componentName != null) {
                throw new FileSystemException(NLS.bind(Messages.ComponentBuilder_5, ILoadRuleBuilder.NAME,
                    ILoadRuleBuilder.ITEM_ID));
            }

            return builder;
        }
        throw new FileSystemException(NLS.bind(Messages.ComponentBuilder_3, eName));
    }

}
