// Stand-in for the repository common library: stored content and its properties.
package com.ibm.team.repository.common;

public interface IContent {
	/** @return the id of the stored bytes */
	UUID getContentId();

	/** @return the length of the content once its line delimiters are converted for this platform */
	long getEstimatedConvertedLength();
}
