/*
 * Names a set of contributors in one repository by URL and item id strings. validate requires both
 * the URL and the id array. getTeamRepository and getContributorHandles both resolve against the
 * same repositoryUrl, so the handles belong to the repository the caller connects to.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public final class ParmsContributorList implements IValidatingParameterWrapper
{
    public String repositoryUrl;
    public String[] contributorItemIds;

    public ITeamRepository getTeamRepository() throws TeamRepositoryException {
        return CommonUtil.getTeamRepository(this.repositoryUrl);
    }

    public List<IContributorHandle> getContributorHandles() {
        // createHandles gives back a list of unspecified element type; the unchecked cast relies
        // on it building handles of the IContributor item type it was passed.
        @SuppressWarnings("unchecked")
        List<IContributorHandle> contributors = (List<IContributorHandle>)CommonUtil.createHandles(IContributor.ITEM_TYPE,
                                                                                                   this.repositoryUrl,
                                                                                                   this.contributorItemIds);
        return contributors;
    }

    @Override
    public void validate(String requestName, Object... objects) {
        ParmValidation.requiredValue(repositoryUrl, requestName, objects, "repositoryUrl");
        ParmValidation.requiredArray(contributorItemIds, requestName, objects, "contributorItemIds");
    }
}
