/*
 * Works out which locks an operation on a set of configurations needs, and checks whether those
 * locks are held now. addLocks adds the copy file area list read lock. Then, for each copy file
 * area holding each configuration, it adds either one GlobalCFALock per distinct area root or a
 * ComponentLock for that root, connection and component. validateLocks does the same area lookup
 * through the CopyFileAreaManager singleton and asks its batching lock whether each such lock is
 * held. Both methods give one progress unit to each configuration.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.scm.client.internal.IConfigurationDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * An {@link ICopyFileAreaLockRequest} for operations that read/write metadata
 * related to particular configurations
 */
public class GlobalConfigurationLockRequest extends CopyFileAreaLockRequest {
	
	/** The configurations that need locks */
	private final Collection<? extends IConfigurationDescriptor> configurationsToLock;
	
	/** Whether to expand the configuration locks to the entire copy file area */
	private final boolean expandToIncludeEntireCopyFileArea;
	
	/**
	 * Create a new request
	 * 
	 * @param configurationsToLock The configurations that need locks
	 * @param expandToIncludeEntireCopyFileArea Whether to expand the
	 * configuration locks to the entire copy file area
	 */
	public GlobalConfigurationLockRequest(Set<? extends IConfigurationDescriptor> configurationsToLock, boolean expandToIncludeEntireCopyFileArea) {
		// The caller's set is kept by reference, so the configurations in it when addLocks or
		// validateLocks runs are the ones locked or checked.
		this.configurationsToLock = configurationsToLock;
		this.expandToIncludeEntireCopyFileArea = expandToIncludeEntireCopyFileArea;
	}
	
	@Override
	public void addLocks(Set<? super AbstractLock> rules, IProgressMonitor monitor) throws FileSystemException {
		// Each configuration's area lookup is given newChild(1), so the total of size() units is
		// used up one per configuration.
		SubMonitor progress = SubMonitor.convert(monitor, configurationsToLock.size());
		// With no configurations no lock is added at all, not even the list read lock below.
		if(configurationsToLock.isEmpty()) {
			progress.done();
			return;
		}
		// Added once, before any per-area lock, whenever at least one configuration is given.
		rules.add(CFAListReadLock.INSTANCE);
		
		if(expandToIncludeEntireCopyFileArea) {
			// Roots already seen are skipped, so two configurations loaded in the same area root
			// give one GlobalCFALock, not two.
			Set<ILocation> cfaPaths = new HashSet<ILocation>();
			for(IConfigurationDescriptor d : configurationsToLock) {
				for(ICopyFileArea cfa : CopyFileAreaManager.instance.getCopyFileAreasForConfiguration(d, progress.newChild(1))) {
					ILocation root = cfa.getRoot();
					if(cfaPaths.add(root)) {
						rules.add(new GlobalCFALock(root));
					}
				}
			}
			
		} else {
			for(IConfigurationDescriptor d : configurationsToLock) {
				for(ICopyFileArea cfa : CopyFileAreaManager.instance.getCopyFileAreasForConfiguration(d, progress.newChild(1))) {
					ILocation root = cfa.getRoot();
					// The lock covers just this configuration's connection and component within
					// the area, so several configurations in one root give several component
					// locks.
					rules.add(new ComponentLock(root, d.getConnectionHandle(), d.getComponentHandle()));
				}
			}
		}
		
		progress.done();
	}
	
	@Override
	public boolean validateLocks(IProgressMonitor monitor) throws FileSystemException {
		// The same one unit per configuration as addLocks.
		SubMonitor progress = SubMonitor.convert(monitor, configurationsToLock.size());
		if(configurationsToLock.isEmpty()) {
			progress.done();
			return true;
		}
		
		// Every lock that addLocks would request must currently be held
		if(expandToIncludeEntireCopyFileArea) {
			Set<ILocation> cfaPaths = new HashSet<ILocation>();
			for(IConfigurationDescriptor d : configurationsToLock) {
				for(ICopyFileArea cfa : CopyFileAreaManager.instance.getCopyFileAreasForConfiguration(d, progress.newChild(1))) {
					ILocation root = cfa.getRoot();
					if(cfaPaths.add(root)) {
						// Stops at the first root whose whole-area lock is not held and returns
						// false without looking up the remaining configurations.
						if(!CopyFileAreaManager.instance.batchingLock.isLocked(new GlobalCFALock(root))) {
							progress.done();
							return false;
						}
					}
				}
			}			
		} else {
			for(IConfigurationDescriptor d : configurationsToLock) {
				for(ICopyFileArea cfa : CopyFileAreaManager.instance.getCopyFileAreasForConfiguration(d, progress.newChild(1))) {
					ILocation root = cfa.getRoot();
					// Any single area whose component lock is not held makes the whole request
					// invalid.
					if(!CopyFileAreaManager.instance.batchingLock.isLocked(new ComponentLock(root, d.getConnectionHandle(), d.getComponentHandle()))) {
						progress.done();
						return false;
					}
				}
			}
		}
		
		progress.done();
		return true;
	}
}
