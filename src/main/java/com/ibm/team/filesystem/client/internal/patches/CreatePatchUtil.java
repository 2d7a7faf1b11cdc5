/*
 * Builds a text patch for a configuration change and streams it to an OutputStream in a given
 * character encoding. createPatch drives the whole run. It resolves paths once, classifies the
 * changes, and asks the dilemma handler about non-text, subcomponent, external-link, conflicting
 * and duplicate changes before any byte is written. It then writes a header and metadata lines, a
 * lone "#" line, and finally a line diff for each text change. Every metadata line goes through
 * writeMetadata, which writes a token followed by quoted, escaped arguments. The
 * ResolvedConfigurationChangePaths object is the shared state that all the path-writing helpers
 * read from.
 */
package com.ibm.team.filesystem.client.internal.patches;

import com.ibm.team.filesystem.client.internal.Messages;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.ConfigurationChange;
import com.ibm.team.filesystem.common.changemodel.FileChange;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.common.changemodel.IPathResolver;
import com.ibm.team.filesystem.common.changemodel.ResolvedConfigurationChangePaths;
import com.ibm.team.filesystem.common.internal.patch.ByteArrayLines;
import com.ibm.team.filesystem.common.internal.patch.ChangeClassifier;
import com.ibm.team.filesystem.common.internal.patch.CreateDiffUtil;
import com.ibm.team.filesystem.common.internal.patch.DiffParticipant;
import com.ibm.team.filesystem.common.internal.patch.HunkRange;
import com.ibm.team.filesystem.common.internal.patch.RangeDifference;
import com.ibm.team.internal.repository.rcp.streams.InputStreamUtil;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds only static members and keeps no state between calls. The encoding string is used for
 * every String-to-bytes conversion, so an unknown charset name surfaces as an IOException from
 * getBytes.
 */
public class CreatePatchUtil {
    public static final String PATCH_HEADER_PREFIX = "### Jazz Patch"; //$NON-NLS-1$ 
    public static final String PATCH_HEADER_VERSION = "1.0";           //$NON-NLS-1$ 
    /**
     * Adding a char to a String appends the character, so this is the prefix, a space, the version
     * and a newline.
     */
    static final String PATCH_HEADER =  PATCH_HEADER_PREFIX + ' ' + PATCH_HEADER_VERSION + '\n';

    public static final String UTF8 = "UTF-8";  //$NON-NLS-1$
    
    /**
     * Each TOKEN_ constant starts one metadata line, and writeMetadata follows it with quoted
     * arguments.
     */
    public static final String TOKEN_DATE =                 "#date:";              //$NON-NLS-1$
    public static final String TOKEN_COMPONENT =            "#component:";         //$NON-NLS-1$
    public static final String TOKEN_WORK_ITEM =            "#work_item:";         //$NON-NLS-1$
    public static final String TOKEN_MOVE =                 "#move:";              //$NON-NLS-1$
    public static final String TOKEN_COMMENT =              "#comment:";           //$NON-NLS-1$
    public static final String TOKEN_ITEM_ID =              "#itemid:";            //$NON-NLS-1$ 
    public static final String TOKEN_ITEM_TYPE =            "#item_type:";         //$NON-NLS-1$ 
    public static final String TOKEN_CHANGESET =            "#changeset:";         //$NON-NLS-1$ 
    public static final String TOKEN_CREATE_EMPTYFILE =     "#createemptyfile:";   //$NON-NLS-1$ 
    public static final String TOKEN_EMPTYFILE =            "#emptyfile:";         //$NON-NLS-1$ 
    public static final String TOKEN_DELETE_FOLDER =        "#delete_folder:";     //$NON-NLS-1$
    public static final String TOKEN_CREATE_FOLDER =        "#create_folder:";     //$NON-NLS-1$
    public static final String TOKEN_BEFORE_STATE_ID =      "#before_state:";      //$NON-NLS-1$
    public static final String TOKEN_AFTER_STATE_ID =       "#after_state:";       //$NON-NLS-1$
    public static final String TOKEN_DELETE_LINK =          "#delete_link:";       //$NON-NLS-1$
    public static final String TOKEN_CREATE_LINK =          "#create_link:";       //$NON-NLS-1$
    public static final String TOKEN_CHANGE_LINK =          "#change_link:";       //$NON-NLS-1$
    public static final String TOKEN_ADD_PROPERTY =         "#add_property:";      //$NON-NLS-1$
    public static final String TOKEN_CHANGE_PROPERTY =      "#change_property:";   //$NON-NLS-1$
    public static final String TOKEN_DELETE_PROPERTY =      "#delete_property:";   //$NON-NLS-1$
    
    /**
     * Sent as an extra third argument on create_link and change_link lines when the link points at
     * a directory.
     */
    public static final String TOKEN_LINK_IS_DIRECTORY =    "is_directory";     //$NON-NLS-1$
    
    /**
     * Progress is split evenly: 50 units for path resolution and 50 for writing. Within try, only
     * IOException is wrapped in TeamRepositoryException, while OperationCanceledException and
     * TeamRepositoryException pass through unchanged.
     */
    public static void createPatch(CreatePatchDilemmaHandler dilemmaHandler, final OutputStream out, ConfigurationChange delta, ChangeDescription description, IPathResolver resolver, final String encoding, IProgressMonitor monitor) throws TeamRepositoryException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        // Resolution runs outside the try block, so its exceptions are not wrapped.
        ResolvedConfigurationChangePaths paths = ResolvedConfigurationChangePaths.resolve(resolver, delta, true, true, progress.newChild(50));
        try{
            // changes has no-op entries filtered out and drives item ids and duplicate detection,
            // while the classifier receives the unfiltered list.
            Collection<FileChange> changes = FileChange.filterNops(delta.getChanges());
            final ChangeClassifier classifier = new ChangeClassifier(delta.getChanges());
            Collection<FileChange> textChanges = NewCollection.arrayList();
            textChanges.addAll(classifier.getTextChanges());
            if (!classifier.getNonText().isEmpty()) {
                // Whatever the handler returns is treated as text from here on: moves, empty-file
                // checks and line diffs all apply to it.
                Collection<FileChange> userResponse = dilemmaHandler.nonTextChangesDetected(classifier.getNonText());
                textChanges.addAll(userResponse);
            }
            // Subcomponent and external-link changes are only reported to the handler; nothing is
            // written for them.
            if (!classifier.getSubcomponentChanges().isEmpty()) {
                dilemmaHandler.reportSubcomponentChange();
            }
            if(!classifier.getExternalLinkChanges().isEmpty()) {
                dilemmaHandler.reportExternalLinksChange();
            }
            
            // Gathers each changed item plus its parent folder in the initial and final state,
            // whenever that state is not deleted, all in the item's component. The set removes
            // repeats. For example, a file moved from folder A to folder B yields three ids: the
            // file, A and B.
            Set<SiloedItemId<IVersionable>> itemIdsToWrite = new HashSet<SiloedItemId<IVersionable>>();
            // Groups changes by item, so an item that shows up in more than one change can be
            // detected.
            Map<SiloedItemId, List<FileChange>> changesById = NewCollection.hashMap();
            for (FileChange nextChange : changes) {
                itemIdsToWrite.add(nextChange.getSiloedItemId());

                ItemId<IComponent> parentComponent = nextChange.getSiloedItemId().getComponent();
                if (!nextChange.getInitial().isDeleted()){
                    ItemId parentId = nextChange.getInitial().getPath().getParent();
                    itemIdsToWrite.add(SiloedItemId.create(parentId, parentComponent));
                }
                if (!nextChange.getFinal().isDeleted()) {
                    ItemId parentId = nextChange.getFinal().getPath().getParent();
                    itemIdsToWrite.add(SiloedItemId.create(parentId, parentComponent));
                }
                CollectionUtil.addToMapOfLists(changesById, nextChange.getSiloedItemId(), nextChange);
            }
            // Only items with exactly one change reach uniqueChanges, and only those get
            // before/after state lines.
            List<FileChange> uniqueChanges = NewCollection.arrayList();
            Map<SiloedItemId, List<FileChange>> conflictsAndGaps = new HashMap<SiloedItemId, List<FileChange>>();
            for (Map.Entry<SiloedItemId, List<FileChange>> next : changesById.entrySet()){
                if (next.getValue().size() == 1){
                    uniqueChanges.add(next.getValue().iterator().next());
                } else if (next.getValue().size() > 1){
                    conflictsAndGaps.put(next.getKey(), next.getValue());
                }
            }
            if (!conflictsAndGaps.isEmpty()) {
                // Runs before anything is written, so a failure or cancel leaves the stream empty.
                int result = dilemmaHandler.handleConflictsAndGaps(conflictsAndGaps);
                // 2 fails the operation, anything other than 0 cancels it
                if (result == 2) {
                    throw new TeamRepositoryException(Messages.CreatePatchUtil_0);
                }
                if (result != 0) {
                    throw new OperationCanceledException();
                }
            }
            
            SubMonitor writeProgress = progress.newChild(50);
            // Ticks are consumed once per text change in the emptiness check and once per text
            // change that gets a diff.
            writeProgress.setWorkRemaining(textChanges.size() + changes.size());
            // The order here fixes the patch layout: header, description, item ids, then state
            // ids, ahead of the per-change metadata.
            out.write(PATCH_HEADER.getBytes(encoding));
            writeChangeDescription(out, description, encoding);
            writeItemIds(out, paths, itemIdsToWrite, encoding);
            writeStateChanges(out, paths, uniqueChanges, encoding);
            
            // Holds text changes whose final contents are empty; the diff loop below reads it to
            // skip created empty files.
            Set<FileChange> emptyAfterStates = NewCollection.hashSet();
            // In computePath the true flag gives the initial-state path and false the final one. A
            // deletion is therefore named by its old path, a creation by its new path, and a kept
            // folder gets a move line only when its path changed.
            for (FileChange change : classifier.getFolderChanges()) {
                if (change.getFinal().isDeleted()) {    
                    writeFolderDelete(out, paths.computePath(change.getSiloedItemId(), true, null).toPath(), encoding);
                } else if (change.getInitial().isDeleted()) {
                    writeFolderCreate(out, paths.computePath(change.getSiloedItemId(), false, null).toPath(), encoding);
                } else {
                    if (!change.getInitial().getPath().equals(change.getFinal().getPath())) {
                        writeMove(out, paths.computePath(change.getSiloedItemId(), true, null).toPath(), paths.computePath(change.getSiloedItemId(), false, null).toPath(), encoding);
                    }
                }
            }
            
            // Links follow the same delete, create and move pattern as folders. A surviving link
            // can get both a move line and a change line, and the change line uses the final path.
            for (FileChange change : classifier.getLinkChanges()) {
                if (change.getFinal().isDeleted()) {    
                    writeLinkDelete(out, paths.computePath(change.getSiloedItemId(), true, null).toPath(), encoding);
                } else if (change.getInitial().isDeleted()) {
                    writeLinkCreate(out, paths.computePath(change.getSiloedItemId(), false, null).toPath(), change.getFinal().getTarget(), change.getFinal().isDirectoryLink(), encoding);
                } else {
                    if (!change.getInitial().getPath().equals(change.getFinal().getPath())) {
                        writeMove(out, paths.computePath(change.getSiloedItemId(), true, null).toPath(), paths.computePath(change.getSiloedItemId(), false, null).toPath(), encoding);
                    }
                    // A change line is written when a modify changes the target, or when the
                    // directory flag flips, even if the target stays the same.
                    if ((change.isModify() && !change.getFinal().getTarget().equals(change.getInitial().getTarget()))
                            || change.getInitial().isDirectoryLink() != change.getFinal().isDirectoryLink()) {
                        writeLinkChange(out, paths.computePath(change.getSiloedItemId(), false, null).toPath(), change.getFinal().getTarget(),change.getFinal().isDirectoryLink(), encoding);
                    }
                }
            }
            
            // Each property change is expanded into zero or more add, change or delete property
            // lines.
            Collection<FileChange> propertyChanges = classifier.getPropertyChanges();
            for (FileChange change : propertyChanges) {
                writePropertyChange(out,change,encoding);
            }
            
            for (FileChange change : textChanges) {
                if (!change.getInitial().getPath().equals(change.getFinal().getPath()) && !change.getInitial().isDeleted() && !change.getFinal().isDeleted()) {
                    // don't write moves for items that are being deleted or created
                    // also, don't write moves for items whose final parent is the null item.  
                    ItemId<IFolder> finalParent = change.getFinal().getPath().getParent();
                    if (!finalParent.equals(ItemId.getNullItem(IFolder.ITEM_TYPE))) {
                        writeMove(out, paths.computePath(change.getSiloedItemId(), true, null).toPath(), paths.computePath(change.getSiloedItemId(), false, null).toPath(), encoding);
                    }
                }
                
                // Only the final contents are tested for emptiness; a non-empty file emptied by a
                // modify is still added to emptyAfterStates but keeps its diff.
                IInputStreamProvider afterContents = change.getFinal().getContents();
                boolean emptyAfterState = false;
                // Uses one tick of writeProgress for each text change.
                if (InputStreamUtil.isEmpty(afterContents, writeProgress.newChild(1))) { 
                    emptyAfterState = true;    
                    emptyAfterStates.add(change);
                } 
                
                // A newly created empty file gets a create-empty-file line instead of a diff, and
                // the diff loop skips it.
                if (change.getInitial().isDeleted() && emptyAfterState) {       
                    // Add an empty create file change to the patch -> no additional diff information                        
                    writeCreateEmptyFile(out, paths.computePath(change.getSiloedItemId(), false, null).toPath(), encoding);                                
                }
                
               
            }
            // The lone "#" line ends the metadata section; the file diffs follow it.
            out.write("#\n".getBytes(encoding));                            //$NON-NLS-1$

            // Adapts the generic diff writer to raw bytes. Lines come from ByteArrayLines and are
            // compared with an LCS, and each line's bytes are copied to out without re-encoding.
            // Only headers and hunk ranges pass through the given encoding.
            DiffParticipant<ByteArrayLines> diffParticipant = new DiffParticipant<ByteArrayLines>() {
                // The optional charset name is ignored because lines are kept as bytes.
                public ByteArrayLines getRange(InputStream in, String optionalCharsetName) throws IOException {
                    return new ByteArrayLines(in);
                }
                public RangeDifference[] getDifferences(ByteArrayLines range1, ByteArrayLines range2) {
                    return range1.lcs(range2).getDifferences();
                }
                public boolean hasTrailingNL(ByteArrayLines range) {
                    return range.hasTrailingNL();
                }
                public int numLines(ByteArrayLines range) {
                    return range.numLines();
                }
                protected void writeHeader(String header) throws IOException {
                    out.write(header.getBytes(encoding));
                }
                public void writeHunkRange(final HunkRange range) throws IOException {
                    out.write( (range.toString()+"\n").getBytes(encoding)); //$NON-NLS-1$
                }
                public void writeCommonLine(final ByteArrayLines range, int lineNum) throws IOException {
                    // OutputStream.write(int) writes one byte, so the marker is a single ASCII
                    // byte before the line bytes.
                    out.write(' ');
                    out.write(range.get(lineNum));
                }
                public void writeAddedLine(final ByteArrayLines range, int lineNum) throws IOException {
                    out.write('+');
                    out.write(range.get(lineNum));
                }
                public void writeRemovedLine(final ByteArrayLines range, int lineNum) throws IOException {
                    out.write('-');
                    out.write(range.get(lineNum));
                }
                public void writeNoTrailingNL(ByteArrayLines range) throws IOException {
                    // Writes the shared no-trailing-newline marker from CreateDiffUtil as it is.
                    out.write(CreateDiffUtil.NO_TRAILING_NL);
                }
            };

            // Every text change gets a diff except a creation whose final contents are empty;
            // deletions and moved files are diffed too.
            for (FileChange next : textChanges) {
                if (next.getInitial().isDeleted() && emptyAfterStates.contains(next)) {
                    // No diff for a file which is being created and has no contents
                }
                else {
                    CreateDiffUtil.writeDiff(diffParticipant, next, paths, writeProgress.newChild(1));
                }
            }

        } catch(IOException e){
            // Converts stream failures into the repository exception type declared by this method.
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Takes the union of property names from both states. A name missing initially is written as
     * an addition with its final value, a name missing finally as a deletion, and a name present
     * in both only when the values differ. For example, initial {a=1, b=2} and final {b=3, c=4}
     * give delete a, change b to 3, and add c with 4. Executable bit, content type and line
     * delimiter are then written as change_property lines whose names begin with a space.
     */
    private static void writePropertyChange(OutputStream out, final FileChange change, String encoding) throws IOException {
        UUID uuid = change.getItemId().getItemUUID();
        FileState initialState = change.getInitial();
        Map<String, String> initialProperties = initialState.getProperties();
        FileState finalState = change.getFinal();
        Map<String, String> finalProperties = finalState.getProperties();
        
        Set<String> allNames = NewCollection.hashSet();
        allNames.addAll(initialProperties.keySet());
        allNames.addAll(finalProperties.keySet());
        for (String name : allNames) {
            String initialValue = initialProperties.get(name);
            String finalValue = finalProperties.get(name);
            if (initialValue == null) {
                writePropertyAddition(out,uuid,name,finalValue, encoding);
            } else {
                if (finalValue == null) {
                    writePropertyDeletion(out,uuid,name, encoding);
                } else {
                    if (!initialValue.equals(finalValue)) {
                        writePropertyChange(out,uuid,name,finalValue, encoding);
                    }
                }
            }
        }
        
        final boolean initialExecutable = initialState.isExectuable();
        final boolean finalExecutable = finalState.isExectuable();
        // Written only when the bit flips, with the value "true" or "false".
        if (initialExecutable != finalExecutable) {
            writePropertyChange(out,uuid," executable_bit", Boolean.toString(finalExecutable), encoding); //$NON-NLS-1$
        }
        
        final String initialContentType = initialState.getContentType();
        final String finalContentType = finalState.getContentType();
        // The initial content type must be non-null, because equals is called on it.
        if (!initialContentType.equals(finalContentType)) {
            writePropertyChange(out,uuid," content_type", finalContentType, encoding); //$NON-NLS-1$
        }
        
        final FileLineDelimiter initialLineDelimeter = initialState.getLineDelimiter();
        final FileLineDelimiter finalLineDelimeter = finalState.getLineDelimiter();
        // The delimiters are compared by reference, and the final one is written through toString.
        if (initialLineDelimeter != finalLineDelimeter) {
            writePropertyChange(out,uuid," line_delimiter", finalLineDelimeter.toString(), encoding); //$NON-NLS-1$
        }
    }

    private static void writePropertyAddition(OutputStream out, UUID uuid, String name, String finalValue, String encoding) throws IOException {
        // Arguments are item UUID, property name and the new value.
        writeMetadata(out, TOKEN_ADD_PROPERTY, new String[]{uuid.getUuidValue(),name,finalValue}, encoding);
    }

    private static void writePropertyDeletion(OutputStream out, UUID uuid, String name, String encoding) throws IOException {
        // Arguments are item UUID and property name only; no value is written for a deletion.
        writeMetadata(out, TOKEN_DELETE_PROPERTY, new String[]{uuid.getUuidValue(),name}, encoding);
    }

    private static void writePropertyChange(OutputStream out, UUID uuid, String name, String finalValue, String encoding) throws IOException {
        // Same arguments as an addition, under the change token.
        writeMetadata(out, TOKEN_CHANGE_PROPERTY, new String[]{uuid.getUuidValue(),name,finalValue}, encoding);
    }

    /**
     * Both the before and the after line use the item's initial-state path. A line is written only
     * when that state reports a valid state id, so an item may get one line, two lines or none.
     */
    private static void writeStateChanges(OutputStream out, ResolvedConfigurationChangePaths paths, Collection<FileChange> changes, String encoding) throws IOException, TeamRepositoryException {
        for (FileChange next : changes) {
            SiloedItemId<IVersionable> versionable = next.getSiloedItemId();
            String pathString = paths.computePath(versionable, true, null).toPath().toString();
            if (next.getInitial().isValidStateId()) {
                writeStateId(out, TOKEN_BEFORE_STATE_ID, pathString, next.getInitial().getStateId(), encoding);
            }
            if (next.getFinal().isValidStateId()) {
                writeStateId(out, TOKEN_AFTER_STATE_ID, pathString, next.getFinal().getStateId(), encoding);
            }
        }  
    }

    private static void writeStateId(OutputStream out, String token, String pathString, StateId stateId, String encoding) throws IOException {
        // Arguments are path, the state's item UUID and the state UUID.
        writeMetadata(out, token, new String[]{pathString, stateId.getItemUUID().getUuidValue(), stateId.getStateUUID().getUuidValue()}, encoding);
    }

    private static void writeFolderCreate(OutputStream out, IPath path, String encoding) throws IOException {
        // One argument: the folder's final path.
        writeMetadata(out, TOKEN_CREATE_FOLDER, path.toString(), encoding);
    }

    private static void writeFolderDelete(OutputStream out, IPath path, String encoding) throws IOException {
        // One argument: the folder's initial path.
        writeMetadata(out, TOKEN_DELETE_FOLDER, path.toString(), encoding);
    }
    private static void writeLinkCreate(OutputStream out, IPath path, String linkTarget, boolean isDirectory, String encoding) throws IOException {
        // A file link gets two arguments, path and target; a directory link gets is_directory as a
        // third.
        if (!isDirectory) {
            writeMetadata(out, TOKEN_CREATE_LINK, new String[]{path.toString(),linkTarget}, encoding);
        } else {
            writeMetadata(out, TOKEN_CREATE_LINK, new String[]{path.toString(),linkTarget,TOKEN_LINK_IS_DIRECTORY}, encoding);
        }
    }
    private static void writeLinkChange(OutputStream out, IPath path, String linkTarget, boolean isDirectory, String encoding) throws IOException {
        // Same argument layout as writeLinkCreate, under the change token.
        if (!isDirectory) {
            writeMetadata(out, TOKEN_CHANGE_LINK, new String[]{path.toString(),linkTarget}, encoding);
        } else {
            writeMetadata(out, TOKEN_CHANGE_LINK, new String[]{path.toString(),linkTarget,TOKEN_LINK_IS_DIRECTORY}, encoding);
        }
        
    }
    private static void writeLinkDelete(OutputStream out, IPath path, String encoding) throws IOException {
        // One argument: the link's initial path.
        writeMetadata(out, TOKEN_DELETE_LINK, path.toString(), encoding);
    }
    
    private static void writeCreateEmptyFile(OutputStream out, IPath path, String encoding) throws IOException {
        // One argument: the created file's final path.
        writeMetadata(out, TOKEN_CREATE_EMPTYFILE, path.toString(), encoding);
    }
    
    private static void writeItemIds(OutputStream out, ResolvedConfigurationChangePaths paths, 
            Collection<SiloedItemId<IVersionable>> itemIds, String encoding) throws IOException, TeamRepositoryException {
        
        // Each id gets an itemid line with its initial-state path, item UUID and component UUID.
        // If the type is file, folder or link, an item_type line keyed by item UUID follows.
        for (SiloedItemId<IVersionable> versionable : itemIds) {
            writeMetadata(out, TOKEN_ITEM_ID, new String[]{
                    paths.computePath(versionable, true, null).toPath().toString(),
                    versionable.getItemUUID().getUuidValue(),
                    versionable.getComponentUUID().getUuidValue()}, encoding);
            String itemTypeString = getItemTypeString(versionable.getItemType());
            if (itemTypeString != null) {
                writeMetadata(out, TOKEN_ITEM_TYPE, new String[]{ versionable.getItemUUID().getUuidValue(), itemTypeString }, encoding);
            }
        }        
    }

    private static String getItemTypeString(IItemType itemType) {
        // Returns null for any other type, and the caller then writes no item_type line.
        if (itemType.equals(IFileItem.ITEM_TYPE)) {
            return "file";//$NON-NLS-1$
        }
        else if (itemType.equals(IFolder.ITEM_TYPE)) {
            return "folder";//$NON-NLS-1$
        }
        else if (itemType.equals(ISymbolicLink.ITEM_TYPE)) {
            return "link"; //$NON-NLS-1$
        }
        return null;
    }
    
    public static IItemType getItemType(String typeName) {
        // Reverses getItemTypeString: any name other than "file", "folder" or "link" gives null,
        // and a null name throws.
        if (typeName.equals("file")) { //$NON-NLS-1$
            return IFileItem.ITEM_TYPE;
        }
        else if (typeName.equals("folder")) { //$NON-NLS-1$
            return IFolder.ITEM_TYPE;
        }
        else if (typeName.equals("link")) { //$NON-NLS-1$
            return ISymbolicLink.ITEM_TYPE;
        }
        return null;
    }
    
    private static void writeChangeDescription(OutputStream out, ChangeDescription delta, String encoding) throws IOException {
        // The comment must be non-null; an empty comment writes no line.
        if(!delta.getComment().equals(""))            //$NON-NLS-1$
        {
            writeMetadata(out, TOKEN_COMMENT, delta.getComment(), encoding);
        }
        
        // Writes one changeset line for each change set id in the description.
        for (ItemId<IChangeSet> next : delta.getChangeSets()) {
            writeMetadata(out, TOKEN_CHANGESET, next.getItemUUID().getUuidValue(), encoding);
        }
        
        // In SimpleDateFormat, S is milliseconds zero-padded to the letter count, so 45 ms prints
        // as 000000045. Z prints a numeric offset such as +0000. Locale.ENGLISH keeps the output
        // independent of the default locale.
        DateFormat diff_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSSSS Z", Locale.ENGLISH);  //$NON-NLS-1$
        writeMetadata(out, TOKEN_DATE, diff_date_format.format(delta.getDate()), encoding);
        
        // The component line is skipped when the component is the null item.
        if (!delta.getComponent().isNull())
        {
            writeMetadata(out, TOKEN_COMPONENT, delta.getComponent().getItemUUID().getUuidValue(), encoding);
        }
        for (ItemId<IAuditable> next : delta.getWorkItems()) {
            // Arguments are work item UUID, its item type name and that type's namespace URI.
            writeMetadata(out, TOKEN_WORK_ITEM, new String[]{
                    next.getItemUUID().getUuidValue(),
                    next.getItemType().getName(),
                    next.getItemType().getNamespaceURI()}, encoding);
        }
    }

    /**
     * Backslash-escapes double quote, single quote, backslash, backspace, CR, LF and tab; all
     * other characters, including other control characters, are copied as they are. The buffer is
     * twice the input length because each character grows to at most two. For example, a"b becomes
     * a\"b. When nothing is escaped, the same String instance is returned, and an empty input
     * returns at once.
     */
    public static String javaEncodeString(String unencoded) {
        boolean changed = false;
        CharBuffer buffer = CharBuffer.allocate(unencoded.length()*2);
        char[] chars = new char[unencoded.length()];
        unencoded.getChars(0, unencoded.length(), chars, 0);
        for (int idx = 0; idx < chars.length; idx++){
            char ch = chars[idx];
            boolean specialChar = true;
            switch (ch) {
            case '"':
                buffer.put("\\\"");  //$NON-NLS-1$
                break;
            case '\'':
                buffer.put("\\'");  //$NON-NLS-1$
                break;
            case '\\':
                buffer.put("\\\\");  //$NON-NLS-1$
                break;
            case '\b':
                buffer.put("\\b");  //$NON-NLS-1$
                break;
            case '\r':
                buffer.put("\\r");  //$NON-NLS-1$
                break;
            case '\n':
                buffer.put("\\n");  //$NON-NLS-1$
                break;
            case '\t':
                buffer.put("\\t");  //$NON-NLS-1$
                break;
            default:
                specialChar = false;
                buffer.put(ch);
            }
            if (specialChar) {
                changed = true;
            }
        }
        if (changed) {
            // Only the chars up to position were written, so the rest of the backing array is
            // excluded.
            String result = new String(buffer.array(), 0, buffer.position());
            return result;
        }
        return unencoded;
    }
    
    /**
     * subr. for header creation
     */
    public static String getFilePatchHeader(IPath beforePath, IPath afterPath, Date beforeDate, Date afterDate){
        // Converts each path to a string, keeps null as null, and hands the dates through to
        // CreateDiffUtil.
        return CreateDiffUtil.getFilePatchHeader(beforePath == null? null : beforePath.toString(), afterPath == null? null : afterPath.toString(), beforeDate, afterDate);
    }
    
    public static void writeMove(OutputStream out, IPath beforePath, IPath afterPath, String encoding) throws IOException {
        // Arguments are old path then new path, giving a line such as #move: "a/x" "b/x".
        writeMetadata(out, TOKEN_MOVE, new String[]{beforePath.toString(), afterPath.toString()}, encoding);
    }
    
    private static void writeMetadata(OutputStream out, String token, String comment, String encoding) throws IOException {
        // Wraps a single value in an array so it is written as one quoted argument.
        writeMetadata(out, token, new String[]{comment}, encoding);
    }

    /**
     * Line format: the token, then for each string a space and the escaped string in double
     * quotes, then a newline. With an empty array, only the token and newline are written.
     * Escaping keeps embedded quotes and newlines from breaking the one-line-per-entry layout.
     */
    public static void writeMetadata(OutputStream out, String token, String[] strings, String encoding) throws IOException {
        out.write(token.getBytes(encoding));
        for (int idx = 0; idx < strings.length; idx++) {
            out.write(" \"".getBytes(encoding));            //$NON-NLS-1$
            out.write(CreatePatchUtil.javaEncodeString(strings[idx]).getBytes(encoding));
            out.write("\"".getBytes(encoding));             //$NON-NLS-1$
        }
        out.write("\n".getBytes(encoding));                 //$NON-NLS-1$
    }

    
}
