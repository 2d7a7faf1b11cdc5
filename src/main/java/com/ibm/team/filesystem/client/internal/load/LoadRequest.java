/*
 * Carries one load request: which item of which component goes, over which connection, to which
 * path of which sandbox and under what name. It also carries flags that tell the load how to treat
 * reloads, nested shares and content that was not committed. The constructor turns a missing path
 * into an empty one and a missing name into an empty string, and it rejects paths outside the
 * sandbox. After construction only the reload flag can change.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collections;

/**
 * Identifies one item to load into a sandbox. Component and item match by item id, so distinct
 * handles for the same item compare equal. The reload and overwrite flags play no part in equality.
 */
public class LoadRequest implements ILoadRequest {
    private final ISandbox sandbox;
    private final IRelativeLocation relativeLoadPath;
    private final String alternativeName;
    private final IConnection connection;
    private final IComponentHandle component;
    private final IVersionableHandle itemToLoad;
    /**
     * The only field that is not final; it is left out of hashCode and equals.
     */
    private boolean isReloadRequest;
    private final boolean allowsNestedShares;
    private final boolean overwrite;

    public LoadRequest(ISandbox sandbox, IRelativeLocation relativeLoadPath, String alternativeName, IConnection connection, IComponentHandle component,
            IVersionableHandle itemToLoad, boolean isReloadRequest) {
        // This form allows neither nested shares nor overwriting.
        this(sandbox, relativeLoadPath, alternativeName, connection, component, itemToLoad, isReloadRequest, false, false);
    }

    /**
     * @param allowsNestedShares whether the item may be loaded inside or around shares and other
     *            requested items, overwriting what is there
     * @param overwrite whether content on disk at the load location that was not committed is
     *            overwritten by the load
     */
    public LoadRequest(ISandbox sandbox, IRelativeLocation relativeLoadPath, String alternativeName, IConnection connection, IComponentHandle component,
            IVersionableHandle itemToLoad, boolean isReloadRequest, boolean allowsNestedShares, boolean overwrite) {
        this.allowsNestedShares = allowsNestedShares;
        this.overwrite = overwrite;
        this.sandbox = sandbox;
        // A null or empty path becomes an empty location, so the field is never null after
        // construction.
        if (relativeLoadPath == null || relativeLoadPath.segmentCount() == 0)
            this.relativeLoadPath = new RelativeLocation(Collections.<String> emptyList());
        else {
            this.relativeLoadPath = relativeLoadPath;
            // Validate the relative load path
            ILocation fullPath = sandbox.getRoot().append(relativeLoadPath);
            // The sandbox root must be a prefix of the root plus the path, so a path that resolves
            // outside the sandbox throws IllegalArgumentException. A non-empty path also needs a
            // non-null sandbox at this point.
            if (!sandbox.getRoot().isPrefixOf(fullPath))
                throw new IllegalArgumentException("Invalid relative path " + relativeLoadPath); //$NON-NLS-1$
        }
        // No name and an empty name end up the same, and so compare equal.
        if (alternativeName == null)
            this.alternativeName = ""; //$NON-NLS-1$
        else
            this.alternativeName = alternativeName;

        this.connection = connection;
        this.component = component;
        this.itemToLoad = itemToLoad;
        this.isReloadRequest = isReloadRequest;
    }

    @Override
    public IComponentHandle getComponent() {
        return component;
    }

    @Override
    public IConnection getConnection() {
        return connection;
    }

    @Override
    public boolean isReloadRequest() {
        return isReloadRequest;
    }

    public void setReloadRequest(boolean reloadRequest) {
        // Changing this leaves the hash and equality unchanged, so a request already held in a
        // hash set can still be found.
        this.isReloadRequest = reloadRequest;
    }

    @Override
    public boolean allowsNestedShares() {
        return allowsNestedShares;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    @Override
    public String getAlternativeName() {
        return alternativeName;
    }

    @Override
    public ISandbox getSandbox() {
        return sandbox;
    }

    @Override
    public IRelativeLocation getRelativeLoadPath() {
        return relativeLoadPath;
    }

    @Override
    public IVersionableHandle getVersionableToLoad() {
        return itemToLoad;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Component and item are hashed by item id, because equals compares them by item id, so
        // distinct handles of one item hash alike; sandbox and path are hashed by their strings.
        result = prime * result + ((sandbox == null) ? 0 : sandbox.toString().hashCode());
        result = prime * result + ((relativeLoadPath == null) ? 0 : relativeLoadPath.toString().hashCode());
        result = prime * result + ((alternativeName == null) ? 0 : alternativeName.toString().hashCode());
        result = prime * result + ((component == null) ? 0 : component.getItemId().hashCode());
        result = prime * result + ((connection == null) ? 0 : connection.hashCode());
        result = prime * result + ((itemToLoad == null) ? 0 : itemToLoad.getItemId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: an instance of a subclass never equals a LoadRequest, unlike the
        // instanceof test in RelativeLocation.
        if (getClass() != obj.getClass())
            return false;
        LoadRequest other = (LoadRequest) obj;
        if (alternativeName == null) {
            if (other.alternativeName != null)
                return false;
        } else if (!alternativeName.equals(other.alternativeName))
            return false;
        if (component == null) {
            if (other.component != null)
                return false;
        } else if (!component.sameItemId(other.component))
            return false;
        if (connection == null) {
            if (other.connection != null)
                return false;
        } else if (!connection.equals(other.connection))
            return false;
        if (sandbox == null) {
            if (other.sandbox != null)
                return false;
        } else if (other.sandbox == null) {
            return false;
        } else if (!sandbox.equals(other.sandbox))
            return false;
        if (itemToLoad == null) {
            if (other.itemToLoad != null)
                return false;
        } else if (!itemToLoad.sameItemId(other.itemToLoad)) {
            return false;
        }
        // The path is never null once constructed, so only the last branch compares; for a
        // RelativeLocation that comparison is segment by segment and case sensitive.
        if (relativeLoadPath == null) {
            if (other.relativeLoadPath != null)
                return false;
        } else if (other.relativeLoadPath == null) {
            return false;
        } else if (!relativeLoadPath.equals(other.relativeLoadPath))
            return false;
        // Reached only when all six fields match; allowsNestedShares is left out of equality along
        // with the reload and overwrite flags.
        return true;
    }
}
