/*
 * Pairs a load request that failed validation with the reason it was rejected and a status
 * carrying the message. It implements the entries ILoadEvaluator.getInvalidLoadRequests returns,
 * and its fields are set once in the constructor and only read afterwards.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.operations.IInvalidLoadRequest;
import com.ibm.team.filesystem.client.operations.ILoadRequest;

import org.eclipse.core.runtime.IStatus;

public class InvalidLoadRequest implements IInvalidLoadRequest {
    private ILoadRequest request;
    private InvalidLoadRequestReason reason;
    private IStatus msg;

    public InvalidLoadRequest (ILoadRequest request, InvalidLoadRequestReason reason, IStatus msg) {
        this.request = request;
        this.reason = reason;
        this.msg = msg;
    }

    public ILoadRequest getInvalidRequest() {
        return request;
    }

    public InvalidLoadRequestReason getReason() {
        return reason;
    }

    public IStatus getStatus() {
        return msg;
    }
}
