// Stand-in for the source-control common library: joins pages of lock search results.
package com.ibm.team.scm.common.internal.util;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.ILockSearchResult2;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.StreamLockReport;
import com.ibm.team.scm.common.internal.dto.impl.ComponentReport;

public final class LockSearchUtil {
	private LockSearchUtil() {
	}

	/**
	 * @param result the results so far, or null
	 * @return the locks of both, merged stream by stream and component by component, with the next
	 *         page of the page added
	 */
	public static ILockSearchResult2 apppendLockPage(ILockSearchResult2 result, ILockSearchResult2 page) {
		List<IStreamLockReport> reports = new ArrayList<>();
		if (result != null) {
			reports.addAll(result.getReports());
		}
		for (IStreamLockReport next : page.getReports()) {
			int index = indexOfStream(reports, next);
			if (index < 0) {
				reports.add(next);
			} else {
				List<IComponentLockReport> components = new ArrayList<>(reports.get(index).getComponentLocks());
				for (IComponentLockReport component : next.getComponentLocks()) {
					int at = indexOfComponent(components, component);
					if (at < 0) {
						components.add(component);
					} else {
						List<IVersionableLock> locks = new ArrayList<>(components.get(at).getLocks());
						locks.addAll(component.getLocks());
						components.set(at, new ComponentReport(component.getComponent(), locks));
					}
				}
				reports.set(index, new StreamLockReport(next.getStream(), components));
			}
		}
		return new LockSearchResult(reports, page.getNextFetchDescriptor());
	}

	private static int indexOfStream(List<IStreamLockReport> reports, IStreamLockReport report) {
		for (int i = 0; i < reports.size(); i++) {
			if (reports.get(i).getStream().sameItemId(report.getStream())) {
				return i;
			}
		}
		return -1;
	}

	private static int indexOfComponent(List<IComponentLockReport> reports, IComponentLockReport report) {
		for (int i = 0; i < reports.size(); i++) {
			if (reports.get(i).getComponent().sameItemId(report.getComponent())) {
				return i;
			}
		}
		return -1;
	}
}
