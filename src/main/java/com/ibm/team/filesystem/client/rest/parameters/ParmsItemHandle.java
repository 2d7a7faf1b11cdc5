/*
 * Converts an item handle into three strings, the item UUID, the type name and the type namespace,
 * and back again. validate requires all three, and getItemHandle rebuilds a handle by looking the
 * type up in the item type registry.
 */
package com.ibm.team.filesystem.client.rest.parameters;

import com.ibm.team.filesystem.client.internal.rest.IValidatingParameterWrapper;
import com.ibm.team.filesystem.client.internal.rest.ParmValidation;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public class ParmsItemHandle implements IValidatingParameterWrapper {
    public String itemId;
    public String itemTypeName;
    public String itemTypeNamespace;

    public ParmsItemHandle() {
        // default constructor
    }

    public ParmsItemHandle(IItemHandle handle) {
        itemId = handle.getItemId().getUuidValue();
        itemTypeName = handle.getItemType().getName();
        itemTypeNamespace = handle.getItemType().getNamespaceURI();
    }
    
    @Override
    public void validate(String requestName, Object ... path) {
        ParmValidation.requiredValue(itemId, requestName, path, "itemId");
        ParmValidation.requiredValue(itemTypeName, requestName, path, "itemType");
        ParmValidation.requiredValue(itemTypeNamespace, requestName, path, "itemNamespace");
    }
    
    public IItemHandle getItemHandle() throws TeamRepositoryException{
        // Returns null instead of building a handle when any part is missing, so it can be called
        // on a wrapper that has not been validated.
        if (itemId == null || itemTypeName == null || itemTypeNamespace == null)
            return null;
        UUID uuid = UUID.valueOf(itemId);
        IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemTypeName, itemTypeNamespace);
        // A type name and namespace pair unknown to the registry also yields null rather than an
        // exception.
        if (type == null)
            return null;
        IItemHandle handle = type.createItemHandle(uuid, null);
        return handle;
        
    }
}
