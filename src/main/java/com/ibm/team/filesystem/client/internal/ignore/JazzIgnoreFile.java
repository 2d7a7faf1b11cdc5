package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.operations.IgnoreFileAgeDBHM.DateStamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An ignore rule is a pattern and a path.
 * An ignore file is a list of ignore rules and an ignore file location.
 * 
 * Note: This object must be thread safe.
 */
public class JazzIgnoreFile {


	public final static String PROP_IGNORE_LOCAL = "core.ignore"; //$NON-NLS-1$
	public final static String PROP_IGNORE_GLOBAL = "core.global.ignore"; //$NON-NLS-1$
	public final static String PROP_IGNORE_RECURSIVE = "core.ignore.recursive"; //$NON-NLS-1$

	public final static String IGNORE_GLOBAL_DEFAULT = "*.class"; //$NON-NLS-1$
	public final static String IGNORE_LOCAL_ROOT_DEFAULT = "bin"; //$NON-NLS-1$

	public final static String[] DEFAULT_PROP_IGNORE_LOCAL = { IGNORE_LOCAL_ROOT_DEFAULT
	};

	public final static String[] DEFAULT_PROP_IGNORE_GLOBAL = { IGNORE_GLOBAL_DEFAULT

	};	
	
	/**
	 * Minimum number of milliseconds between stale checks.
	 */
	public static final long TIME_BETWEEN_STALENESS_CHECKS = 3000;

	private final DefaultIgnoreProvider provider;
	private final IShareable file;
	private final IRelativeLocation root;
	private final SortedSet<IgnoreRule> rules;
	private final DateStamp lastModified;
	/**
	 * The last time, in ms, that staleness was checked
	 */
	private long lastStaleCheck = Long.MIN_VALUE;

	/**
	 * A lock protecting instance members that are used by isStale:
	 * {@link #lastStaleCheck}.
	 */
	private final Object staleLock = new Object();

	private long size = -2;

	public JazzIgnoreFile(DefaultIgnoreProvider provider, IShareable file, 
			SortedSet<IgnoreRule> rules, DateStamp lastModified,
			long size){
		// Only an IgnoreRuleComparator ordering is accepted, so that copyRules, which always uses
		// IgnoreRuleComparator.INSTANCE, keeps the same ordering and equality for contains and
		// remove.
		if(rules.comparator() == null || !(rules.comparator() instanceof IgnoreRuleComparator))
			throw new IllegalArgumentException("Must create a new ignore file with an ignore rule comparator.");
		this.provider = provider;
		this.file = file;
		// The root is the folder that holds the ignore file, the file's path minus its last
		// segment.
		this.root = file.getLocalPath().removeLastSegments(1);
		this.rules = rules;
		this.lastModified = lastModified;
		this.size = size;
		// Starting the clock here means isStale reports false for the first
		// TIME_BETWEEN_STALENESS_CHECKS ms after construction.
		this.lastStaleCheck = System.currentTimeMillis();
	}
	
	/**
	 * Hashes on the ignore file's path alone, so two instances for one file with different rules
	 * share a hash.
	 */
	@Override
	public int hashCode() {
		return file.getLocalPath().hashCode();
	}
	
	//An ignore file whose path has exactly two segments is global.
	private static boolean isGlobal(IRelativeLocation path){
		if (path.segmentCount() == 2) 
			return true;
		else
			return false;
	}

	public boolean isGlobal(){
		return isGlobal(file.getLocalPath());
	}
	
	public SortedSet<IgnoreRule> getRules(){
		return rules;
	}
	
	public DateStamp getLastModified(){
		return lastModified;
	}
	
	public long getSize(){
		return size;
	}
	
	public IShareable getRootShareable(){
		return getParentFor(file);
	}
	
	public IRelativeLocation getRootPath(){
		return root;
	}
	
	public IShareable getFile(){
		return file;
	}
	
	private IShareable getParentFor(IShareable shareable){
		return ((Shareable)shareable).getParent();
	}

	

		
	/**
	 * Returns the rules in others that this file lacks, kept in the order of others; an empty
	 * others gives an empty list.
	 */
	public Collection<IgnoreRule> computeComplement(Collection<IgnoreRule> others) {
		LinkedList<IgnoreRule> complement = new LinkedList<IgnoreRule>();
		for(IgnoreRule rule: others)
			if(!rules.contains(rule))
				complement.add(rule);
		return complement;			
	}
	
	/**
	 * Works on a copy, so this instance's rules are never changed; the loader builds and returns a
	 * new ignore file for the same location.
	 */
	public JazzIgnoreFile addRules(Collection<IgnoreRule> newRules, IProgressMonitor progress) throws FileSystemException{
		SortedSet<IgnoreRule> toWrite = copyRules();
		toWrite.addAll(newRules);
		return IgnoreFileLoader.getInstance().createNew(getFile(), getProvider(), toWrite, progress);
	}
	
	public JazzIgnoreFile removeRules(Collection<IgnoreRule> toRemove, IProgressMonitor progress) throws FileSystemException{
		SortedSet<IgnoreRule> toWrite = copyRules();
		// Rules that are not present are skipped without error.
		for(IgnoreRule rule: toRemove)
			toWrite.remove(rule);
		return IgnoreFileLoader.getInstance().createNew(getFile(), getProvider(), toWrite, progress);
	}
	
	public SortedSet<IgnoreRule> copyRules(){
		SortedSet<IgnoreRule> toReturn = new TreeSet<IgnoreRule>(IgnoreRuleComparator.INSTANCE);
		toReturn.addAll(rules);
		return toReturn;
	}
	
	public DefaultIgnoreProvider getProvider(){
		return provider;
	}
	
	/**
	 * Returns null, not an empty list, when no rule matches; callers must check for null.
	 */
	public List<IIgnoreProvider.IIgnoreRule> findIgnoreReasons(IRelativeLocation path){
		List<IIgnoreProvider.IIgnoreRule> reasons = null;
		synchronized(this){
			for (IgnoreRule rule : rules){
				if (rule.shouldBeIgnored(path)){
					if(reasons == null)
						reasons = new ArrayList<IIgnoreProvider.IIgnoreRule>(rules.size());
					reasons.add(rule);
				}
			}
			return reasons;
		}
	}
	
	/**
	 * Prints the class name followed by the relative path of the ignore file and the rules contained within the ignore file.
	 */
	@Override
	public String toString(){
		synchronized(this){
			return new StringBuilder().append("JazzIgnoreFile")
				//append the path to the ignore file
				.append("(").append(file.getLocalPath().toString()).append(", ")
				//append this list of rules.
				.append(rules).append(")")
				.toString();
		}
	}

	
	/**
	 * Checks the filesystem at most once per TIME_BETWEEN_STALENESS_CHECKS ms; calls in between
	 * report false even if the file has changed.
	 */
	public boolean isStale(IProgressMonitor mon) throws FileSystemException{
		final long now = System.currentTimeMillis();
		synchronized(staleLock){
			if(now - lastStaleCheck > TIME_BETWEEN_STALENESS_CHECKS){
				// The check time is recorded before the filesystem is queried, so a failing query
				// still suppresses retries until the interval passes.
				this.lastStaleCheck = now; //beware of clock race condition.
				final DateStamp fromFs = provider.getFilesystem().lastModified(file);
				// Stale when either the filesystem timestamp or the size differs from the values
				// captured at load time.
				return fromFs.fsTimeStamp != lastModified.fsTimeStamp || provider.getFilesystem().size(file, mon) != size;
			}else
				return false;
		}
	}
	
	
}
