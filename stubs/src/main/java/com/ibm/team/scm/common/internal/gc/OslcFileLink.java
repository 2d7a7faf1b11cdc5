// Stand-in for the source-control common library: a link of a file to an artifact, as shown to users.
package com.ibm.team.scm.common.internal.gc;

import java.net.URI;

public final class OslcFileLink {
	private final URI relatedArtifactUrl;
	private final String relationshipDisplayName;
	private final URI relationshipIcon;
	private final URI oslcRelationshipUri;
	private final Direction direction;

	private OslcFileLink(URI relatedArtifactUrl, String relationshipDisplayName, URI relationshipIcon, URI oslcRelationshipUri, Direction direction) {
		this.relatedArtifactUrl = relatedArtifactUrl;
		this.relationshipDisplayName = relationshipDisplayName;
		this.relationshipIcon = relationshipIcon;
		this.oslcRelationshipUri = oslcRelationshipUri;
		this.direction = direction;
	}

	public static OslcFileLink create(URI relatedArtifactUrl, String relationshipDisplayName, URI relationshipIcon, URI oslcRelationshipUri, Direction direction) {
		return new OslcFileLink(relatedArtifactUrl, relationshipDisplayName, relationshipIcon, oslcRelationshipUri, direction);
	}

	public URI getRelatedArtifactUrl() {
		return relatedArtifactUrl;
	}

	public String getRelationshipDisplayName() {
		return relationshipDisplayName;
	}

	public URI getRelationshipIcon() {
		return relationshipIcon;
	}

	public URI getOslcRelationshipUri() {
		return oslcRelationshipUri;
	}

	public Direction getDirection() {
		return direction;
	}
}
