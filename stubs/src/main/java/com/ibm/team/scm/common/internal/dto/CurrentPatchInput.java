// Stand-in for the source-control common library: the state changes a new current patch is made of.
package com.ibm.team.scm.common.internal.dto;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.ICurrentPatchInput;
import com.ibm.team.scm.common.IVersionableChangeInput;
import com.ibm.team.scm.common.IVersionableHandle;

public class CurrentPatchInput implements ICurrentPatchInput {
	private final List<IVersionableChangeInput> changes = new ArrayList<>();

	public void applyStateChange(IVersionableHandle versionable, UUID before, UUID after) {
		for (int i = 0; i < changes.size(); i++) {
			IVersionableChangeInput change = changes.get(i);
			if (change.getVersionable().sameItemId(versionable)) {
				changes.set(i, new VersionableChangeInput(versionable, change.getBeforeStateId(), after));
				return;
			}
		}
		changes.add(new VersionableChangeInput(versionable, before, after));
	}

	public boolean hasStateChange(IVersionableHandle versionable) {
		return changes.stream().anyMatch(change -> change.getVersionable().sameItemId(versionable));
	}

	public List<IVersionableChangeInput> getChanges() {
		return changes;
	}
}
