/*
 * Stores content under paths of elements in a tree where a stored path covers everything beneath
 * it. put ignores a path that runs through an already stored node, and replaces the whole stored
 * subtree when a path ends on an inner node. Each node counts the stored values at or below it,
 * and addUpToRoot keeps those counts current, so size reads the root count without walking.
 * TreeIterator walks depth-first with a stack of child iterators and yields only nodes that hold
 * data, in HashMap order.
 */
package com.ibm.team.filesystem.client.internal.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

public class RationalizingTree <PathElement, Content> implements Iterable<Content> {
	/**
	 * descendents counts the stored values at or below this node, including the node's own.
	 * hasData tells a stored null apart from no value at all.
	 */
	private class TreeNode {
		final HashMap<PathElement,TreeNode> children=new HashMap<PathElement, TreeNode>();
		Content data;
		boolean hasData=false;
		final TreeNode parent;
		int descendents=0;
		
		TreeNode(TreeNode parent) {
			this.parent=parent;
		}
	}
	
	private final TreeNode root=new TreeNode(null);


	/**
	 * Walks the path from the root, so an empty path stores at the root itself. Putting the same
	 * stored path again replaces its content and leaves the counts unchanged.
	 */
	public void put(PathElement[] path, Content data) {
		TreeNode node=root;
		
		//walk down from the root along the path
		for (int i=0;i<path.length;i++) {
			if(node.hasData) {
				//A path to your root already exists, no reason to add yours
				return;
			} else {
			
			
				// At the first missing element, extendTree builds one new node for each remaining
				// element and stores the content at the last one.
				TreeNode nextNode=node.children.get(path[i]);
				
				if(nextNode==null) {
					extendTree(path, i, node, data);
					return;
				}
				node=nextNode;
			}
		}
		
		//Replace any children with our data
		node.children.clear();
		node.hasData=true;
		node.data=data;
		
		
		// The node's old count is replaced by one. With 3 stored values below it, delta is -(3-1)
		// = -2. On an existing leaf delta is 0, and on an empty root reached by an empty path it
		// is +1.
		addUpToRoot(node, -1*(node.descendents-1));

		return;
	}


	private void extendTree(PathElement[] path, int i, TreeNode node,
			Content data) {
		for(;i<path.length;i++) {
			TreeNode newNode = new TreeNode(node);
			node.children.put(path[i], newNode);
			node=newNode;
		}
		node.hasData=true;
		node.data=data;
		
		addUpToRoot(node, 1);
	}


	/**
	 * The do-while adjusts the node itself even when that node is the root.
	 */
	private void addUpToRoot(TreeNode node, int delta) {
		//add delta to this node's and all its ancestors' descendents
		do {
			node.descendents+=delta;
			node=node.parent;
		} while(node!=null);
	}
	
	public int size() {
		if(root==null) {
			return 0;
		} else {
			return root.descendents;
		}
	}
	

	public Iterator<Content> iterator() {
		return new TreeIterator();
	}

	private class TreeIterator implements Iterator<Content> {

		/**
		 * The root is the first value only when an empty path was stored; otherwise the walk finds
		 * the first stored node.
		 */
		public TreeIterator() {
			current=root;
			iterators.push(root.children.values().iterator());
			if(!root.hasData) {
				walkToNextValue();
			}
		}
		
		Stack<Iterator<TreeNode>> iterators=new Stack<Iterator<TreeNode>>();
		TreeNode current;
		
		public boolean hasNext() {
			if(current!=null) {
				return true;
			} else {
				return false;
			}
		}

		public Content next() {
			if(current==null) {
				throw new NoSuchElementException();
			}
			
			Content toReturn=current.data;
			
			walkToNextValue();
			
			return toReturn;
		}

		/**
		 * Advances depth-first, descending through nodes without data and stopping at the next
		 * node with data. An emptied stack means the walk is over and current becomes null.
		 */
		private void walkToNextValue() {
			TreeNode nextNode=null;
			
			while(!iterators.isEmpty()) {
				
				if(iterators.peek().hasNext()) {
					nextNode=iterators.peek().next();
					
					if(nextNode.hasData) {
						//We have to stop here
						break;
					} else {
						//We have to descend into the children
						iterators.push(nextNode.children.values().iterator());
					}
				} else {
					iterators.pop();
				}
			}
			
			if(!iterators.isEmpty()) {
				assert nextNode.children.size()==0;
				current=nextNode;
			} else {
				current=null;
			}
		}

		/**
		 * Removal is not supported by this iterator.
		 */
		public void remove() {
			throw new IllegalStateException();
		}
		
		/**
		 * Nodes do not keep their own key, so this finds at each level the key under which the
		 * parent holds the node. It must be called only while hasNext is true.
		 */
		public String currentPath() {
			LinkedList<String> names = new LinkedList<String>();
			TreeNode node = current;
			while(node != null && node.parent != null) {
				boolean matched = false;
				for(Map.Entry<PathElement, TreeNode> entry : node.parent.children.entrySet()) {
					if(entry.getValue() == node) {
						names.add(entry.getKey().toString());
						node = node.parent;
						matched = true;
						break;
					}
				}
				if(!matched) {
					throw new IllegalStateException();
				}
			}
			Collections.reverse(names);
			return names.toString() + " => " + current.data;
		}
	}
	
	@Override
	public String toString() {
		TreeIterator iter = new TreeIterator();
		StringBuffer buf = new StringBuffer();
		buf.append('[');
		while(iter.hasNext()) {
			// currentPath is read before next because next moves current on.
			buf.append(iter.currentPath());
			iter.next();
			if(iter.hasNext()) {
				buf.append(", ");
			}
		}
		buf.append("]");
		return buf.toString();
	}

}
