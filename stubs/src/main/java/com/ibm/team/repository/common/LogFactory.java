// Stand-in for the repository common library: hands out the logs of the commons-logging library.
package com.ibm.team.repository.common;

import org.apache.commons.logging.Log;

public class LogFactory {
	public static Log getLog(String name) {
		return org.apache.commons.logging.LogFactory.getLog(name);
	}
}
