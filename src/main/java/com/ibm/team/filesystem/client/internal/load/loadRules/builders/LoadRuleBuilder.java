/*
 * Handles the root of a sourceControlLoadRule document: it validates the root element's attributes
 * and creates a sub-builder for each excludeFilter, parentLoadRule and itemLoadRule child. The
 * rule builders are kept in a list in document order. After parsing, getLoadRule fetches every
 * component the rules refer to and resolves each rule to a fetched component by name or id. It
 * then adds one load request per resolvable rule to a new LoadRule2, in that same order. The
 * eclipse option flags, exclude filter and nested-shares flag gathered during parsing are passed
 * to the LoadRule2 constructor.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadFilter;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRequest;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRule2;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.xml.sax.Attributes;

/**
 * The load rule builder is a stateful class that provides it's own data
 * handling methods to be used with the XML parsing classes to create a load
 * rule when all elements have been visited.
 */
public class LoadRuleBuilder implements ILoadRuleBuilder {

    // The eclipse options
    private int eclipseOption = 0;

    // Excluded names
    private ILoadFilter filter;

    // Load requests are pulled from here and placed into a Load Rule or
    // Configuration
    private List<RuleBuilder> requests = new ArrayList<RuleBuilder>();

    /**
     * Parsed from the version attribute; only SUPPORTED_VERSION (1) is accepted, and a non-numeric
     * value fails in Integer.valueOf with NumberFormatException rather than a FileSystemException.
     */
    private Integer ruleVersion;
    /**
     * Fixed at construction and passed unchanged to the LoadRule2 that getLoadRule creates.
     */
    private boolean allowsNestedShares;

    public LoadRuleBuilder(boolean allowsNestedShares) {
        this.allowsNestedShares = allowsNestedShares;
    }

    @Override
    public void characters(final char[] buf, final int offset, final int len) throws FileSystemException {
        // no processing necessary
    }

    @Override
    public void endElement(final String eName) throws FileSystemException {
        // Only the root element's end tag is valid here; the end tags of child elements belong to
        // the builders that startElement returned for them.
        if (!eName.equals(ILoadRuleBuilder.LOAD_RULE)) {
            throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_3, eName));
        }
    }

    @Override
    public ILoadRuleBuilder startElement(final String eName, final Attributes attrs) throws TeamRepositoryException {
        ILoadRuleBuilder builder;

        if (eName.equals(ILoadRuleBuilder.EXCLUDE_FILTER)) {
            builder = new LoadFilterBuilder(this);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.PARENT_LOAD_RULE)) {
            // Rule builders are added to requests as soon as their start tag is seen, before their
            // children fill them in, which keeps the order of requests equal to document order.
            builder = new ParentLoadBuilder();
            requests.add((ParentLoadBuilder) builder);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.ITEM_LOAD_RULE)) {
            builder = new ItemLoadBuilder();
            requests.add((ItemLoadBuilder) builder);
            builder.startElement(eName, attrs);
        } else if (eName.equals(ILoadRuleBuilder.LOAD_RULE)) {
            builder = this;

            for (int i = 0; i < attrs.getLength(); i++) {
                String attrName = attrs.getQName(i);
                String value = attrs.getValue(i);

                // eclipse option flags: 1 = create projects, 2 = import projects,
                // 8 = use the name from the .project file
                if (ILoadRuleBuilder.ECLIPSE_OPTIONS.equals(attrName)) {
                    // The eclipse options value is ORed in, so a flag 8 set before it is kept.
                    if (ILoadRuleBuilder.ECLIPSE_OPTION_CREATE.equals(value)) {
                        // Flags combine: for example, create with useNameFromDotProjectFile="true"
                        // yields 1 | 8 = 9.
                        eclipseOption |= 1;
                    } else if (ILoadRuleBuilder.ECLIPSE_OPTION_IMPORT.equals(value)) {
                        eclipseOption |= 2;
                    } else {
                        throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_2, value));
                    }
                } else if (ILoadRuleBuilder.ECLIPSE_OPTION_USE_NAME_FROM_DOT_PROJECT_FILE.equals(attrName)) {
                    if (Boolean.parseBoolean(value)) {
                        eclipseOption |= 8;
                    }
                } else if (ILoadRuleBuilder.VERSION.equals(attrName)) {
                    ruleVersion = Integer.valueOf(value);
                    if (ruleVersion.intValue() != ILoadRuleBuilder.SUPPORTED_VERSION) {
                        throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_5, ruleVersion));
                    }
                } else if (!attrName.startsWith("xml")) {
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_6, attrName, value));
                }
            }
        } else {
            throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_4, eName));
        }

        return builder;
    }

    /**
     * Fetches necessary components, creates the load requests, and a load rule
     * for them.
     *
     * @param connection
     *            The connection to use for fetching components, repository,
     *            and creating load requests.
     * @return The load rule configured according to the xml.
     * @throws TeamRepositoryException
     */
    public ILoadRule2 getLoadRule(final IConnection connection, final IProgressMonitor progress)
        throws TeamRepositoryException {
        // The monitor is set to 100 units, of which the component fetch consumes 1.
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        final LoadRule2 loadRule = new LoadRule2(connection, filter, eclipseOption, allowsNestedShares);

        // Keys are names referenced by rules; values start as null placeholders and are filled
        // with fetched components below.
        Map<String, IComponentHandle> componentNames = new HashMap<String, IComponentHandle>();
        // Keyed by item id, so a component referenced by several rules is fetched once.
        Map<UUID, IComponentHandle> componentHandles = new HashMap<UUID, IComponentHandle>();

        for (RuleBuilder rule : requests) {
            if (rule.getComponentName() != null) {
                componentNames.put(rule.getComponentName(), null);
            }
            if (rule.getComponentHandle() != null) {
                componentHandles.put(rule.getComponentHandle().getItemId(), rule.getComponentHandle());
            }
        }

        // Components referenced by name can only be resolved after fetching
        // them, so add all components of the connection to the fetch.
        if (!componentNames.isEmpty()) {
            if (!(connection instanceof IBaselineConnection)) {
                for (IComponentHandle c : ((IWorkspaceConnection) connection).getComponents()) {
                    componentHandles.put(c.getItemId(), c);
                }
            } else {
                IComponentHandle c = ((IBaselineConnection) connection).getComponent();
                componentHandles.put(c.getItemId(), c);
            }
        }

        List<IComponentHandle> toFetch = new ArrayList<IComponentHandle>(componentHandles.size());
        toFetch.addAll(componentHandles.values());

        List<IComponent> fetched = connection.teamRepository().itemManager().fetchCompleteItems(toFetch, 0,
            monitor.newChild(1));

        Map<UUID, IComponent> components = new HashMap<UUID, IComponent>();
        // Each fetched component is indexed by id and by name, and null entries in the result are
        // skipped. When two fetched components share a name, the one later in the list replaces
        // the earlier one in componentNames.
        for (IComponent component : fetched) {
            if (component != null) {
                components.put(component.getItemId(), component);
                componentNames.put(component.getName(), component);
            }
        }

        // Example: a rule naming Web on a workspace holding component X named Web and component Y
        // named Api gives componentNames {Web: null}. X and Y are then fetched, the map becomes
        // {Web: X, Api: Y}, and the rule resolves to X.
        for (RuleBuilder rule : requests) {
            IComponent component = null;

            if (rule.getComponentName() != null) {
                IComponentHandle handle = componentNames.get(rule.getComponentName());
                if (handle == null) { // null when no fetched component has this name
                    continue;
                }
                component = components.get(handle.getItemId());
                if (component == null) {
                    throw new FileSystemException(
                            NLS.bind(Messages.LoadRuleBuilder_7, rule.getComponentName(), rule.getErrorInfo()));
                }
            }

            if (rule.getComponentHandle() != null) {
                IComponentHandle ruleComponentHandle = rule.getComponentHandle();
                // A rule given by id fails if its component was not among the fetched items.
                component = components.get(ruleComponentHandle.getItemId());
                if (component == null) {
                    throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_8,
                        ruleComponentHandle.getItemId().getUuidValue(), rule.getErrorInfo()));
                }

                // On a workspace connection, a rule for a component outside the workspace is
                // skipped without error. On a baseline connection, a component other than the
                // baseline's is an error.
                if (!(connection instanceof IBaselineConnection)) {
                    // verify this component is part of the workspace.
                    boolean found = false;
                    for (IComponentHandle c : ((IWorkspaceConnection) connection).getComponents()) {
                        if (rule.getComponentHandle().sameItemId(c)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // skip this request.
                        continue;
                    }
                } else {
                    IComponentHandle c = ((IBaselineConnection) connection).getComponent();
                    if (!rule.getComponentHandle().sameItemId(c)) {
                        throw new FileSystemException(NLS.bind(Messages.LoadRuleBuilder_8,
                            ruleComponentHandle.getItemId().getUuidValue(), rule.getErrorInfo()));
                    }
                }
            }

            // may have been string derived handle or resolved handle
            rule.setComponentName(component.getName());

            // The rule builder turns its own collected state into a request against the resolved
            // component; requests are added in rule order.
            LoadRequest request = rule.getRequest(connection, component);
            loadRule.addLoadRequest(request);
        }

        return loadRule;
    }

    /**
     * Called by LoadFilterBuilder when excludeFilter ends; a second excludeFilter replaces the
     * earlier filter.
     */
    public void setLoadFilter(final ILoadFilter filter) {
        this.filter = filter;
    }

    /**
     * Appends to the same list that startElement fills, so this rule is resolved and loaded after
     * those added earlier.
     */
    public void addLoadRequest(final RuleBuilder rule) {
        requests.add(rule);
    }
}
