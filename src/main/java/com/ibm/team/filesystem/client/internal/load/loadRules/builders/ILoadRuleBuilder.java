package com.ibm.team.filesystem.client.internal.load.loadRules.builders;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.xml.sax.Attributes;

/**
 * Element and attribute names of the load rule XML, plus the contract of the builders that read
 * it. The parser calls startElement for each opened element and then routes nested elements and
 * text to the builder returned.
 */
public interface ILoadRuleBuilder {
    public static final String NAMESPACE_PREFIX = "scm:"; //$NON-NLS-1$
    public static final String NAMESPACE = "http://com.ibm.team.scm"; //$NON-NLS-1$
    public static final String LOAD_RULE = "sourceControlLoadRule"; //$NON-NLS-1$

    public static final String VERSION = "version"; //$NON-NLS-1$
    /**
     * A load rule whose version attribute differs from this number is rejected.
     */
    public static final int SUPPORTED_VERSION = 1;

    public static final String ECLIPSE_OPTIONS = "eclipseProjectOptions"; //$NON-NLS-1$
    public static final String ECLIPSE_OPTION_IMPORT = "import"; //$NON-NLS-1$
    public static final String ECLIPSE_OPTION_CREATE = "create"; //$NON-NLS-1$
    public static final String ECLIPSE_OPTION_USE_NAME_FROM_DOT_PROJECT_FILE = "useNameFromDotProjectFile"; //$NON-NLS-1$

    public static final String EXCLUDE_FILTER = "excludeFilter"; //$NON-NLS-1$

    public static final String PARENT_LOAD_RULE = "parentLoadRule"; //$NON-NLS-1$
    public static final String ITEM_LOAD_RULE = "itemLoadRule"; //$NON-NLS-1$

    public static final String COMPONENT = "component"; //$NON-NLS-1$

    public static final String PARENT_FOLDER = "parentFolder"; //$NON-NLS-1$

    public static final String PARENT_LOAD_INCLUDE = "include"; //$NON-NLS-1$
    public static final String PARENT_LOAD_EXCLUDE = "exclude"; //$NON-NLS-1$

    public static final String ITEM = "item"; //$NON-NLS-1$
    public static final String ALTERNATE_NAME = "alternateName"; //$NON-NLS-1$
    public static final String NAME = "name"; //$NON-NLS-1$
    public static final String ITEM_ID = "itemId"; //$NON-NLS-1$
    public static final String ITEM_TYPE = "itemType"; //$NON-NLS-1$
    public static final String ITEM_TYPE_FILE = "file"; //$NON-NLS-1$
    public static final String ITEM_TYPE_FOLDER = "folder"; //$NON-NLS-1$
    public static final String ITEM_TYPE_LINK = "link"; //$NON-NLS-1$

    public static final String REPOSITORY_PATH = "repositoryPath"; //$NON-NLS-1$

    public static final String FILTER = "filter"; //$NON-NLS-1$
    /**
     * Shares its value with NAME; the two are read in different elements.
     */
    public static final String FILTER_NAME = "name"; //$NON-NLS-1$
    public static final String FILTER_PATTERN = "pattern"; //$NON-NLS-1$

    public static final String SANDBOX_RELATIVE_PATH = "sandboxRelativePath"; //$NON-NLS-1$

    public static final String PATH_PREFIX = "pathPrefix"; //$NON-NLS-1$
    public static final String INCLUDE_COMPONENT_NAME = "includeComponentName"; //$NON-NLS-1$
    public static final String INCLUDE_REPOSITORY_PATH = "includeRepositoryPath"; //$NON-NLS-1$

    /**
     * Start this builder with respect to the nested element.
     *
     * @param eName
     *            The name of the nested element.
     * @param attrs
     *            The attributes for this element.
     * @return The builder to handle the element; may be different from the caller.
     * @throws TeamRepositoryException
     */
    public ILoadRuleBuilder startElement(String eName, Attributes attrs) throws TeamRepositoryException;

    /**
     * Ends this element.
     * @param eName The name of the element.
     * @throws TeamRepositoryException
     */
    public void endElement(String eName) throws TeamRepositoryException;

    /**
     * Handles the character data of the current element. Builders without
     * text content ignore it.
     *
     * @param buf
     *            The text that should be processed.
     * @param offset
     *            The offset from the buffer start to start processing.
     * @param len
     *            The length of characters to process.
     * @throws TeamRepositoryException
     */
    public void characters(char[] buf, int offset, int len) throws TeamRepositoryException;
}
