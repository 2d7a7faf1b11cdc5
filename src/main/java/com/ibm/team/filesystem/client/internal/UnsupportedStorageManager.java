/*
 * Implements the storage manager contract for a storage type that has no real support: each
 * mutator, content-examiner, storage-resolution and EFS query throws IllegalStateException instead
 * of doing work. The only method that returns normally is supportsNonHierarchicalStorage. Callers
 * get instances through getInstance, since the constructor is private.
 */
package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.copyfileareas.ICopyFileArea;
import com.ibm.team.filesystem.client.internal.load.UpdateMutator;
import com.ibm.team.filesystem.client.internal.operations.ILoadMutator;
import com.ibm.team.filesystem.client.operations.IDownloadListener;
import com.ibm.team.filesystem.client.operations.LoadDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemUpdateReport;

import java.util.Collection;

public class UnsupportedStorageManager implements IStorageManager {

	@Override
	public ILoadMutator getLoadMutator(ISandbox sandbox, LoadDilemmaHandler loadProblemHandler) {
		// Throws rather than returning null, so a caller fails at this point instead of later when
		// it uses the mutator.
		throw new IllegalStateException("Unsupported storage type");
	}
	
	@Override
	public UpdateMutator getUpdateMutator(IConnection connection, Collection<IComponentStateSummary> componentStatesBefore, Collection<IComponentStateSummary> componentStatesAfter, FileAreaUpdateReport updates, Collection<IItemUpdateReport> rawUpdates, Collection<ICopyFileArea> copyFileAreasToUpdate, UpdateDilemmaHandler dilemmaHandler, IDownloadListener downloadMonitor) {
		throw new IllegalStateException("Unsupported storage type");
	}
	
	@Override
	public boolean hasEFSSupport(ISandbox sandbox) {
		// Even this yes/no query throws instead of answering false, so callers cannot use it to
		// probe for support.
		throw new IllegalStateException("Unsupported storage type");
	}

	@Override
	public void resolveFileStorage(FileStorageWrapper fileStorage, ResourceType resourceType) {
		throw new IllegalStateException("Unsupported storage type");
	}
	
	@Override
	public void resolveLocalFileStorage(FileStorageWrapper fileStorage, ResourceType resourceType) {
		throw new IllegalStateException("Unsupported storage type");
	}
	
	@Override
	public IContentExaminer getContentExaminer(IShareable shareable) {
		throw new IllegalStateException("Unsupported storage type");
	}
	
	@Override
	public boolean supportsNonHierarchicalStorage() {
		// Reports true with no condition, and it does not throw like the other methods.
		return true;
	}

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private UnsupportedStorageManager() {
	
	}

	public static IStorageManager getInstance() {
		// Builds a new object on every call rather than reusing one, so two calls never return the
		// same instance.
		return new UnsupportedStorageManager();
	}
}
