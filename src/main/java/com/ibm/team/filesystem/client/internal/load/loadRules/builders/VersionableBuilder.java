/*
 * Reads a parentFolder or item element that names a versionable either by repositoryPath or by an
 * itemType plus itemId pair. It checks that exactly one of these forms is given. When the element
 * closes, it stores the result on the owning RuleBuilder, as a path array or as a handle built
 * from type and id. Elements with other names pass through both callbacks untouched. Fields are
 * never cleared, so values from an earlier element stay set if the instance is reused.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionableHandle;

import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;

public class VersionableBuilder implements ILoadRuleBuilder {

    private String[] repositoryPath;
    private UUID itemId;
    private RuleBuilder ruleBuilder;
    private IItemType itemType;
    
    public VersionableBuilder(RuleBuilder ruleBuilder) {
        this.ruleBuilder = ruleBuilder;
    }

    public void characters(char[] buf, int offset, int len) throws TeamRepositoryException {
        // not parsing chars
    }

    public void endElement(String eName) throws TeamRepositoryException {
        // The path is checked first. After a start that passed validation, one of the first two
        // branches always applies.
        if (eName.equals("parentFolder") || eName.equals("item")) {
            if (repositoryPath != null) {
                ruleBuilder.setRepositoryPath(repositoryPath);
            } else if (itemType != null && itemId != null) {
                IVersionableHandle versionable = (IVersionableHandle) itemType.createItemHandle(itemId, null);
                ruleBuilder.setVersionableHandle(versionable);
            } else {
                throw new FileSystemException(Messages.VersionableBuilder_3); // should never happen
            }
        }
    }

    public ILoadRuleBuilder startElement(String eName, Attributes attrs) throws TeamRepositoryException {
        if (eName.equals("parentFolder") || eName.equals("item")) {
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                if ("itemType".equals(attrName)) {
                    // The comparison is case-sensitive, so "File" is rejected as an unknown type.
                    if (value.equals("file")) {
                        itemType = IFileItem.ITEM_TYPE;
                    } else if (value.equals("folder")) {
                        itemType = IFolder.ITEM_TYPE;
                    } else if (value.equals("link")) {
                        itemType = ISymbolicLink.ITEM_TYPE;
                    } else {
                        throw new FileSystemException(NLS.bind(Messages.VersionableBuilder_1, eName, new Object[] {value, attrName})); 
                    }
                } else if ("itemId".equals(attrName)) {
                    try {
                        // A malformed id raises IllegalArgumentException, which is rethrown as
                        // FileSystemException with the original as its cause.
                        itemId = UUID.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        throw new FileSystemException(NLS.bind(Messages.VersionableBuilder_5, eName, new Object[] {value, "itemId"}), e);
                    }
                } else if ("repositoryPath".equals(attrName)) {
                    // Split by Eclipse Path, so "/proj/src" becomes ["proj","src"].
                    repositoryPath = new Path(value).segments();
                } else {
                    // Unlike SandboxPathBuilder, any attribute name not listed above is an error
                    // here.
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_6, attrName, new Object[] {value}));
                }
            }
            
            // Giving none of the three attributes is an error, and so is mixing repositoryPath
            // with either itemType or itemId.
            if (repositoryPath == null && itemType == null && itemId == null) {
                throw new FileSystemException(NLS.bind(Messages.VersionableBuilder_2, "repositoryPath", new Object[] {"itemType", "itemId"}));
            } else if (repositoryPath != null && (itemType != null || itemId != null)) {
                throw new FileSystemException(NLS.bind(Messages.VersionableBuilder_4, "repositoryPath", new Object[] {"itemType", "itemId"}));
            }
            
            // itemType and itemId must come together; giving only one raises the same message for
            // either case.
            if (itemType == null && itemId != null) {
                throw new FileSystemException(NLS.bind(Messages.VersionableBuilder_0, "itemType", new Object[0]));
            } else if (itemType != null && itemId == null) {
                throw new FileSystemException(NLS.bind(Messages.VersionableBuilder_0, "itemType", new Object[0]));
            }
        }
        return this;
    }

}
