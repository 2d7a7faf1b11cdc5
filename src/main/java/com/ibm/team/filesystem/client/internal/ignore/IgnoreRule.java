/*
 * Base for an ignore rule declared in an ignore file. It holds the declaring file, the owning
 * provider and a StringMatcher built from the pattern, and it matches a path by testing only the
 * path's last segment. The rule is rooted at the folder that contains the declaring file.
 * isRecursive decides isLocal, toString and equality. Subclasses supply triviality, a description
 * and whether the rule applies below a given shareable.
 */
package com.ibm.team.filesystem.client.internal.ignore;

import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class IgnoreRule implements IIgnoreProvider.IIgnoreRule {
    
    protected final StringMatcher matcher;
    protected final IShareable file;
    protected final DefaultIgnoreProvider provider;
    
    public IgnoreRule(IShareable file, DefaultIgnoreProvider provider, String pattern, boolean ignorecase, boolean ignoreWildCards) {
        this.file = file;
        this.provider = provider;
        this.matcher = new StringMatcher(pattern, ignorecase, ignoreWildCards);
    }
    
    public StringMatcher getMatcher() {
        return matcher;
    }
    
    public boolean isLocal() {
        return !isRecursive();
    }

    public IShareable getFile() {
        return file;
    }
    
    public final IShareable getRootShareable() {
        // The declaring file's parent, so the rule is rooted at the folder holding the ignore
        // file; this cast requires file to be a Shareable.
        return ((Shareable)file).getParent();
    }
    
    public final boolean isGlobal() {
        return false;
    }
    
    public IRelativeLocation getRootShareableLocalPath() {
        // The same folder as getRootShareable, but as a path: dropping the last segment of a/b/f
        // gives a/b.
        return file.getLocalPath().removeLastSegments(1);
    }
    
    public boolean shouldBeIgnored(IRelativeLocation path) {
        // Only the final segment is matched, so *.class matches a/b/X.class whatever folders lie
        // above it.
        String filename = path.getName();
        return this.matcher.match(filename);
    }
    
    public abstract boolean isTrivial();
    public abstract String getShortDescriptionCheckingFileExistance(IProgressMonitor progress);
    
    public boolean shouldBeIgnored(IShareable shareable) {
    	return shouldBeIgnored(shareable.getLocalPath());
    }
    
    public abstract boolean isEffectiveBelow(IShareable shareable);

    public IIgnoreProvider getProvider() {
        return provider;
    }
    
    @Override
    public String toString() {
        return new StringBuilder(isRecursive() ? "REC" : "LOCAL").append(":/").append(matcher.getPattern()).append("/").toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IgnoreRule) {
            IgnoreRule other = (IgnoreRule)obj;
            if (!(matcher.getPattern().equals(other.getMatcher().getPattern())))
                return false;
            if (!(getFile().equals(other.getFile())))
                return false;
            if (!(isRecursive() == other.isRecursive()))
                return false;
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Uses only pattern and file, a subset of what equals compares, so rules that are equal
        // always hash alike.
        return matcher.getPattern().hashCode() ^ getFile().hashCode();
    }
}
