// Stand-in for the process library: what collects the report of the advisors of an operation.
package com.ibm.team.process.common.advice;

public interface IAdvisorInfoCollector {
	IAdvisorInfo createProblemInfo(String summary, String description, String type);

	IAdvisorInfo createExceptionInfo(String summary, Throwable exception);

	void addInfo(IReportInfo info);

	void addInfos(IReportInfo[] infos);
}
