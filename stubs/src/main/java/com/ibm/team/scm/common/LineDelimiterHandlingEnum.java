// Stand-in for the source-control common library: how a component's files have their line delimiters converted.
package com.ibm.team.scm.common;

public enum LineDelimiterHandlingEnum {
	/** Each file's line delimiter setting applies. */
	DEFAULT,
	/** No file has its line delimiters converted. */
	NONE
}
