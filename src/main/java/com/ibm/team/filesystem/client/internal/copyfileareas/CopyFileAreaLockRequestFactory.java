/*
 * Singleton factory, reached through the static instance because the constructor is private, that
 * turns each kind of lock request from the manager interface into a new request object. Shareable
 * paths become a PathLockRequest, a configuration set with an expand flag becomes a
 * GlobalConfigurationLockRequest, an area root with configurations and the flag becomes a
 * CopyFileAreaConfigurationLockRequest, and a set of area locations becomes a
 * CopyFileAreaRemovalLockRequest.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;

import java.util.Collection;
import java.util.Set;

public class CopyFileAreaLockRequestFactory implements ICopyFileAreaManager.ICopyFileAreaLockRequestFactory {
	public static final CopyFileAreaLockRequestFactory instance = new CopyFileAreaLockRequestFactory();

	private CopyFileAreaLockRequestFactory() {
	}

	@Override
	public ICopyFileAreaLockRequest getLockRequest(Collection<IShareable> pathsToLock) {
		return new PathLockRequest(pathsToLock);
	}

	@Override
	public ICopyFileAreaLockRequest getLockRequest(Set<? extends IConfigurationDescriptor> configurationsToLock, boolean isExpandedToIncludeEntireCopyFileArea) {
		return new GlobalConfigurationLockRequest(configurationsToLock, isExpandedToIncludeEntireCopyFileArea);
	}

	@Override
	public ICopyFileAreaLockRequest getLockRequest(ILocation copyFileAreaRoot, Set<? extends IConfigurationDescriptor> copyFileAreaConfigurationsToLock, boolean expandToIncludeEntireCopyFileArea) {
		return new CopyFileAreaConfigurationLockRequest(copyFileAreaRoot, copyFileAreaConfigurationsToLock, expandToIncludeEntireCopyFileArea);
	}

	@Override
	public ICopyFileAreaLockRequest getLockRequestForRemoval(Set<ILocation> cfas) {
		return new CopyFileAreaRemovalLockRequest(cfas);
	}
}
