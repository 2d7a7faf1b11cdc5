package com.ibm.team.filesystem.client.internal.namespace.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import com.ibm.team.filesystem.client.SandboxTestSupport;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;

/** The listeners of the live repository context, which keeps its observed states in an ItemListenerMap. */
public class ItemListenerMapTest {
	@Rule
	public SandboxTestSupport support = new SandboxTestSupport();

	/** Once the context has read an observed item's state, the next change of the item is told to its listener. */
	@Test
	public void changeAfterReadingTheStateNotifies() throws Exception {
		RepositoryContext context = new RepositoryContext(support.repo);
		ItemId<IWorkspace> workspace = new ItemId<IWorkspace>(support.workspace.getResolvedWorkspace());
		List<Object> told = new ArrayList<Object>();
		// Records the source of each notification.
		context.addListener(workspace, (source, property) -> told.add(source));
		// The state is read first, since notification follows only a prior read.
		context.getStates(Collections.singletonList(workspace), false, null);
		support.workspace.setName("renamed", null); //$NON-NLS-1$
		// Exactly one notification, with the workspace id as its source.
		assertEquals(Collections.singletonList(workspace), told);
	}
}
