/*
 * Recursive ignore rule: its pattern applies to paths at any depth below the folder that holds the
 * ignore file, but not to that folder itself, and the superclass does the pattern match once the
 * location check passes. Descriptions name the pattern and the ignore file, and fall back to a
 * default-ignore wording when that file is absent.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IProgressMonitor;

public class RecursiveIgnoreRule extends IgnoreRule {


	public RecursiveIgnoreRule(IShareable file, DefaultIgnoreProvider provider, String pattern, boolean ignorecase, boolean ignoreWildCards) {
		super(file, provider, pattern, ignorecase, ignoreWildCards);
	}

	@Override
	public boolean isTrivial() {
		// Always non-trivial, unlike LocalIgnoreRule, which is trivial when its pattern has no
		// wildcards.
		return false;
	}

	@Override
	public boolean shouldBeIgnored(IRelativeLocation path) {
		// Example: with root a, the path a itself and the path x/y both return false, while a/b/c
		// goes on to the pattern match.
		IRelativeLocation root = getRootShareableLocalPath();
	
		//assume path is in root tree.
		
		if(!root.isPrefixOf(path) || root.equals(path))
			return false;
	
		return super.shouldBeIgnored(path);
	}

	@Override
	public boolean isEffectiveBelow(IShareable shareable) {
		IRelativeLocation root = getRootShareableLocalPath();
		IRelativeLocation path = shareable.getLocalPath();
	
		// Unlike shouldBeIgnored, this includes the root folder itself, so the rule is consulted
		// from the root down.
		return root.isPrefixOf(path);
	}

	@Override
	public boolean isRecursive() {
		return true;
	}

	@Override
	public String getShortDescription() {
		return NLS.bind(Messages.IgnoreUtils_2, 
				new Object[] {getMatcher().getPattern(), getFile().getLocalPath()});
	}

	@Override
	public String getShortDescriptionCheckingFileExistance(IProgressMonitor monitor) {
		String description = getShortDescription();
		try{
			// A missing file switches to the default-ignore wording; a FileSystemException from
			// exists is swallowed, and the normal description is kept.
			if(getFile() == null || !getFile().exists(monitor)){
				description = NLS.bind(Messages.RecursiveIgnoreRule_DESCRIPTION_FROM_DEFAULT_IGNORE, 
						getMatcher().getPattern());
			}
		}catch(FileSystemException e){
			//ignore
		}
		return description;
	}

}
