/*
 * Immutable key that pairs a sandbox root location with a path inside that sandbox, for use in
 * hash-based collections. Equality needs both parts to be equal, and the hash is computed once as
 * the sum of the two parts' hashes. The constructors derive the pair from a rule's root folder,
 * from a shareable's local path, or from explicit parts.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.ILocation;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;

public class PathPair {
	private final ILocation root;
	private final IRelativeLocation innerPath;
	private final int hash;

	public PathPair(IgnoreRule rule){
		root = rule.getFile().getSandbox().getRoot();
		// For a rule, the inner path is the folder that holds the ignore file, not the file's own
		// path.
		innerPath = rule.getRootShareableLocalPath();
		hash = root.hashCode() + innerPath.hashCode();
	}
	
	public PathPair(IShareable shareable){
		root = shareable.getSandbox().getRoot();
		innerPath = shareable.getLocalPath();
		hash = root.hashCode() + innerPath.hashCode();
	}
	
	public PathPair(ILocation	root, IRelativeLocation innerPath){
		this.root=root;
		this.innerPath=innerPath;
		hash = root.hashCode() + innerPath.hashCode();
	}
	
	@Override
	public int hashCode(){
		return hash;
	}
	
	@Override
	public boolean equals(Object o){
		if(o instanceof PathPair){ 
			PathPair other=(PathPair)o;
			// The cached hashes are compared first as a cheap rejection; equal hashes still
			// require both parts to be equal.
			if(hash == other.hash)
				if(getRoot().equals(other.getRoot()) && getInnerPath().equals(other.getInnerPath()))
					return true;	
		}
		return false;
	} 
	
	public ILocation getRoot(){
		return root;
	}
	public IRelativeLocation getInnerPath(){
		return innerPath;
	}
	
	/**
	 * returns a PathPair with this one's root and inner path, with segment 
	 * added to the end of it's inner path.
	 */
	public PathPair append(String segment){
		// Returns a new pair and leaves this one unchanged.
		return new PathPair(getRoot(), getInnerPath().append(segment));
	}

	
	/**
	 * if other is in this
	 */
	public boolean isPrefixOf(PathPair other){
		// A pair under a different sandbox root never counts as contained, even when the inner
		// paths match.
		if(root.equals(other.getRoot()) && innerPath.isPrefixOf(other.getInnerPath()))
			return true;
		return false;
	}
	
	public String toString(){
		return root + " -> " + innerPath; //$NON-NLS-1$
	}
}
