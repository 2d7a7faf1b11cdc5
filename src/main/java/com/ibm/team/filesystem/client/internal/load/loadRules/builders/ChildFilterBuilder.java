/*
 * Collects one include or exclude child filter for a parent load rule from XML events and hands it
 * to the owning ParentLoadBuilder. The include or exclude start tag creates the filter, and each
 * nested filter tag adds its name and pattern attributes to it. The matching end tag passes the
 * filter up through setFilter, so the include or exclude start tag must come before any filter
 * tag.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.ChildLoadFilter;
import com.ibm.team.repository.common.util.NLS;

import org.xml.sax.Attributes;

public class ChildFilterBuilder implements ILoadRuleBuilder {

    private ParentLoadBuilder parentLoadBuilder;
    /**
     * The filter being built; it is replaced each time an include or exclude start tag is seen.
     */
    private ChildLoadFilter filter;

    public ChildFilterBuilder(final ParentLoadBuilder parentLoadBuilder) {
        this.parentLoadBuilder = parentLoadBuilder;
    }

    public void characters(final char[] buf, final int offset, final int len) throws FileSystemException {
        // ignore
    }

    public void endElement(final String eName) throws FileSystemException {
        if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_INCLUDE)) {
            parentLoadBuilder.setFilter(filter);
        } else if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_EXCLUDE)) {
            parentLoadBuilder.setFilter(filter);
        } else if (!eName.equals(ILoadRuleBuilder.FILTER)) {
            throw new FileSystemException(NLS.bind(Messages.ChildFilterBuilder_0, eName));
        }
    }

    public ILoadRuleBuilder startElement(final String eName, final Attributes attrs) throws FileSystemException {
        if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_INCLUDE)) {
            filter = new ChildLoadFilter(eName, true);
        } else if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_EXCLUDE)) {
            filter = new ChildLoadFilter(eName, false);
        } else if (eName.equals(ILoadRuleBuilder.FILTER)) {
            // Each attribute must be name or pattern; one tag may carry both, and each adds one
            // entry to the current filter.
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                if (ILoadRuleBuilder.FILTER_NAME.equals(attrName)) {
                    filter.addName(value);
                } else if (ILoadRuleBuilder.FILTER_PATTERN.equals(attrName)) {
                    filter.addPattern(value);
                } else {
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_6, attrName, value));
                }
            }
        } else {
            throw new FileSystemException(NLS.bind(Messages.ChildFilterBuilder_1, eName));
        }

        return this;
    }

}
