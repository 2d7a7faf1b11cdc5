package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.transport.IParameterWrapper;

/**
 * This type is used to specify a list of magic patterns used to assign IDs to the encoding scheme used
 * to decode a file and the default mime-type assigned to the file.
 *
 *
 * @category SCM
 */
public class ParmsMagicList implements IValidatingParameterWrapper {

	/**
	 * The location of the magic file if one is used
	 */
	public String magicFileLocation;

	/**
	 * A list of magic entries to be used to match a file pattern.
	 */
	public ParmsMagicEntry[] entries;

	/**
	 * Set of accepted delimiters for generated contents (null is accepted as well)
	 */

	private final static String[] DELIMS = {
		"none",
		"cr",
		"crlf",
		"lf",
		"platform",
		null
	};

	/**
	 * This type is used to represent a single contents pattern for a given MIME type/encoding pair in a list of magic files.
	 *
	 *
	 * @category RCL
	 */
	public static class ParmsMagicEntry implements IParameterWrapper {

		/**
		 * The pattern used to identify the contents of the file which must be matched by the pattern.  This uses the common globbing format with limited asterisk(*) support.
		 */
		public String pattern;

		/**
		 * true if the case of the pattern should be ignored on both strings to be matched.
		 */
		public boolean ignoreCase;

		/**
		 * This is the mime type to assign to the file if the contents and pattern match.
		 */
		public String mimeType;

		/**
		 * Preferred EOL when creating new files. 
		 * If left null or "none", no conversion will be applied.
		 * Otherwise, apply requested EOL
		 */
		public String delim;

		/**
		 * This is the encoding scheme used to encode the file's contents.
		 */
		public String encoding;

		public ParmsMagicEntry(){}

		/**
		 * Create an instance of ParmsMagicEntry.
		 * @param pattern
		 * @param ignoreCase
		 * @param mimeType
		 * @param delim
		 * @param encoding
		 */
		public ParmsMagicEntry(String pattern, boolean ignoreCase, String mimeType, String delim, String encoding) {
			this.pattern = pattern;
			this.ignoreCase = ignoreCase;
			this.mimeType = mimeType;
			this.delim = delim;
			this.encoding = encoding;
		}

		public void validate(String request, Object... path) {
			ParmValidation.requiredValue(this.pattern, request, path, "pattern");
			// Null is listed in DELIMS, so an unset delim passes.
			ParmValidation.inEnum(this.delim, request, DELIMS, path, "delim");
		}

	}

	/**
	 * Create a new ParmsMagicList
	 * @param loc
	 * @param entries
	 */
	public ParmsMagicList(String loc, ParmsMagicEntry... entries) {
		this.magicFileLocation = loc;
		this.entries = entries;
	}

	public ParmsMagicList(){/*Used during deserialization*/}

	/*
	 * Validates and fixes this parameter wrapper
	 */
	@Override
	public void validate(String request, Object... path) {
		// A null entries array is accepted; a null element inside it would throw.
		if(this.entries == null){
			return;
		}
		int i = 0;
		for(ParmsMagicEntry entry : this.entries){
			// The index names the failing entry as entries[i] in error messages.
			entry.validate(request, path, "entries", i++);
		}
	}

}
