// Stand-in for the foundation library: a text held as XML markup, with its plain-text reading.
package com.ibm.team.foundation.common.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XMLString {
	private static final Pattern TAG = Pattern.compile("<[^>]*>"); //$NON-NLS-1$
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos);"); //$NON-NLS-1$

	private final String xmlText;

	private XMLString(String xmlText) {
		this.xmlText = xmlText;
	}

	public static XMLString createFromXMLText(String xmlText) {
		return new XMLString(xmlText);
	}

	public static XMLString createFromPlainText(String plainText) {
		return new XMLString(plainText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}


	/** @return the text with its markup removed and its entities replaced by their characters */
	public String getPlainText() {
		Matcher m = ENTITY.matcher(TAG.matcher(xmlText).replaceAll("")); //$NON-NLS-1$
		StringBuilder plain = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			int c = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : e.startsWith("#") ? Integer.parseInt(e.substring(1)) //$NON-NLS-1$ //$NON-NLS-2$
					: "amp".equals(e) ? '&' : "lt".equals(e) ? '<' : "gt".equals(e) ? '>' : "quot".equals(e) ? '"' : '\''; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			m.appendReplacement(plain, Matcher.quoteReplacement(new String(Character.toChars(c))));
		}
		return m.appendTail(plain).toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XMLString && ((XMLString) obj).xmlText.equals(xmlText);
	}

	@Override
	public int hashCode() {
		return xmlText.hashCode();
	}

	@Override
	public String toString() {
		return xmlText;
	}
}
