// Stand-in for the process library: one entry of the report an advisor gives on an operation.
package com.ibm.team.process.common.advice;

public interface IReportInfo {
	/** @param severity an IStatus severity */
	void setSeverity(int severity);
}
