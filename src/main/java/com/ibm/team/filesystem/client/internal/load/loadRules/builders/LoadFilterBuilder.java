/*
 * Gathers the names from an excludeFilter element's nested filter tags. When the excludeFilter
 * ends, it wraps them in a LoadFilter and sets that on the owning LoadRuleBuilder. The
 * excludeFilter start tag reads no attributes, and each filter tag may carry only name attributes.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.LoadFilter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

public class LoadFilterBuilder implements ILoadRuleBuilder {

    private LoadRuleBuilder loadRuleBuilder;
    /**
     * Collected names; because this is a set, a name listed twice is kept once, and the order
     * passed to LoadFilter is the set's iteration order, not document order.
     */
    private Set<String> names;

    public LoadFilterBuilder(final LoadRuleBuilder loadRuleBuilder) {
        this.loadRuleBuilder = loadRuleBuilder;

        names = new HashSet<String>();
    }

    public void characters(final char[] buf, final int offset, final int len) throws FileSystemException {
        // no processing necessary
    }

    public void endElement(final String eName) throws FileSystemException {
        if (eName.equals(ILoadRuleBuilder.EXCLUDE_FILTER)) {
            // An excludeFilter with no filter tags still produces a filter, built from an empty
            // array.
            LoadFilter filter = new LoadFilter(names.toArray(new String[names.size()]));
            loadRuleBuilder.setLoadFilter(filter);
        } else if (!"filter".equals(eName)) { //$NON-NLS-1$
            throw new FileSystemException(NLS.bind(Messages.LoadFilterBuilder_0, eName));
        }

    }

    public ILoadRuleBuilder startElement(final String eName, final Attributes attrs) throws TeamRepositoryException {
        if (eName.equals(ILoadRuleBuilder.EXCLUDE_FILTER)) {
            // do nothing...
        } else if (eName.equals("filter")) { //$NON-NLS-1$
            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                if (ILoadRuleBuilder.FILTER_NAME.equals(attrName)) {
                    names.add(value);
                } else {
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_6, attrName, value));
                }
            }
        } else {
            throw new FileSystemException(NLS.bind(Messages.LoadFilterBuilder_1, eName));
        }
        return this;
    }
}
