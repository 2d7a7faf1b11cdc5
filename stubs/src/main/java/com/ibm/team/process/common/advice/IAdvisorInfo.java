// Stand-in for the process library: a problem or exception an advisor reports, with its data.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfo extends IReportInfo {
	Object getProblemObject();

	void setProblemObject(Object problemObject);

	/** @param data a serialized description of the problem, for those who fix it */
	void setData(String data);
}
