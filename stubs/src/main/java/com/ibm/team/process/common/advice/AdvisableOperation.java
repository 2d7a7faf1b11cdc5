// Stand-in for the process library: an operation whose advisors the process runs before it.
package com.ibm.team.process.common.advice;

public class AdvisableOperation {
	private final Object operationData;

	/** @param operationData what the operation works on, handed to its advisors */
	public AdvisableOperation(Object operationData) {
		this.operationData = operationData;
	}

	public Object getOperationData() {
		return operationData;
	}
}
