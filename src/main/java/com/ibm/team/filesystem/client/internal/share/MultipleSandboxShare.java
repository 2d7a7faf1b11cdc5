/*
 * Holds one configuration, the set of sandboxes to share into, and a growing list of shareables to
 * share in all of those sandboxes.
 */
package com.ibm.team.filesystem.client.internal.share;

import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.operations.IMultipleSandboxShare;
import com.ibm.team.scm.client.internal.ConfigurationDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * This class represents a set of shares to be shared in multiple sandboxes
 */
public class MultipleSandboxShare implements IMultipleSandboxShare{
	
	private ConfigurationDescriptor configurationDescriptor;
	/**
	 * The set is kept as given and getSandboxes returns that same object.
	 */
	private Set<ISandbox> sandboxes;
	private ArrayList<IShareable> shareables;

	public MultipleSandboxShare(ConfigurationDescriptor configurationDescriptor, Set<ISandbox> sandboxes) {
		this.configurationDescriptor= configurationDescriptor;
		this.sandboxes=sandboxes;
		this.shareables= new ArrayList<IShareable>();
	}

	/**
	 * Appends without removing duplicates, so repeated calls add up.
	 */
	public void addShareables(Collection<IShareable> shareablesToShare) {
		this.shareables.addAll(shareablesToShare);
	}

	public ConfigurationDescriptor getConfiguration() {
		return configurationDescriptor;
	}

	public Collection<ISandbox> getSandboxes() {
		return sandboxes;
	}

	/**
	 * Returns the internal list itself, so changes a caller makes also change this share.
	 */
	public Collection<IShareable> getShareables() {
		return shareables;
	}

}
