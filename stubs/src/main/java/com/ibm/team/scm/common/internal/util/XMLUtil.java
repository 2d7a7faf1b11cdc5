// Stand-in for the source-control common library: XML parser factories safe from external entities.
package com.ibm.team.scm.common.internal.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class XMLUtil {
	private XMLUtil() {
	}

	/** @return a factory whose parsers refuse document types */
	public static DocumentBuilderFactory getSecureDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = getSecureDocumentBuilderFactoryForDTD();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		return factory;
	}

	/** @return a factory whose parsers accept document types but load no external entity or DTD */
	public static DocumentBuilderFactory getSecureDocumentBuilderFactoryForDTD() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}
}
