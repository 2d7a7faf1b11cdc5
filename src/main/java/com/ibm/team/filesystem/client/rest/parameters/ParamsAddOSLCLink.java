/*
 * Carries the arguments of a request that adds a link to a related artifact: a link type id in
 * service-id form with an optional instance id, a display label and icon, and the related
 * artifact's URI. It is filled either by the no-argument constructor or from a LinkTypeIdentifier,
 * and validate then requires the URI and the link type id.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.scm.common.links.LinkTypeIdentifier;

public class ParamsAddOSLCLink implements IValidatingParameterWrapper {

    public String linkTypeID;
    public String linkTypeInstanceId = null;
    public String linkTypeLabel;
    public String linkTypeIcon;
    public String relatedArtifactUri = null;


    public ParamsAddOSLCLink() {
        super();
    }

    /**
     * When linkTypeID is null, both linkTypeID and linkTypeInstanceId stay null, and validate then
     * checks linkTypeID as a required value. The label and icon are never set here.
     */
    public ParamsAddOSLCLink(LinkTypeIdentifier linkTypeID, String relatedArtifactUri) {
        super();
        if (linkTypeID != null) {
            this.linkTypeID = linkTypeID.toLinkServiceId();
            linkTypeInstanceId = linkTypeID.getInstanceId();
        }
        this.relatedArtifactUri = relatedArtifactUri;
    }

    @Override
    public void validate(String requestName, Object... parameterName) {
        // The URI is checked before the link type id, so when both are absent the URI is the one
        // reported.
        ParmValidation.requiredValue(relatedArtifactUri, requestName, parameterName, "relatedArtifactUri");
        ParmValidation.requiredValue(linkTypeID, requestName, parameterName, "linkTypeID");

    }

}
