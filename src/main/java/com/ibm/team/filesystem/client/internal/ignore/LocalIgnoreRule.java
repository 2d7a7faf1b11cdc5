/*
 * Non-recursive ignore rule: its pattern applies only to the direct children of the folder that
 * holds the ignore file, and the superclass does the pattern match once the parent check passes.
 * Descriptions name the pattern and the ignore file, and fall back to a default-ignore wording
 * when that file is absent.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IProgressMonitor;

public class LocalIgnoreRule extends IgnoreRule {


	public LocalIgnoreRule(IShareable file, DefaultIgnoreProvider provider, String pattern, boolean ignorecase, boolean ignoreWildCards) {
		super(file, provider, pattern, ignorecase, ignoreWildCards);
	}

	@Override
	public boolean isTrivial() {
		// Trivial means the pattern has no wildcards, so it matches only one literal name.
		return !matcher.containsWildcards();
	}

	@Override
	public boolean shouldBeIgnored(IRelativeLocation path) {
		// Example: with root a/b, the path a/b/c.txt has parent a/b and goes on to the pattern
		// match, while a/b/d/c.txt has parent a/b/d and is never ignored by this rule.
		IRelativeLocation root = getRootShareableLocalPath();
	
		//assume path is in root tree.
		if(!root.equals(path.getParent()))
			return false;
	
		return super.shouldBeIgnored(path);
	}

	@Override
	public boolean isEffectiveBelow(IShareable shareable) {
		IRelativeLocation root = getRootShareableLocalPath();
		// Effective only for the root folder itself and its direct children, since deeper paths
		// can never pass the parent check in shouldBeIgnored.
		IRelativeLocation path = shareable.getLocalPath();
		//assume shareable is in root tree.
		if(!root.equals(path) && !root.equals(path.getParent()))
			return false;
	
		return true;
	}

	@Override
	public boolean isRecursive() {
		return false;
	}

	@Override
	public String getShortDescription() {
		return NLS.bind(Messages.IgnoreUtils_3, 
				new Object[] {getMatcher().getPattern(), getFile().getLocalPath()});
	}

	@Override
	public String getShortDescriptionCheckingFileExistance(IProgressMonitor monitor) {
		String description = getShortDescription();
		try{
			// A missing file switches to the default-ignore wording; a FileSystemException from
			// exists is swallowed, and the normal description is kept.
			if(getFile() == null || !getFile().exists(monitor)){
				description = NLS.bind(Messages.LocalIgnoreRule_DESCRIPTION_FROM_DEFAULT_IGNORE, 
						getMatcher().getPattern());
			}
		}catch(FileSystemException e){
			//ignore
		}
		return description;
	}

}
