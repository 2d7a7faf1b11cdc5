/*
 * Describes one page of component content in a workspace: the component, the page size, where the
 * page starts, the total size and a sync time. It can be built from fields, from an
 * IPageDescriptor or from a PageDescriptorDTO. getPageDescriptor turns it back into an
 * IPageDescriptor against the repository found by the workspace's URL. hasNextPage compares the
 * start index with the total to decide whether paging should continue.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.CommonUtil;
import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.filesystem.common.internal.rest.client.patch.PageDescriptorDTO;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IPageDescriptor;
import com.ibm.team.scm.common.internal.dto2.impl.PageDescriptorImpl;

public class ParmsIndexedPageDescriptor implements IValidatingParameterWrapper {
    
    /**
     * Starting index, total size and sync time keep their field defaults of 0.
     */
    public ParmsIndexedPageDescriptor(ParmsWorkspace workspace, String componentId, int pageSize) {
        this.workspace = workspace;
        this.componentId = componentId;
        this.pageSize = pageSize;
    }

    /**
     * The total size is not read from the descriptor and stays 0, so hasNextPage returns false for
     * a wrapper built this way.
     */
    public ParmsIndexedPageDescriptor(ParmsWorkspace workspace, IPageDescriptor pageDescriptor) {
        this.workspace = workspace;
        this.componentId = pageDescriptor.getComponent().getItemId().getUuidValue();
        this.startingIndex = pageDescriptor.getStartIndex();
        this.pageSize = pageDescriptor.getMaxPageSize();
        this.syncTime = pageDescriptor.getSyncTime();        
    }
    
    public ParmsIndexedPageDescriptor(PageDescriptorDTO pageDescriptorDTO) {
        this.workspace = new ParmsWorkspace(pageDescriptorDTO.getRepositoryURI(), pageDescriptorDTO.getWorkspaceID());
        this.componentId = pageDescriptorDTO.getComponentID();
        this.pageSize = pageDescriptorDTO.getMaxPageSize();
        this.startingIndex = pageDescriptorDTO.getStartIndex();
        this.totalSize = pageDescriptorDTO.getTotalSize();
        this.syncTime = pageDescriptorDTO.getSyncTime();    
    }

    public ParmsIndexedPageDescriptor() {
        // default constructor
    }

    public ParmsWorkspace workspace;    
    public String componentId;
    /**
     * An Integer, so a missing page size can be told apart from a set one during validation.
     */
    public Integer pageSize;
    public Long startingIndex = 0L;
    public Long totalSize = 0L ;
    public Long syncTime = 0L;
    
    
    @Override
    public void validate(String requestName, Object ... path) {
        ParmValidation.requiredValue(workspace, requestName, path, "workspace");
        ParmValidation.requiredValue(componentId, requestName, path, "componentId");
        ParmValidation.requiredValue(pageSize, requestName, path, "pageSize");
        // Sizes below 1 are rejected: a pageSize of 0 fails and 1 passes.
        if (pageSize.intValue() < 1) {
            throw new IllegalArgumentException(NLS.bind("{0} must be 1 or more for request {1}", "pageSize", new Object[] { requestName }));
        }
        if (startingIndex < 0) {
            throw new IllegalArgumentException(NLS.bind("{0} must be 0 or more for request {1}", "startingIndex", new Object[] { requestName }));
        }
    }
    
    public IPageDescriptor getPageDescriptor() throws TeamRepositoryException{
        ITeamRepository repo = CommonUtil.getTeamRepository(workspace.repositoryUrl);     
        IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(repo, UUID.valueOf(componentId), null);
        
        // The factory result is cast to PageDescriptorImpl because setting the sync time needs
        // that type.
        PageDescriptorImpl pageDescriptor = (PageDescriptorImpl)IPageDescriptor.FACTORY.initialize(workspace.getWorkspaceHandle(), componentHandle, startingIndex, pageSize);
        pageDescriptor.setSyncTime(syncTime);
        return pageDescriptor;
    }
    
    public boolean hasNextPage(){
        // True only when both values are present and the start lies below the total; with
        // startingIndex 40 and totalSize 100 it returns true, and with 100 and 100 it returns
        // false.
        if (startingIndex != null && totalSize != null){
            if (startingIndex < totalSize)
                return true;
            else 
                return false;
        }else
            return false;
    }

}
