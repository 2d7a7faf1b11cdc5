/*
 * Presents the unmodified state of a file as IUnmodifiedInfo. Name, executable flag, content type,
 * line delimiter and versionable are read from the original values held by an InverseFileItemInfo
 * on each call. Sandbox, context and component are returned exactly as passed to the constructor.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IUnmodifiedInfo;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;

public class UnmodifiedInfo implements IUnmodifiedInfo {

	private final Sandbox sandbox;
	private final IContextHandle ctx;
	private final IComponentHandle comp;
	private final InverseFileItemInfo info;

	public UnmodifiedInfo(Sandbox sandbox, IContextHandle ctx, IComponentHandle comp, InverseFileItemInfo info) {
		this.sandbox = sandbox;
		this.ctx = ctx;
		this.comp = comp;
		this.info = info;
	}

	@Override
	public String getName() {
		return info.getName();
	}

	@Override
	public boolean getExecutable() {
		return info.isOriginalExecutable();
	}

	@Override
	public String getContentType() {
		return info.getOriginalContentType();
	}

	@Override
	public FileLineDelimiter getLineDelimiter() {
		return info.getOriginalLineDelimiter();
	}

	@Override
	public ISandbox getSandbox() {
		return sandbox;
	}

	@Override
	public IContextHandle getContext() {
		return ctx;
	}

	@Override
	public IComponentHandle getComponent() {
		return comp;
	}

	@Override
	public IVersionableHandle getVersionable() {
		return info.getVersionableHandle();
	}
}
