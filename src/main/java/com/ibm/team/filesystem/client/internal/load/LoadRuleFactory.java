/*
 * Reads load rule text from a stream or from a file item of a configuration, decides from its
 * first character that is not white space whether it is XML or plain, and turns either kind into
 * an ILoadRule2. XML text is parsed with SAX into a LoadRuleHandler, which then builds the rule
 * against the connection. Plain text is split into paths by LoadRule.parse and becomes one item
 * request per path in the fetched component. Because isXMLLoadRule consumes the reader it is
 * given, the text is first read into a String, and new StringReaders over it are used for the
 * check and for the parse.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILoadRule;
import com.ibm.team.filesystem.client.ILoadRuleFactory;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.LoadRuleHandler;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.filesystem.client.util.ConnectionUtil;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads load rules: XML rules (a sourceControlLoadRule document) for any components of the
 * connection, and plain rules ({@link LoadRule}) for one component. Reading a rule "to load" skips
 * validation: a plain rule is then read even if its component is not in the workspace (XML rules
 * skip requests for components missing from the workspace in any case). Reading without saying so
 * is reading to load.
 */
public class LoadRuleFactory implements ILoadRuleFactory {

	/**
	 * The one shared instance; the factory keeps no fields of its own, so callers can share it.
	 */
	private static final LoadRuleFactory INSTANCE = new LoadRuleFactory();

	public static LoadRuleFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * A rule is XML when its first character that is not white space (or a byte order mark) is
	 * '&lt;'. The reader is consumed.
	 */
	@Override
	public boolean isXMLLoadRule(Reader reader) {
		try {
			int c;
			do {
				c = reader.read();
			} while (c == '\uFEFF' || (c != -1 && Character.isWhitespace(c)));
			return c == '<';
		} catch (IOException e) {
			// A reader that fails counts as not XML, so the caller goes on as if the rule were
			// plain.
			return false;
		}
	}

	@Override
	public ILoadRule createLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle rootComponent) {
		// The new rule has no paths yet; they are added later through its addLoadRules methods.
		return new LoadRule(workspaceConnection, rootComponent);
	}

	@Override
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, Reader reader, IProgressMonitor monitor) throws TeamRepositoryException {
		// Without a load flag, the rule is read to load.
		return getLoadRule(workspaceConnection, reader, true, monitor);
	}

	@Override
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, Reader reader, boolean load, IProgressMonitor monitor)
			throws TeamRepositoryException {
		// The reader goes straight to the XML parser; isXMLLoadRule is not checked on this path.
		return parseXML(workspaceConnection, reader, monitor);
	}

	@Override
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, Reader reader, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getLoadRule(workspaceConnection, component, reader, true, monitor);
	}

	/**
	 * The rule may be of either kind; a plain rule loads from the given component.
	 */
	@Override
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, Reader reader, boolean load,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// The whole reader is read into a String first, because the XML check consumes a reader
		// and the chosen parser needs the text again from its start.
		return getLoadRule(workspaceConnection, component, read(reader), load, monitor);
	}

	@Override
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, IFileItemHandle fileItem,
			IProgressMonitor monitor) throws TeamRepositoryException {
		return getLoadRule(workspaceConnection, component, fileItem, true, monitor);
	}

	/**
	 * Reads the rule from a file of the given component; a plain rule loads from that component.
	 */
	@Override
	public ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, IFileItemHandle fileItem, boolean load,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Two units of work: one to read the file content, one to build the rule.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		String text = readContent(workspaceConnection, workspaceConnection.configuration(component), fileItem, progress.newChild(1));
		return getLoadRule(workspaceConnection, component, text, load, progress.newChild(1));
	}

	@Override
	public ILoadRule2 getLoadRule(IBaselineConnection baselineConnection, IFileItemHandle fileItem, boolean load, IProgressMonitor monitor)
			throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		// The file is read from the baseline's own configuration, not from a workspace.
		String text = readContent(baselineConnection, baselineConnection.configuration(), fileItem, progress.newChild(1));
		if (isXMLLoadRule(new StringReader(text)))
			return parseXML(baselineConnection, new StringReader(text), progress.newChild(1));
		// A plain rule in a baseline loads from the baseline's component, and no workspace
		// membership check applies here.
		return LoadRule.toLoadRule2(baselineConnection, fetchComponent(baselineConnection, baselineConnection.getComponent(), progress.newChild(1)),
				LoadRule.parse(text));
	}

	private ILoadRule2 getLoadRule(IWorkspaceConnection workspaceConnection, IComponentHandle component, String text, boolean load,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Each use gets a new StringReader, because the check leaves its reader past the first
		// character it reads.
		if (isXMLLoadRule(new StringReader(text)))
			return parseXML(workspaceConnection, new StringReader(text), monitor);
		// The component is fetched before the check below, because the error message needs its
		// name.
		IComponent fetched = fetchComponent(workspaceConnection, component, monitor);
		// The membership check runs only when the rule is read not to load; when reading to load,
		// a component missing from the workspace is accepted.
		if (!load && !ConnectionUtil.hasComponent(workspaceConnection, new ItemId<IComponent>(component)))
			throw new FileSystemException(NLS.bind(Messages.LoadRule_2, fetched.getName(), workspaceConnection.getName()));
		return LoadRule.toLoadRule2(workspaceConnection, fetched, LoadRule.parse(text));
	}

	/**
	 * Parses an XML rule; parse warnings are logged.
	 */
	private ILoadRule2 parseXML(IConnection connection, Reader reader, IProgressMonitor monitor) throws TeamRepositoryException {
		LoadRuleHandler handler = new LoadRuleHandler();
		try {
			// A new factory is made on each parse, so the feature settings below apply only to
			// this parse.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// These two features turn off external general and parameter entities, so the parser
			// does not read content named by an entity declared in the rule.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			// The PushbackReader lets a first character that is not a byte order mark be put back
			// before parsing. At end of input (-1) nothing is put back.
			PushbackReader in = new PushbackReader(reader);
			int first = in.read();
			if (first != '\uFEFF' && first != -1)
				in.unread(first);
			factory.newSAXParser().parse(new InputSource(in), handler);
		} catch (SAXException e) {
			// The handler may wrap a TeamRepositoryException in a SAXException; it is unwrapped
			// and rethrown as it is, so callers see the repository error and not a parse error.
			if (e.getException() instanceof TeamRepositoryException)
				throw (TeamRepositoryException) e.getException();
			throw new FileSystemException(NLS.bind(Messages.LoadRuleFactory_0, e.getMessage()), e);
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.LoadRuleFactory_1, e.getMessage()), e);
		} catch (ParserConfigurationException e) {
			throw new FileSystemException(NLS.bind(Messages.LoadRuleFactory_2, e.getMessage()), e);
		}
		// Warnings are logged only when the parse succeeds; a failed parse throws before reaching
		// here.
		for (IStatus warning : handler.getWarnings())
			LoggingHelper.log(warning);
		// The rule is built against the given connection, with the caller's monitor.
		return handler.getLoadRule(connection, monitor);
	}

	static IComponent fetchComponent(IConnection connection, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException {
		// The complete item is fetched, so the component's name and root folder can be read from
		// the result.
		return (IComponent) connection.teamRepository().itemManager().fetchCompleteItem(component, IItemManager.DEFAULT, monitor);
	}

	/**
	 * The text of a file of the configuration, in the encoding of its content (UTF-8 if it names
	 * none).
	 */
	static String readContent(IConnection connection, IConfiguration configuration, IFileItemHandle fileItem, IProgressMonitor monitor) throws TeamRepositoryException {
		// Two units of work: fetching the file item, then retrieving its content.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		IFileItem item = (IFileItem) configuration.fetchCompleteItem(fileItem, progress.newChild(1));
		IFileContent content = item.getContent();
		// The content's own encoding decides how the bytes are decoded; when none is recorded,
		// UTF-8 is used.
		String encoding = content.getCharacterEncoding() == null ? "UTF-8" : content.getCharacterEncoding(); //$NON-NLS-1$
		// try-with-resources closes the content stream, whether reading succeeds or fails.
		try (InputStream in = FileSystemCore.getContentManager(connection.teamRepository()).retrieveContentStream(fileItem, content,
				progress.newChild(1))) {
			return readAll(new InputStreamReader(in, encoding));
		} catch (IOException e) {
			// The error names the file item and keeps the IOException as its cause.
			throw new FileSystemException(NLS.bind(Messages.LoadRuleFactory_3, item.getName()), e);
		}
	}

	static String readAll(Reader reader) throws IOException {
		StringBuilder result = new StringBuilder();
		// The reader is drained in chunks of up to 4096 characters. For example, 10,000 characters
		// come in reads of 4096, 4096 and 1808, then -1 ends the loop.
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) != -1;)
			result.append(buffer, 0, n);
		return result.toString();
	}

	private static String read(Reader reader) throws FileSystemException {
		try {
			// Turns an IOException from the caller's reader into a FileSystemException carrying
			// its message.
			return readAll(reader);
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.LoadRuleFactory_4, e.getMessage()), e);
		}
	}
}
