/*
 * Builds a load rule from a SAX parse of load rule XML by handing each element to a stack of
 * builders. The root element sourceControlLoadRule creates the top builder, and every other
 * element goes to the builder on top of the stack, whose startElement returns the builder for that
 * element's children. That builder is pushed, and it is popped again at the matching end tag. Call
 * getLoadRule only after a parse that reached the root element, since loadRuleBuilder stays null
 * until then. Parser warnings are collected as INFO statuses, while errors stop the parse.
 */
package com.ibm.team.filesystem.client.internal.load.loadRules;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.load.loadRules.builders.ILoadRuleBuilder;
import com.ibm.team.filesystem.client.internal.load.loadRules.builders.LoadRuleBuilder;
import com.ibm.team.filesystem.client.operations.ILoadRule2;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class LoadRuleHandler extends DefaultHandler {
	private StringBuffer textBuffer;
	private List<IStatus> warnings;
	private LoadRuleBuilder loadRuleBuilder;
	private Stack<ILoadRuleBuilder> elementBuilders;
	/**
	 * Passed on to the root LoadRuleBuilder when the root element starts.
	 */
	private boolean allowsNestedShares = true;

	public LoadRuleHandler(boolean allowsNestedShares) {
		this.warnings = new ArrayList<IStatus>();
		this.elementBuilders = new Stack<ILoadRuleBuilder>();
		this.allowsNestedShares = allowsNestedShares;
	}
	
	public LoadRuleHandler() {
		this(true);
	}

	public List<IStatus> getWarnings() {
		return warnings;
	}

	public ILoadRule2 getLoadRule(IConnection connection, IProgressMonitor progress) throws TeamRepositoryException {
		return loadRuleBuilder.getLoadRule(connection, progress);
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String namespaceURI, String sName, String qName, Attributes attrs) throws SAXException {
		String eName = sName; // element name
		if ("".equals(eName)) //$NON-NLS-1$
			eName = qName; // not namespaceAware

		ILoadRuleBuilder builder;
		if (eName.equals("sourceControlLoadRule")) { //$NON-NLS-1$
			// A second root element in one parse is rejected rather than replacing the first
			// builder.
			if (loadRuleBuilder != null) {
				throw new IllegalStateException(NLS.bind(Messages.LoadRuleHandler_1, "sourceControlLoadRule")); //$NON-NLS-1$
			}
			loadRuleBuilder = new LoadRuleBuilder(this.allowsNestedShares);
			builder = loadRuleBuilder;
		} else {
			// Before any root element the stack is empty, so lastElement throws
			// NoSuchElementException.
			builder = elementBuilders.lastElement();
		}

		try {
			// SAX callbacks may only throw SAXException, so repository failures are wrapped; the
			// same pattern recurs in endElement and characters.
			builder = builder.startElement(eName, attrs);
		} catch (TeamRepositoryException e) {
			throw new SAXException(e);
		}

		elementBuilders.push(builder);
	}

	@Override
	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		String eName = sName; // element name
		if ("".equals(eName)) //$NON-NLS-1$
			eName = qName; // not namespaceAware

		// Each push in startElement has one pop here, so the builder returned at an element's
		// start also receives its end.
		ILoadRuleBuilder builder = elementBuilders.pop();
		try {
			builder.endElement(eName);
		} catch (TeamRepositoryException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char buf[], int offset, int len) throws SAXException {
		String s = new String(buf, offset, len);

		if (textBuffer == null) {
			textBuffer = new StringBuffer(s);
		} else {
			textBuffer.append(s);
		}

		try {
			// Text goes to the builder of the innermost open element.
			elementBuilders.lastElement().characters(buf, offset, len);
		} catch (TeamRepositoryException e) {
			throw new SAXException(e);
		}
	}

	@Override
    public void error(SAXParseException e) throws SAXParseException {
        throw e;
    }

    @Override
    public void warning(SAXParseException spe) throws SAXParseException {
        Exception cause = spe.getException();
        // With no wrapped exception, the parse exception itself becomes the status cause.
        if (cause == null)
            cause = spe;
        warnings.add(FileSystemStatusUtil.getStatusFor(IStatus.INFO, NLS.bind(Messages.LoadRuleHandler_0,
                spe.getSystemId(), spe.getLineNumber()), cause));
    }
}
