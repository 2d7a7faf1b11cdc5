/*
 * Collects why one load request cannot be loaded at its target: overlapping sandboxes, overlapping
 * load requests, overlapping shares, and an item already present at the location. Each add or set
 * call records the conflicting object and also appends an error status whose message names it, so
 * the reason list grows along with the collections. getStatus builds a multi-status whose message
 * names the request's full target path and whose children are those reasons in the order they were
 * added. With no reasons, it returns a multi-status with no children. The getters hand out
 * read-only views of the collections.
 */
package com.ibm.team.filesystem.client.internal.load;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.operations.IInvalidLoadLocation;
import com.ibm.team.filesystem.client.operations.ILoadRequest;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class InvalidLoadLocation implements IInvalidLoadLocation {

    private Collection<ISandbox> sandboxesOverlapped;
    private ILoadRequest loadRequest;
    private Collection<ILoadRequest> loadRequestsOverlapped;
    private IShareable presentLoadLocation;
    private Collection<IShare> sharesOverlapped;
    private List<IStatus> failureReasons;

    public InvalidLoadLocation(ILoadRequest loadRequest) {
        this.loadRequest = loadRequest;
        sandboxesOverlapped = new ArrayList<ISandbox>(2);
        loadRequestsOverlapped = new ArrayList<ILoadRequest>(2);
        sharesOverlapped = new ArrayList<IShare>(2);

        failureReasons = new ArrayList<IStatus>(2);
    }

    /**
     * Adds one reason for each sandbox, naming its root; an empty collection adds nothing.
     */
    public void addCopyFileAreaPaths(Collection<ISandbox> sandboxes) {
        for(ISandbox sandbox: sandboxes)
            failureReasons.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.InvalidLoadLocation_1, sandbox.getRoot().toString()), null));

        sandboxesOverlapped.addAll(sandboxes);
    }

    /**
     * Every overlapping request adds the same generic message, which does not name the request.
     */
    public void addOverlappingLoadRequests(ILoadRequest loadRequests) {
        failureReasons.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.InvalidLoadLocation_2, null));

        loadRequestsOverlapped.add(loadRequests);
    }

    public void addOverlappingShare(IShare share) {
        failureReasons.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.InvalidLoadLocation_3, share.getPath().toString()), null));

        sharesOverlapped.add(share);
    }

    /**
     * Each call adds another reason but keeps only the latest shareable, so two calls leave two
     * reasons and one stored location.
     */
    public void setPresentLoadLocation(IShareable shareable) {
        failureReasons.add(FileSystemStatusUtil.getStatusFor(IStatus.ERROR, NLS.bind(Messages.InvalidLoadLocation_4, shareable.getFullPath().toString()), null));

        presentLoadLocation = shareable;
    }

    @Override
    public Collection<ISandbox> getSandboxesOverlapped() {
        return Collections.unmodifiableCollection(sandboxesOverlapped);
    }

    @Override
    public ILoadRequest getLoadRequest() {
        return loadRequest;
    }

    @Override
    public Collection<ILoadRequest> getLoadRequestsOverlapped() {

        return Collections.unmodifiableCollection(loadRequestsOverlapped);
    }

    @Override
    public IShareable getPresentLoadLocation() {
        return presentLoadLocation;
    }

    @Override
    public Collection<IShare> getSharesOverlapped() {
        return Collections.unmodifiableCollection(sharesOverlapped);
    }


    public IStatus getStatus() {
        // The target path is the sandbox root, then the relative load path, then the alternative
        // name.
        String mainReason = NLS.bind(Messages.InvalidLoadLocation_0, loadRequest.getSandbox().getRoot().append(loadRequest.getRelativeLoadPath()).append(loadRequest.getAlternativeName()));
        MultiStatus result = new MultiStatus("com.ibm.team.filesystem.client", 0, mainReason, null); //$NON-NLS-1$

        for(IStatus reason : failureReasons )
            result.add(reason);

        return result;
    }

}
