// Stand-in for the source-control common library: the stored content of a versionable state.
package com.ibm.team.scm.common;

public interface IVersionedContent {
	/** @return the hash the content is stored under */
	ContentHash getHash();
}
