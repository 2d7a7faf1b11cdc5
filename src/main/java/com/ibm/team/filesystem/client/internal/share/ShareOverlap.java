/*
 * For one shareable root in a given connection and component, collects the other share roots and
 * existing shares it overlaps. Callers add overlaps through the two add methods and read them back
 * through the getters.
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.IShareOverlap;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * This class represents the overlap status of a share root. It records the share roots and shares that this root overlaps.
 */
public class ShareOverlap implements IShareOverlap{

	private IShareable shareableRoot;
	
	private IConnection connection;

	private IComponentHandle componentHandle;

	/**
	 * Hash sets, so adding the same overlap twice keeps it once, judged by the elements' equals
	 * and hashCode.
	 */
	private HashSet<IShareable> overlappingShareRoots;

	private HashSet<IShare> overlappingShares;

	public ShareOverlap(IConnection connection, IComponentHandle componentHandle, IShareable shareableRoot){
		this.connection= connection;
		this.componentHandle=componentHandle;
		this.shareableRoot = shareableRoot;
		
		overlappingShareRoots = new HashSet<IShareable>();
		
		overlappingShares = new HashSet<IShare>();
	}

	public IComponentHandle getComponent(){
		return componentHandle;
	}

	public IConnection getConnection() {
		return connection;
	}

	/**
	 * Returns a read-only view of the live set: later additions show up in it, but callers cannot
	 * change it.
	 */
	public Collection<IShareable> getOverlappingShareRoots(){
		return Collections.unmodifiableCollection(overlappingShareRoots);
	}

	public Collection<IShare> getOverlappingShares() {
		return Collections.unmodifiableCollection(overlappingShares);
	}

	public IShareable getShareRoot(){
		return shareableRoot;
	}

	public void addShareRootOverlap(IShareable shareableOverlapped){
		overlappingShareRoots.add(shareableOverlapped);
	}
	
	public void addShareOverlap(IShare shareOverlapped){
		overlappingShares.add(shareOverlapped);
	}
}
