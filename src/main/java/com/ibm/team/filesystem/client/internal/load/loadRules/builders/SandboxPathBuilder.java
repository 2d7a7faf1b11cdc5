/*
 * Reads the attributes of a sandboxRelativePath element into a RelativeLoadLocation. When the
 * element closes, it hands that location to the owning RuleBuilder, so the owner only receives it
 * after the closing tag. Any other element name is rejected with a FileSystemException.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.load.loadRules.RelativeLoadLocation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;

public class SandboxPathBuilder implements ILoadRuleBuilder {
    
    private RuleBuilder ruleBuilder;
    private RelativeLoadLocation relativeLoadLocation;
    
    public SandboxPathBuilder(RuleBuilder ruleBuilder) {
        this.ruleBuilder = ruleBuilder;
    }

    public void characters(char[] buf, int offset, int len) throws TeamRepositoryException {
        // not parsing chars
    }

    /**
     * Sets whatever location the last startElement built, which is null if no startElement ran.
     */
    public void endElement(String eName) throws TeamRepositoryException {
        ruleBuilder.setRelativeLoadLocation(this.relativeLoadLocation);
    }

    public ILoadRuleBuilder startElement(String eName, Attributes attrs) throws TeamRepositoryException {
        // Missing attributes keep these defaults. For example, only includeComponentName="true"
        // gives an empty prefix, with the component name included and the repository path not
        // included.
        IRelativeLocation relativePath = RelativeLocation.EMPTY_LOCATION;
        boolean includeComponentName = false;
        boolean includeRepositoryPath = false;

        if (eName.equals("sandboxRelativePath")) {
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                if ("pathPrefix".equals(attrName)) {
                    // The prefix is split into segments by Eclipse Path, so "a/b" becomes
                    // ["a","b"].
                    relativePath = new RelativeLocation(new Path(value).segments());
                } else if ("includeComponentName".equals(attrName)) {
                    // Boolean.valueOf is true only for "true" in any letter case; any other value
                    // gives false. Attributes with other names are silently ignored.
                    includeComponentName = Boolean.valueOf(value);
                } else if ("includeRepositoryPath".equals(attrName)) {
                    includeRepositoryPath = Boolean.valueOf(value);
                }
            }
            relativeLoadLocation = new RelativeLoadLocation(relativePath, includeComponentName, includeRepositoryPath);
        } else {
            throw new FileSystemException(NLS.bind(Messages.SandboxPathBuilder_0, eName, new Object[0]));
        }
        // Returns itself, so nested elements are also routed to this builder.
        return this;
    }

}
