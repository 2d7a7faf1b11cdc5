/*
 * Turns REST ignore-rule parameters into ignore rules, converts rules back into DTOs, and reports
 * which files, folders and symbolic links under given sandbox paths are ignored. Both
 * validateIgnoreRuleList overloads resolve each rule's sandbox and directory to a shareable, check
 * the component of its share, and ask a DefaultIgnoreProvider for IgnoreRule objects, packed with
 * the connection and component into a ValidatedIgnoreRuleList. getIgnoredResources resolves its
 * roots, flushes their ignore state, then walks each root depth-first through the private visit
 * method. During that walk it holds a job scheduling rule for the root, and an anonymous
 * IDepthVisitor sorts ignored shareables into the DTO's lists.
 */
package com.ibm.team.filesystem.client.internal.rest.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.client.internal.PathLocation;
import com.ibm.team.filesystem.client.internal.RelativeLocation;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.ignore.DefaultIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreProvider;
import com.ibm.team.filesystem.client.internal.ignore.IgnoreRule;
import com.ibm.team.filesystem.client.rest.parameters.ParmsGetIgnoredResourcesPaths;
import com.ibm.team.filesystem.client.rest.parameters.ParmsIgnoreRuleList;
import com.ibm.team.filesystem.client.rest.parameters.ParmsJazzIgnoreRule;
import com.ibm.team.filesystem.common.internal.rest.client.core.PathDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.FilesystemRestClientDTOignoresFactory;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoreRuleDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.IgnoredResourcesDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.JazzIgnoreRuleDTO;
import com.ibm.team.filesystem.common.internal.rest.client.ignores.UnknownIgnoreRuleDTO;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Utilities associated with the get ignored resources REST service
 *
 */
public abstract class IgnoresUtil {

    /**
     * Interface to visit shareables in a depth limited traversal
     */
    private interface IDepthVisitor {
        /**
         * Visit the shareable with the given current depth. Returns
         * true if the traversal should include children.
         */
        public boolean visit(IShareable shareable, int currentDepth, IProgressMonitor progress);
    }

    /**
     * Result of validation; the rules list is stored as passed, and compHandle is null when the
     * first overload gets no rules or the second overload is given null.
     */
    public static class ValidatedIgnoreRuleList {
        public final IWorkspaceConnection wc;
        public final IComponentHandle compHandle;
        public final List<IgnoreRule> rules;
        public ValidatedIgnoreRuleList(IWorkspaceConnection workspace, IComponentHandle handle, ArrayList<IgnoreRule> ignoreRules) {
            this.wc=workspace;
            this.compHandle=handle;
            this.rules=ignoreRules;
        }
    }

    /**
     * Requires every rule's directory to be shared and all of them to lie in one component, taken
     * from the first rule; an unshared directory or a different component throws
     * IllegalArgumentException. Half the work goes to the connection, then the remainder is reset
     * to one unit per rule plus one for the provider, so three rules give four units.
     */
    public static ValidatedIgnoreRuleList validateIgnoreRuleList(ParmsIgnoreRuleList parms, String requestName, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, 100);
        IWorkspaceConnection wc=parms.workspace.getWorkspaceConnection(monitor.newChild(50));
        IComponentHandle componentHandle=null;

        ArrayList<IShareable> dirs=new ArrayList<IShareable>(parms.rules.length);

        monitor.setWorkRemaining(parms.rules.length+1);
        for(int i=0;i<parms.rules.length;i++) {
            ParmsJazzIgnoreRule rule=parms.rules[i];
            // The directory path is split into segments relative to the sandbox root, so "a/b"
            // becomes the folder location [a, b].
            IShareable dir=SharingManager.getInstance().findShareable(SharingManager.getInstance().getSandbox(new PathLocation(new Path(rule.sandboxRoot)),false), new RelativeLocation(new Path(rule.directoryPath).segments()), ResourceType.FOLDER);
            // dirs keeps the same index as parms.rules, which lets the second loop pair
            // dirs.get(i) with rule i.
            dirs.add(findIgnoreRoot(dir));

            // The share is looked up on the directory itself, not on its ignore root.
            IShare share=dir.getShare(monitor.newChild(1));

            if (share==null) {
                throw new IllegalArgumentException(NLS.bind("Rule directory[{0}] is not shared: {1}", i, rule.directoryPath));
            } else {
                IComponentHandle ruleCompHandle = share.getSharingDescriptor().getComponent();
                if (componentHandle == null) {
                    componentHandle = ruleCompHandle;
                } else if (!ruleCompHandle.sameItemId(componentHandle)) {
                    throw new IllegalArgumentException(
                            NLS.bind(
                                    "Component containing directory [{0}] ({1}) component containing directory [{2}] ({3}). ",
                                    new Object[] { Integer.valueOf(i-1), parms.rules[i-1].directoryPath, Integer.valueOf(i), parms.rules[i].directoryPath }));
                }
            }
        }

        DefaultIgnoreProvider dip = DefaultIgnoreProvider.getDefault(monitor.newChild(1));
        ArrayList<IgnoreRule> rules = new ArrayList<IgnoreRule>(parms.rules.length);
        for(int i=0;i<parms.rules.length;i++) {
            // A rule is recursive only for scope "directory-recursive" or "project-global"; any
            // other scope, null included, yields a non-recursive rule, e.g. "directory-local"
            // passes false.
            rules.addAll(dip.getIgnoreRulesFor(parms.rules[i].pattern,Collections.singletonList(dirs.get(i)),"directory-recursive".equals(parms.rules[i].scope) || "project-global".equals(parms.rules[i].scope)));
        }
        monitor.done();
        return new ValidatedIgnoreRuleList(wc, componentHandle, rules);
    }

    /**
     * Variant where the caller supplies connection, component and provider, with one unit of work
     * per rule. Unlike the first overload, an unshared directory is not rejected, and a null
     * componentHandle skips the component check for every rule.
     */
    public static ValidatedIgnoreRuleList validateIgnoreRuleList(IWorkspaceConnection wc, IComponentHandle componentHandle, DefaultIgnoreProvider dip, ParmsJazzIgnoreRule[] unverifiedRules, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        SubMonitor monitor = SubMonitor.convert(progress, unverifiedRules.length);

        ArrayList<IShareable> dirs=new ArrayList<IShareable>(unverifiedRules.length);
        for(int i=0;i<unverifiedRules.length;i++) {
            ParmsJazzIgnoreRule rule=unverifiedRules[i];
            IShareable dir=SharingManager.getInstance().findShareable(SharingManager.getInstance().getSandbox(new PathLocation(new Path(rule.sandboxRoot)),false), new RelativeLocation(new Path(rule.directoryPath).segments()), ResourceType.FOLDER);
            dirs.add(findIgnoreRoot(dir));

            IShare share=dir.getShare(monitor.newChild(1));

            if (share!=null && componentHandle!=null) {
                IComponentHandle ruleCompHandle=share.getSharingDescriptor().getComponent();
                if (!ruleCompHandle.sameItemId(componentHandle)) {
                    throw new IllegalArgumentException(NLS.bind("Component containing directory [{0}] ({1}) differs from the given component. ", Integer.valueOf(i), unverifiedRules[i].directoryPath));
                }
            }
        }

        ArrayList<IgnoreRule> rules = new ArrayList<IgnoreRule>(unverifiedRules.length);
        for(int i=0;i<unverifiedRules.length;i++) {
            rules.addAll(dip.getIgnoreRulesFor(unverifiedRules[i].pattern,Collections.singletonList(dirs.get(i)),"directory-recursive".equals(unverifiedRules[i].scope) || "project-global".equals(unverifiedRules[i].scope)));
        }
        monitor.done();
        return new ValidatedIgnoreRuleList(wc,componentHandle,rules);
    }

    /**
     * Looks up, in the directory's own sandbox, the shareable at the same local path but typed as
     * a file, and returns that as the root the rules are attached to.
     */
    public static IShareable findIgnoreRoot(IShareable dir) {
        return dir.getSandbox().findShareable(dir.getLocalPath(), ResourceType.FILE);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IIgnoreProvider.IIgnoreRule> IgnoreRuleDTO translateRule(T rule) {
        // Rules from DefaultIgnoreProvider are cast to IgnoreRule; every other provider's rule is
        // reported only by provider class name and short description.
        if (rule.getProvider() instanceof DefaultIgnoreProvider) {
            IgnoreRule dipRule = (IgnoreRule) rule;
            JazzIgnoreRuleDTO jir = FilesystemRestClientDTOignoresFactory.eINSTANCE.createJazzIgnoreRuleDTO();
            jir.setRuleType("jazzignore");
            jir.setPath(CoreUtil.translatePath(dipRule.getRootShareableLocalPath()));
            jir.setPattern(dipRule.getMatcher().getPattern());
            // Only two scopes come back, so a rule built from scope "project-global" is reported
            // as "directory-recursive".
            jir.setScope(dipRule.isLocal() ? "directory-local" : "directory-recursive");
            return jir;
        } else {
            // Package it as an unknown rule type
            UnknownIgnoreRuleDTO uir = FilesystemRestClientDTOignoresFactory.eINSTANCE.createUnknownIgnoreRuleDTO();
            uir.setRuleType("unknown");
            uir.setProviderType(rule.getProvider().getClass().getName());
            uir.setDescription(rule.getShortDescription());
            return uir;
        }
    }

    /**
     * Get the list of ignored resources for the given paths and their subtrees.
     */
    public static IgnoredResourcesDTO getIgnoredResources(final ParmsGetIgnoredResourcesPaths parms, IProgressMonitor progress) throws TeamRepositoryException, FileSystemException {
        // Reserves three units per root plus one; each existence check, the flush, and each root's
        // traversal take one unit from it.
        SubMonitor monitor = SubMonitor.convert(progress, parms.roots.length * 3 + 1);
        IgnoredResourcesDTO dto = FilesystemRestClientDTOignoresFactory.eINSTANCE.createIgnoredResourcesDTO();
        final List<PathDTO> ignoredFiles = dto.getIgnoredFiles();
        final List<PathDTO> ignoredFolders = dto.getIgnoredFolders();
        final List<PathDTO> ignoredSymbolicLinks = dto.getIgnoredSymbolicLinks();
        ISandbox sandbox = SharingManager.getInstance().getSandbox(new PathLocation(new Path(parms.sandboxRoot)),false);
        // get the shareables for the given roots
        ArrayList<IShareable> roots = new ArrayList<IShareable>(parms.roots.length);
        for (String path : parms.roots) {
            IShareable shareable = sandbox.findShareable(new RelativeLocation(new Path(path).segments()), ResourceType.FOLDER);
            // Paths that don't exist are reported back as given in unknownPaths and are not
            // traversed.
            if (!shareable.exists(monitor.newChild(1))) {
                dto.getUnknownPaths().add(path);
            } else
                roots.add(shareable);
        }
        // flush the ignore state of the roots in the absence of file system events
        SharingManager.getInstance().getIgnoreManager().flushInAbsenceOfEvents(roots, monitor.newChild(1));

        // The visitor adds ignored paths to the list for output
        IDepthVisitor visitor = new IDepthVisitor() {
            @Override
            public boolean visit(IShareable shareable, int currentDepth, IProgressMonitor progress) {
                // Depth -1 means unlimited; with depth 1 the root (0) and its direct children (1)
                // are examined, and grandchildren at 2 return false without descent.
                if (currentDepth > parms.depth && parms.depth != -1)
                    return false;
                try {
                    if (!shareable.shouldBeIgnored(progress)) {
                        // Returning true for a non-ignored shareable lets the traversal enter its
                        // children.
                        return true;
                    }
                    PathDTO path = CoreUtil.translatePath(shareable);
                    ResourceType type = shareable.getResourceType(progress);
                    if (type == ResourceType.FOLDER) {
                        ignoredFolders.add(path);
                    } else if (type == ResourceType.FILE) {
                        ignoredFiles.add(path);
                    } else if (type == ResourceType.SYMBOLIC_LINK) {
                        ignoredSymbolicLinks.add(path);
                    }
                    // An ignored folder is reported once and not entered, so nothing beneath it is
                    // listed separately.
                    return false;
                } catch (FileSystemException e) {
                    return true;
                }
            }
        };

        // find the ignored paths beneath the given roots
        int i = 0;
        for (IShareable root : roots) {
            SubMonitor pathMonitor = monitor.newChild(1);
            // The counter runs over existing roots while the total is every requested path, so
            // with one unknown path of three the last message reads 2 of 3.
            pathMonitor.beginTask(NLS.bind(Messages.IgnoresUtil_PROGRESS_MESSAGE, new Object[] { root.getLocalPath().toString(), ++i, parms.roots.length }), 100);
            // The scheduling rule for each root is held only for that root's traversal; endRule
            // runs in finally so it is released whether the walk succeeds or throws.
            ISchedulingRule rule = SharingManager.getInstance().makeSchedulingRuleForIDE(Collections.singleton(root));
            try {
                Job.getJobManager().beginRule(rule, pathMonitor.newChild(1));
                visit(root, visitor, 0, pathMonitor.newChild(99));
            } catch (FileSystemException e) {
                // Traversal failures are rethrown with the root's full path in the message.
                throw new TeamRepositoryException("Exception while traversing " + root.getFullPath().toString(), e);
            } finally {
                Job.getJobManager().endRule(rule);
            }
            pathMonitor.done();
        }
        return dto;
    }

    /**
     * Visit the shareable and children using a depth limited traversal
     */
    private static void visit(IShareable shareable, IDepthVisitor depthVisitor, int depth, IProgressMonitor progress) throws FileSystemException {
        // Work is split 20 to the visitor, 20 to the type check and 20 to listing children, then
        // the rest one unit per child; a false visitor result stops descent below this shareable.
        SubMonitor monitor = SubMonitor.convert(progress, Messages.IgnoresUtil_LOOKING_FOR_IGNORED_FILES_OR_FOLDERS_ON_LOCAL_DISK, 100);
        if (!depthVisitor.visit(shareable, depth, monitor.newChild(20)))
            return;
        if (shareable.getResourceType(monitor.newChild(20)) == ResourceType.FOLDER) {
            // Only folders have their children listed, read through the Shareable implementation's
            // file storage.
            IFileStorage storage = ((Shareable) shareable).getFileStorage();
            Collection<IFileStorage> children = storage.getChildren(true, monitor.newChild(20));
            monitor.setWorkRemaining(children.size());
            for (final IFileStorage child : children) {
                // Each level down adds one to depth, which the visitor compares against the
                // requested limit.
                visit(child.getShareable(), depthVisitor, depth + 1, monitor.newChild(1));
            }
        }
    }

}
