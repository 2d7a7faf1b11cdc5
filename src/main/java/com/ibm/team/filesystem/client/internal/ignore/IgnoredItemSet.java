/*
 * Keeps, per sandbox, a disk-backed index of ignored items keyed by sandbox-relative path. An
 * ignored item is stored with isIgnored set and the number of items at and below it, and every
 * ancestor path up to the empty root path holds the summed counts of ignored items beneath it;
 * totalIgnored sums all ignored items. populateFrom scans breadth-first, asking the ignore manager
 * about each item and tallying an ignored folder's subtree instead of descending into it. Ignore
 * and unignore events from the manager are queued, applied by a background job, then re-sent with
 * a progress event to this set's own listeners.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.internal.repository.rcp.dbhm.DiskBackedHashMap;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

public class IgnoredItemSet implements IListener, IEventSource {

	/**
	 * Keys are stored compactly as a segment count followed by each segment in modified UTF-8, and
	 * values with standard Java serialization; readObject reverses writeObject, so the two must
	 * change together.
	 */
	private static class ItemSetDiskBackedHashMap extends DiskBackedHashMap<IRelativeLocation, IgnoreNode> {
		
		@Override
		protected long persistStream(ByteArrayOutputStream out)
				throws IOException {
			// Reserves exactly the buffered byte count in the heap, copies the bytes there and
			// returns the offset of the stored record.
			long offset = heap.allocate(out.size());
			out.writeTo(heap.getOutputStream(offset));
			return offset;
		}
		
		@Override
		protected long writeObject(Object o, final int flags) throws IOException {
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(out);
			// bit 1 of flags marks a key
			if((1 & flags) != 0) {
				IRelativeLocation path = (IRelativeLocation)o;
				// The count goes first so readObject knows how many segments follow; the path
				// a/b/c is written as 3, a, b, c.
				oos.writeInt(path.segmentCount());
				
				for(String part:path.segments()) {
					oos.writeUTF(part);
				}
			} else {
				// Values are IgnoreNode instances written whole, which is why IgnoreNode
				// implements Serializable.
				oos.writeObject(o);
			}
			oos.flush();
			return persistStream(out);
		}
		
		@Override
		protected Object readObject(InputStream in, final int flags) throws IOException, ClassNotFoundException {
			
			ObjectInputStream ois = new ObjectInputStream(in);
			if((1 & flags) != 0) {
				int partCount = ois.readInt();
				
				String[] parts = new String[partCount];
				for (int i = 0; i < parts.length; i++) {
					parts[i] = ois.readUTF();
				}
				
				// Rebuilds the key from its segments, so every key read back is a
				// RelativeLocation.
				return new RelativeLocation(parts);
			} else {
				return ois.readObject();
			}
		}
	}
	
	/**
	 * Carries the set's total ignored count as it stood when the event was queued.
	 */
	public static class IgnoredItemSetProgressEvent extends Event {
	    private static final long serialVersionUID = 7358376225299250693L;
        private final long ignored;
	    
	    public IgnoredItemSetProgressEvent(IEventSource eventSource, String eventType, long ignored) {
	        super(eventSource, eventType);
	        this.ignored = ignored;
	    }
	    
	    public long getIgnoreCount() {
	        return ignored;
	    }
	}
	
    public static final String PROGRESS = "progress";
    public static final String PROGRESS_COMPLETE = "complete";
    private final IIgnoreManager igMan;
	
    /**
     * Subscribes to every ignore event of the manager, so handleEvents receives the changes that
     * keep this set current.
     */
    public IgnoredItemSet(IIgnoreManager igMan) {
        this.igMan = igMan;
        igMan.addGenericListener(IIgnoreEvent.ALL_EVENTS, this);
    }
        
    /**
     * isIgnored is true only for an item registered as ignored itself. ignoreCount is the item
     * plus all its descendants for an ignored item, or the sum over the ignored items below it for
     * an ancestor.
     */
    private static class IgnoreNode implements Serializable {
        private static final long serialVersionUID = -3614816745843352370L;
        final boolean isIgnored;
        final long ignoreCount;
        
        public IgnoreNode(boolean isIgnored, long ignoreCount) {
            this.isIgnored = isIgnored;
            this.ignoreCount = ignoreCount;
        }
    }
    
    /**
     * One map per sandbox, created on the first registration in that sandbox; for a sandbox with
     * no map, queries return false or throw.
     */
    Map<ISandbox, ItemSetDiskBackedHashMap> ignoredItems = new HashMap<ISandbox, ItemSetDiskBackedHashMap>();

    static final long IS_IGNORED = -1;

    /**
     * Sum of the counts of all registered ignored items across sandboxes; register, deregister and
     * pruneIgnoredBelow keep it in step.
     */
    private long totalIgnored = 0;

    /**
     * Items are taken from the head and their children appended at the tail. An ignored item is
     * registered and its subtree is not queued, since its tally already counts every descendant; a
     * non-ignored item's children are queued. No completion event is sent here; populateFrom and
     * addIgnoredItems send it.
     */
    public void internalPopulateFrom(Collection<? extends IShareable> roots, IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress);
        LinkedList<IShareable> toVisit = new LinkedList<IShareable>();
        toVisit.addAll(roots);
        
        IShareable current;
        
        while ((current = toVisit.poll()) != null) {
            // Re-sized on every pass because the queue grows as folders are expanded; the extra 5
            // leaves room for the up to three child monitors this item takes.
            monitor.setWorkRemaining(toVisit.size() + 5);
            if (monitor.isCanceled())
                throw new OperationCanceledException();
            if (igMan.shouldBeIgnored(current, monitor.newChild(1))) {
                // An ignored file counts as 1; an ignored folder counts itself plus all its
                // descendants.
                long ignoredDescendents = 1;
                if (current.getResourceType(monitor.newChild(1)) == ResourceType.FOLDER) {
                    ignoredDescendents = tallyIgnoredSubtree(current, monitor.newChild(1));
                }
                register(current, ignoredDescendents);
                // Don't push its children, as they will be pruned
            } else {
                // Requires current to be a Shareable so its file storage can be listed.
                IFileStorage store = ((Shareable)current).getFileStorage();
                Collection<IFileStorage> children = store.getChildren(true, monitor.newChild(1));
                for (IFileStorage child : children) {
                    toVisit.add(child.getShareable());
                }
            }
        }
    }
    
    public void populateFrom(Collection<? extends IShareable> roots, IProgressMonitor progress) throws FileSystemException {
        internalPopulateFrom(roots, progress);
        dispatchProcessedEvent(PROGRESS_COMPLETE);
    }

    private void dispatchProcessedEvent(String type) {
        eventSource.queueEvent(new IgnoredItemSetProgressEvent(this, type, getTotalIgnored()));
    }
    
    /**
     * One folder on the tally stack: ignoredDescendents starts with the folder's direct child
     * count and later gains each subfolder's total through setParentTally.
     */
    private static class TallyParent {
        final IFileStorage store;
        long ignoredDescendents = 0;
        boolean visitedChildren = false;
        final TallyParent parent;
        
        public TallyParent(IFileStorage store, TallyParent parent) {
            this.store =  store;
            this.parent = parent;
        }
        
        public void setParentTally() {
            // Passing the total up is only valid after the children were expanded, since before
            // that the count is incomplete.
            Assert.isTrue(visitedChildren);
            
            if (parent != null) {
                parent.ignoredDescendents += ignoredDescendents;
            }
        }
    }

    /**
     * Iterative post-order walk. The head of toVisit is examined twice: first to count its
     * children and push its subfolders in front of it, then, once those are finished, to add its
     * total to its parent. Files are counted but never pushed. The result is all descendants plus
     * the root. Example: a root with files f1 and f2 and folder B holding f3 gets 3, B gets 1, B
     * adds 1 to the root for 4, and 4 + 1 = 5 is returned.
     */
    private long tallyIgnoredSubtree(IShareable ignoredRoot, IProgressMonitor monitor) throws FileSystemException {
        LinkedList<TallyParent> toVisit = new LinkedList<TallyParent>();
        toVisit.add(new TallyParent(((Shareable)ignoredRoot).getFileStorage(), null));
        
        SubMonitor progress = SubMonitor.convert(monitor, toVisit.size() * 3);
        while (true) {
            TallyParent current = toVisit.peek();
            progress.setWorkRemaining(toVisit.size() * 3);
            
            Assert.isNotNull(current);
            if (monitor.isCanceled()) throw new OperationCanceledException();
            // Only folders are ever pushed, and the single caller passes only a folder root, so
            // every entry should be a folder.
            Assert.isTrue(current.store.getShareable().getResourceType(progress.newChild(1)) == ResourceType.FOLDER);
            
            if (current.visitedChildren) {
                current.setParentTally();
                if (toVisit.size() == 1) {
                    // Only the root is left, so its total is final; the +1 counts the root itself.
                    return current.ignoredDescendents + 1;
                } else {
                    // Removes current, which is the head again because the subfolders pushed in
                    // front of it have all been popped.
                    toVisit.poll();
                }
            } else {
                current.visitedChildren = true;
                Collection<IFileStorage> children = current.store.getChildren(true, progress.newChild(1));
                // Counts every child, file or folder; each subfolder's own descendants arrive
                // later through setParentTally.
                current.ignoredDescendents += children.size();
                SubMonitor iterProgress = progress.newChild(1);
                iterProgress.setWorkRemaining(children.size());
                for (IFileStorage child : children) {
                    if (child.getShareable().getResourceType(iterProgress.newChild(1)) == ResourceType.FOLDER) { // no leaves
                        toVisit.addFirst(new TallyParent(child, current));
                    }
                }
            }
        }
    }
    
    /**
     * Stores the item as ignored with its count, then walks every ancestor up to the empty root
     * path. Each ancestor gets a new aggregate node, or the count is added to its existing node,
     * which keeps its isIgnored flag. Example: registering a/b with count 3 when a holds (false,
     * 2) gives a/b (true, 3) and a (false, 5), and the root path also gains 3.
     */
    private void register(IShareable current, long ignoredDescendents) {
        ISandbox shareRoot = current.getSandbox();
        IRelativeLocation localFullPath = current.getLocalPath();
        ItemSetDiskBackedHashMap shareItems = ignoredItems.get(shareRoot);
        // The new map reaches ignoredItems only through the put below.
        if (shareItems == null) shareItems = new ItemSetDiskBackedHashMap();
        shareItems.put(localFullPath, new IgnoreNode(true, ignoredDescendents));
        ignoredItems.put(shareRoot, shareItems);
        IRelativeLocation walker = localFullPath;
        // The test comes before taking the parent, so the empty path is reached and updated too.
        while (walker.segmentCount() > 0) {
            walker = walker.getParent();
            IgnoreNode node = shareItems.get(walker);
            if (node == null) {
                node = new IgnoreNode(false, ignoredDescendents);
            } else {
                node = new IgnoreNode(node.isIgnored, node.ignoreCount + ignoredDescendents);
            }
            shareItems.put(walker, node);
            ignoredItems.put(shareRoot, shareItems);
        }
        totalIgnored += ignoredDescendents;
    }
    
    /**
     * Undoes register: removes the item's node and subtracts its count from every ancestor,
     * dropping any ancestor whose count would fall to zero or below. The item is then rescanned,
     * so descendants that igMan still reports as ignored are registered again on their own. A
     * missing ancestor entry means the counts are out of step and raises IllegalStateException.
     */
    private void deregister(IShareable shareable, SubMonitor monitor) throws FileSystemException {
        Map<IRelativeLocation, IgnoreNode> shareItems = ignoredItems.get(shareable.getSandbox());
        IgnoreNode removed = shareItems.remove(shareable.getLocalPath());
        Assert.isNotNull(removed);
        IRelativeLocation walker = shareable.getLocalPath();
        // The do-while processes the first ancestor before testing; for a one-segment path like a,
        // only the empty root path is updated.
        do {
            walker = walker.removeLastSegments(1);
            IgnoreNode node = shareItems.get(walker);
            if (node == null)
                throw new IllegalStateException(NLS.bind(Messages.IgnoredItemSet_2, walker));
            else if (node.ignoreCount > removed.ignoreCount)
                shareItems.put(walker, new IgnoreNode(false, node.ignoreCount - removed.ignoreCount));
            else
                shareItems.remove(walker);
            
        } while(walker.segmentCount() > 0);
        totalIgnored -= removed.ignoreCount;
        internalPopulateFrom(Collections.singletonList(shareable), monitor);
    }
    
    /**
     * True if the item has any entry, meaning it is ignored or has ignored items beneath it.
     * Otherwise the nearest ancestor with an entry decides, and the result is true only if that
     * ancestor is itself ignored, since then its whole subtree is ignored. Example: with only a/b
     * ignored, a and a/b/c give true, while a/x gives false because its nearest entry, a, is an
     * aggregate.
     */
    public boolean hasIgnoredDescendents(IShareable shareable) {
        Map<IRelativeLocation, IgnoreNode> shareItems = ignoredItems.get(shareable.getSandbox());
        if (shareItems == null)
            return false;
        
        IRelativeLocation walker = shareable.getLocalPath();
        if (shareItems.get(walker) != null) return true;
        IgnoreNode node;
        do {
            if (walker.segmentCount() > 0)
                walker = walker.removeLastSegments(1);
            else
                return false;
            node = shareItems.get(walker);
        } while (node == null);
        return node.isIgnored;
    }
    
    /**
     * Each tracked item is deregistered and untracked ones are skipped, but a sandbox with no map
     * at all raises IllegalStateException.
     */
    public void removeIgnoredItems(Collection<IShareable> shareables, IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, shareables.size());
        for (IShareable shareable : shareables) { 
            Map<IRelativeLocation, IgnoreNode> shareItems = ignoredItems.get(shareable.getSandbox());
            if (shareItems == null)
                throw new IllegalStateException(NLS.bind(Messages.IgnoredItemSet_3, shareable.getSandbox().getRoot()));
            IgnoreNode node = shareItems.get(shareable.getLocalPath());
            // Skips only this shareable; later shareables in the collection are still processed.
            if (node == null)
                continue;
            
            deregister(shareable, monitor.newChild(1));
        }
        monitor.done();
    }
    
    /**
     * Runs before a newly ignored item is re-tallied; without it, the item's previously tracked
     * descendants would be counted both on their own and inside the new subtree tally. Nothing
     * happens if the item has no entry. The item's own entry stays and is overwritten by the
     * registration that follows.
     */
    private void pruneIgnoredBelow(IShareable shareable, IProgressMonitor monitor) throws FileSystemException {
        Map<IRelativeLocation, IgnoreNode> shareItems = ignoredItems.get(shareable.getSandbox());
        if (shareItems == null)
            return;
        IgnoreNode rootNode = shareItems.get(shareable.getLocalPath());
        if (rootNode == null)
            return;
        
        // Remove the entries of all tracked descendants
        LinkedList<IFileStorage> toPrune = new LinkedList<IFileStorage>();
        toPrune.add(((Shareable)shareable).getFileStorage());
        SubMonitor progress = SubMonitor.convert(monitor, toPrune.size());
        // Depth-first over the file tree, but only into children that had entries: an untracked
        // child cannot have tracked descendants, because register gives every ancestor of a
        // tracked item an entry.
        while (!toPrune.isEmpty()) {
            IFileStorage store = toPrune.poll();
            progress.setWorkRemaining(toPrune.size());
            Collection<IFileStorage> children = store.getChildren(true, progress.newChild(1));
            for (IFileStorage child : children) {
                IgnoreNode childNode = shareItems.remove(child.getShareable().getLocalPath());
                if (childNode == null) continue;
                toPrune.addFirst(child);
            }
        }
        
        // Fixup the parents of the pruned section as well
        long dec = rootNode.ignoreCount;
        // Example: folder d holds (false, 2) over two ignored files; each ancestor and
        // totalIgnored drop by 2 here, and internalPopulateFrom then adds d's full tally back.
        IRelativeLocation walker = shareable.getLocalPath();
        while (walker.segmentCount() > 0) {
            walker = walker.getParent();
            IgnoreNode node = shareItems.remove(walker);
            shareItems.put(walker, new IgnoreNode(false, node.ignoreCount - dec));
        }
        totalIgnored -= dec;
    }

    /**
     * For each item, checks that igMan agrees it is ignored, clears old entries below it, then
     * registers it afresh, using three units of progress per item. One completion event is sent
     * after all items.
     */
    public void addIgnoredItems(Collection<IShareable> newlyIgnored, IProgressMonitor progress) throws FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, newlyIgnored.size() * 3);
        for (IShareable shareable : newlyIgnored) {
           Assert.isTrue(igMan.shouldBeIgnored(shareable, monitor.newChild(1)));
           pruneIgnoredBelow(shareable, monitor.newChild(1));
           internalPopulateFrom(Collections.singletonList(shareable), monitor.newChild(1));
           monitor.worked(1);
        }
        dispatchProcessedEvent(PROGRESS_COMPLETE);
        monitor.done();
    }
    
    private final LinkedList<IEvent> eventList = new LinkedList<IEvent>();
    /**
     * Called by the ignore manager. Events are only queued here under the list lock and then
     * handled by eventProcessor, so the work runs on the job rather than on the calling thread.
     */
    public void handleEvents(@SuppressWarnings("rawtypes") List events) {
        synchronized (eventList) {
            eventList.addAll(events);
        }
        eventProcessor.schedule();
    }
    /**
     * Drains eventList one event at a time, holding the lock only to poll so that handleEvents can
     * keep adding meanwhile. Each event is applied and then forwarded unchanged to this set's
     * listeners. The finally block always sends a completion event with the current total, even on
     * failure. A FileSystemException stops the drain and returns an error status, leaving later
     * events queued until the job next runs.
     */
    Job eventProcessor = new Job(Messages.IgnoredItemSet_4) {
        protected IStatus run(IProgressMonitor progress) {
           SubMonitor monitor = SubMonitor.convert(progress);
           try {
               while (true) {
                   IIgnoreEvent event;
                   synchronized (eventList) {
                       // Resized on each poll, since events may arrive while the job runs.
                       monitor.setWorkRemaining(eventList.size());
                       event = (IIgnoreEvent) eventList.poll();
                   }
                   if (event == null) return Status.OK_STATUS;
                   process(event, monitor.newChild(1));
                   eventSource.queueEvent(event);
               }
           } catch (FileSystemException e1) {
               return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.IgnoredItemSet_5, e1);
           } finally {
               monitor.done();
               eventSource.queueEvent(new IgnoredItemSetProgressEvent(IgnoredItemSet.this, PROGRESS_COMPLETE, getTotalIgnored()));
           }
        }

        private void process(IIgnoreEvent event, SubMonitor monitor) throws FileSystemException {
            monitor.beginTask(null, 2);
            String type = event.getChangeType();
            // Other change types update nothing here, but run still forwards them.
            if ("ignore".equals(type)) {
                addIgnoredItems(event.getChanged(monitor.newChild(1)), monitor.newChild(1));
            } else if ("unignore".equals(type)) {
                removeIgnoredItems(event.getChanged(monitor.newChild(1)), monitor.newChild(1));
            }
        }
    };
    /**
     * Initialized after eventProcessor in field order; run only reads it once the job is
     * scheduled, which is after construction.
     */
    private final EventSource eventSource = new EventSource();
    
    public void addGenericListener(Object category, IListener listener) {
        eventSource.addGenericListener(category, listener);
    }

    public void addGenericListener(Object[] categories, IListener listener) {
        for (Object category : categories)
            addGenericListener(category, listener);
        
    }

    public void purgeGenericListener(IListener listener) {
        eventSource.purgeGenericListener(listener);
    }

    public void removeGenericListener(Object category, IListener listener) {
        eventSource.removeGenericListener(category, listener);
    }

    public long getTotalIgnored() {
        return totalIgnored;
    }

    /**
     * Returns the item's own count if it is ignored, or the aggregate sum for an ancestor path.
     * Throws for an untracked sandbox or for a path with no entry.
     */
    public long getIgnoredDescendentCount(IShareable shareable) {
        Map<IRelativeLocation, IgnoreNode> shareItems = ignoredItems.get(shareable.getSandbox());
        if (shareItems == null)
            throw new IllegalArgumentException(NLS.bind(Messages.IgnoredItemSet_6, shareable.getSandbox().getRoot()));
        IgnoreNode node = shareItems.get(shareable.getLocalPath());
        if (node == null)
            throw new IllegalArgumentException(NLS.bind(Messages.IgnoredItemSet_7, shareable.getLocalPath()));
        return node.ignoreCount;
    }
    
    /**
     * Returns false for an item that is itself ignored, since only strict ancestors count.
     * Otherwise the nearest ancestor with an entry decides, and an aggregate there means no
     * ignored ancestor. Unlike hasIgnoredDescendents, an untracked sandbox throws.
     */
    public boolean hasIgnoredAncestor(IShareable shareable) {
        Map<IRelativeLocation, IgnoreNode> shareItems = ignoredItems.get(shareable.getSandbox());
        if (shareItems == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.IgnoredItemSet_8, shareable.getSandbox().getRoot()));
        }
        
        IRelativeLocation walker = shareable.getLocalPath();
        IgnoreNode node = shareItems.get(walker);
        if (node != null && node.isIgnored) {
            return false;
        } 
        
        do {
            if (walker.segmentCount() > 0) {
                walker = walker.removeLastSegments(1);
            } else {
                return false;
            }
            node = shareItems.get(walker);
        } while (node == null);
        return node.isIgnored;
    }
}
