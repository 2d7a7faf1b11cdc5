// Stand-in for the source-control common library: a patch waiting in a workspace's accept queue.
package com.ibm.team.scm.common;

public interface IPatchChangeSetSource extends IChangeSetSource {
	ICurrentPatchInput getInput();
}
