/*
 * Sends each automatic merge and line-delimiter conversion either to the sharing manager's
 * built-in merger or to an external merger passed to the constructor, choosing one per file name.
 * The choice rests on a policy word and a comma-separated pattern list set through
 * setFilePatterns, evaluated by shouldUseExternalTool with matching done in filenameMatches. If
 * nothing has been set and an external merger exists, the external merger is used, because a null
 * pattern list means use it. If patterns are set but the policy is null, an exception is thrown.
 */
package com.ibm.team.filesystem.client.internal.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.IFileContentMerger;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.Shed;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.internal.util.StringMatcher;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;

public class DelegatingFileContentMerger implements IFileContentMerger {
    
    private static final String ALWAYS_VALUE = "always";
    private static final String NEVER_VALUE = "never";
    private static final String INCLUSIVE_VALUE = "inclusive";
    private static final String EXCLUSIVE_VALUE = "exclusive";
    /**
     * Fetched from SharingManager once, at construction, and used whenever the external tool is
     * not chosen.
     */
    private IFileContentMerger internalDelegate;
    private IFileContentMerger externalDelegate;
    private String filePatterns;
    private String policy;
    /**
     * Compiled matchers are shared by every instance and keyed by the trimmed pattern text, so a
     * pattern is compiled once per JVM. The map is synchronized, so calls from more than one
     * thread may share it.
     */
    private static Map<String, StringMatcher> cache = Collections.synchronizedMap(new HashMap<String, StringMatcher>());

    /**
     * A null externalDelegate makes every call go to the internal merger, whatever the policy.
     */
    public DelegatingFileContentMerger(IFileContentMerger externalDelegate) {
        internalDelegate = SharingManager.getInstance().getFileContentMerger();
        this.externalDelegate = externalDelegate;
    }

    public void setFilePatterns(String filePatterns, String policy){
        this.policy = policy;
        this.filePatterns = filePatterns;
    }
    
    /**
     * The checks run in this order: "never" or no external merger, then "always" or an empty
     * pattern list, then the pattern policies. Policy words are compared ignoring case. For
     * example, with policy "inclusive" and patterns "*.java, *.xml", "A.java" gives true, while
     * "exclusive" gives false for it. Any other policy throws FileSystemException.
     */
    private boolean shouldUseExternalTool(String filename) throws FileSystemException{
        if(NEVER_VALUE.equalsIgnoreCase(policy) || externalDelegate == null) return false;
        else if(ALWAYS_VALUE.equalsIgnoreCase(policy) || filePatterns == null || filePatterns.isEmpty()) return true;
        else if(INCLUSIVE_VALUE.equalsIgnoreCase(policy)) return filenameMatches(filePatterns, filename, true);
        else if(EXCLUSIVE_VALUE.equalsIgnoreCase(policy)) return filenameMatches(filePatterns, filename, false);
        else throw new FileSystemException(NLS.bind(Messages.ParmValidation_11, policy));
    }
    
    /**
     * Returns trueReturnValue at the first pattern that matches, and its negation if none match.
     * Blank entries such as in "a,,b" are skipped, so a list of only commas matches nothing. A
     * cache miss compiles the trimmed pattern and stores it for later calls.
     */
    public static boolean filenameMatches(String filePatterns, String filename, boolean trueReturnValue){
        for(String pattern : filePatterns.split(",")){
            pattern = pattern.trim();
            if(!pattern.isEmpty()){
                StringMatcher matcher = cache.get(pattern);
                if(matcher == null){
                    matcher = new StringMatcher(pattern, true, false);
                    cache.put(pattern, matcher);
                }
                if(matcher.match(filename)){
                    return trueReturnValue;
                }
            }
        }
        return !trueReturnValue;
    }

    public IStatus performAutoMerge(ITeamRepository repository, IFileItem commonAncestorItem, IFileItem proposedItem, IShareable shareable,
            String contentTypeForMerge, Shed backupShed, IProgressMonitor progress) throws FileSystemException, IOException,
            TeamRepositoryException{
        IFileContentMerger delegate = internalDelegate;
        // Only the last segment of the shareable's full path is matched against the patterns, not
        // the folders above it.
        if(shouldUseExternalTool(shareable.getFullPath().getName())) delegate = externalDelegate;
        return delegate.performAutoMerge(repository, commonAncestorItem, proposedItem, shareable, contentTypeForMerge, backupShed, progress);
    }

    public void convertLineDelimiter(IShareable shareable, IFileItem proposedItem,
            FileLineDelimiter lineDelimiter, Shed shed, IProgressMonitor monitor) throws FileSystemException{
        IFileContentMerger delegate = internalDelegate;
        if(shouldUseExternalTool(shareable.getFullPath().getName())) delegate = externalDelegate;
        delegate.convertLineDelimiter(shareable, proposedItem, lineDelimiter, shed, monitor);
    }
    
    public IStatus performAutoMerge(ITeamRepository repository, IFileItem commonAncestor, IFileItem proposed, IFileItem current,
            OutputStream outputStream, IPath remotePath, String contentTypeForMerge, IProgressMonitor monitor) throws FileSystemException,
            IOException{
        IFileContentMerger delegate = internalDelegate;
        // This overload matches on the common ancestor item's name, so commonAncestor must be
        // non-null, and remotePath plays no part in the choice.
        if(shouldUseExternalTool(commonAncestor.getName())) delegate = externalDelegate;
        return delegate.performAutoMerge(repository, commonAncestor, proposed, current, outputStream, remotePath, contentTypeForMerge, monitor);
    }
}
