// Stand-in for the source-control common library: the artifacts a versionable is linked to.
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.scm.common.internal.gc.OslcFileLink;

public final class RelatedArtifacts {
	private final List<OslcFileLink> relatedArtifacts;

	private RelatedArtifacts(List<OslcFileLink> relatedArtifacts) {
		this.relatedArtifacts = relatedArtifacts;
	}

	public static RelatedArtifacts create(List<OslcFileLink> relatedArtifacts) {
		return new RelatedArtifacts(relatedArtifacts);
	}

	public List<OslcFileLink> getRelatedArtifacts() {
		return relatedArtifacts;
	}
}
