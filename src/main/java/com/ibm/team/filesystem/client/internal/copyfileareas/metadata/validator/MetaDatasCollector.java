/*
 * Writes a human-readable text dump of workspace metadata while the inherited validator walks it.
 * Each overridden add callback first passes its arguments to the superclass and only then prints
 * one section to the supplied writer. Every section opens with a header constant and closes with
 * TERMINATOR plus a blank line, so sections follow the order in which the callbacks arrive. When
 * validation ends, a final section with the metameta date is written. The writer comes from the
 * caller, and this class neither flushes nor closes it.
 */
package com.ibm.team.filesystem.client.internal.copyfileareas.metadata.validator;

import com.ibm.team.filesystem.client.ISharingDescriptor;
import com.ibm.team.filesystem.client.internal.SharingDescriptor;
import com.ibm.team.filesystem.client.internal.copyfileareas.ForwardInfo;
import com.ibm.team.filesystem.client.internal.copyfileareas.GlobalMetadataValidator;
import com.ibm.team.filesystem.client.internal.copyfileareas.InverseInfo;
import com.ibm.team.filesystem.client.internal.copyfileareas.ItemComponentConnection;
import com.ibm.team.filesystem.client.internal.copyfileareas.LoadedComponent;
import com.ibm.team.filesystem.client.internal.copyfileareas.ValidationItemHandle;
import com.ibm.team.filesystem.client.internal.copyfileareas.validator.LocalConflictsMapValidator;
import com.ibm.team.filesystem.client.internal.core.SharingMetadata2;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.LocaleUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * Print collected metadata into provided PrintWriter
 */
@SuppressWarnings("restriction")
public class MetaDatasCollector extends GlobalMetadataValidator {
    
    /**
     * Section banners that open each printed block; SUBSECTION_* banners appear inside a block
     * only when the data they introduce is non-empty.
     */
    public static final String SECTION_METAMETA_DATE = "================= Metameta date ====================";
    public static final String SECTION_FORWARD_INFO = "================= Forward Info =====================";
    public static final String SECTION_INVERSE_SHARING_INFO = "================= Inverse Sharing Info =============";
    public static final String SECTION_SHARING_INFO = "================= Sharing info =====================";
    public static final String SECTION_COMPONENT = "================= .component =======================";
    public static final String SECTION_INVERSE_INFO = "================= Inverse Info =====================";
    public static final String TERMINATOR = "----------------------------------------------------";
    public static final String SUBSECTION_REMOTE_CHILDREN = "----- remote children ---------";
    public static final String SUBSECTION_CHANGED_PROPERTIES = "----- changed properties ------";
    public static final String SUBSECTION_ORIGINAL_PROPERTIES = "----- original properties -----";
    public static final String SECTION_LOCAL_CONCLICT = "================= Local Conflict =====================";
    
    /**
     * Formats the metameta date as abbreviated weekday, two-digit day, abbreviated month,
     * four-digit year, 24-hour time and numeric zone offset.
     */
    public static final SimpleDateFormat DATE_RFC2822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
    
    private final PrintWriter writer;

    /**
     * The writer is stored without a null check, so a null writer fails only at the first dump.
     */
    public MetaDatasCollector(PrintWriter out) {
        this.writer = out;
    }
    
    @Override
    public void addSharingDescriptor(IPath path, ISharingDescriptor desc, StringBuilder log) throws IOException {
        // The superclass runs first, so if it throws IOException nothing is printed for this
        // descriptor.
        super.addSharingDescriptor(path, desc, log);
        // Canonical path form: for "C:/ws/proj/", setDevice(null) drops "C:", makeAbsolute keeps
        // the leading slash and removeTrailingSeparator gives "/ws/proj".
        String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
        // Only this callback applies file-system normalization, and only when the inherited
        // isCaseSensitive flag is false; the other callbacks print the path as built.
        final String normal = isCaseSensitive ? sPath : LocaleUtil.fileSystemNormalization(sPath);
        dumpSharingInfo(normal, desc);
    }

    @Override
    public void addInverseSharingDescriptor(IPath path, SharingMetadata2.ShareRoot share, StringBuilder log) {
        super.addInverseSharingDescriptor(path, share, log);
        // The share root is wrapped so its item, component and connection identifiers can be read
        // through one object.
        ItemComponentConnection itemComponentConnection = new ItemComponentConnection(share);
        String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
        // Unlike addSharingDescriptor, no case normalization is applied to this path.
        String normal = sPath;
        dumpInverseSharingInfo(itemComponentConnection, normal);
    }

    @Override
    public void addForwardInfo(IPath path, ForwardInfo info) throws IOException {
        // As in the other callbacks, base validation happens before printing.
        super.addForwardInfo(path, info);
        String sPath = path.setDevice(null).makeUNC(false).makeAbsolute().removeTrailingSeparator().toString();
        String normal = sPath;
        dumpForwardInfo(normal, info);
    }

    @Override
    public void addInverseInfo(ItemComponentConnection key, InverseInfo info) throws IOException {
        super.addInverseInfo(key, info);
        // The connection key supplies the identifiers and the info supplies the shared forward
        // fields plus the inverse-only ones.
        dumpInverseForwardInfo(key, info);
    }

    @Override
    public void addLoadedComponent(LoadedComponent lc) throws IOException {
        super.addLoadedComponent(lc);
        dumpComponent(lc);
    }

    @Override
    public void addLocalConflictInfo(ItemComponentConnection key, LocalConflictsMapValidator.LocalConflictValue info)
            throws IOException {
        super.addLocalConflictInfo(key, info);
        dumpLocalConflictInfo(key,info);
    }

    /**
     * Prints one ".component" section holding the connection and component identifiers of a loaded
     * component.
     */
    private void dumpComponent(LoadedComponent lc) {
        writer.println(SECTION_COMPONENT);
        writer.println("connection ID     : " + lc.getConnectionId());
        writer.println("connection type   : " + lc.getConnectionType());
        writer.println("connection type NS: " + lc.getConnectionTypeNS());
        writer.println("component ID      : " + lc.getComponentId());
        writer.println(TERMINATOR);
        writer.println();
    }

    @Override
    public void endValidation(StringBuilder log) throws IOException {
        // The date section is written only after the superclass has finished its end-of-validation
        // work.
        super.endValidation(log);
        dumpMetametaDate();
    }

    private void dumpMetametaDate() {
        writer.println(SECTION_METAMETA_DATE);
        // When the base class has no last sandbox listener event, the section still prints its
        // header and terminator but no date line.
        Date lastSandboxListenerEvent = getLastSandboxListenerEvent();
        if (lastSandboxListenerEvent!=null) {
            writer.println(".metameta date: "+DATE_RFC2822.format(lastSandboxListenerEvent));            
        }
        writer.println(TERMINATOR);
        writer.println();
    }

    /**
     * Prints identifiers from the key, then every forward field, then the local parent and name,
     * removed properties, original and changed properties, and remote children.
     */
    private void dumpInverseForwardInfo(ItemComponentConnection itemComponentConnection, InverseInfo info) {
        writer.println(SECTION_INVERSE_INFO);
        writer.println("item ID             : " + itemComponentConnection.getItemId());
        writer.println("component ID        : " + itemComponentConnection.getComponentId());
        writer.println("connection ID       : " + itemComponentConnection.getConnectionId());
        writer.println("connection type     : " + itemComponentConnection.getConnectionType());
        // InverseInfo is passed where a ForwardInfo is expected, so the same field list is reused
        // without the forward section's header or path.
        dumpForwardInfo(info);
        writer.println("local parent ID     : " + info.getLocalParentId());
        writer.println("local name          : " + info.getLocalName());
        // getRemovedProperties() must not return null here, since size() is called without a
        // check; the line appears only when at least one property was removed.
        if (info.getRemovedProperties().size()>0) {
            writer.println("removed properties: " + info.getRemovedProperties());
        }
        // Original properties are printed before changed ones, and each subsection is skipped
        // entirely when its map is null or empty.
        dumpProperties(writer, SUBSECTION_ORIGINAL_PROPERTIES, info.getOriginalProperties());
        dumpProperties(writer, SUBSECTION_CHANGED_PROPERTIES, info.getChangedProperties());
        // Only the map values are printed, as "type/itemId"; the string keys of the remote
        // children are not shown.
        final Map<String, ValidationItemHandle> remoteChildren = info.getRemoteChildren();
        if (remoteChildren!=null && !remoteChildren.isEmpty()) {
            writer.println(SUBSECTION_REMOTE_CHILDREN);
            for (Map.Entry<String, ValidationItemHandle> child : remoteChildren.entrySet()) {
                final ValidationItemHandle value = child.getValue();
                writer.println("   "+value.getTypeString()+"/"+value.getItemId());
            }
        }
        writer.println(TERMINATOR);
        writer.println();
    }

    /**
     * Prints nothing, not even the title, for a null or empty map; otherwise one indented "key :
     * value" line per entry, in the map's iteration order.
     */
    private void dumpProperties(final PrintWriter writer, final String title, final Map<String, String> properties) {
        if (properties!=null && !properties.isEmpty()) {
            writer.println(title);
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                writer.println("   "+entry.getKey()+" : "+entry.getValue());
            }
        }
    }

    /**
     * Path-bearing variant used for forward entries: adds the header, the path line and the
     * terminator around the shared field list.
     */
    protected void dumpForwardInfo(String path, ForwardInfo info) {
        writer.println(SECTION_FORWARD_INFO);
        writer.println("path                : " + path);
        dumpForwardInfo(info);
        writer.println(TERMINATOR);
        writer.println();
    }

    /**
     * Prints the fields common to forward and inverse entries, with no header or terminator, so
     * each caller frames them itself.
     */
    private void dumpForwardInfo(ForwardInfo info) {
        writer.println("item ID             : " + info.getItemId());
        writer.println("state ID            : " + info.getStateId());
        writer.println("remote parent ID    : " + info.getRemoteParentId());
        writer.println("remote name         : " + info.getRemoteName());
        writer.println("local line delim    : " + info.getLocalLineDelimiter());
        writer.println("remote line delim   : " + info.getRemoteLineDelimiter());
        writer.println("local content type  : " + info.getLocalContentType());
        writer.println("remote content type : " + info.getRemoteContentType());
        writer.println("local size          : " + info.getLocalSize());
        writer.println("remote size         : " + info.getRemoteSize());
        writer.println("remote encoding     : " + info.getRemoteEncoding());
        writer.println("num line delimiters : " + info.getNumLineDelimiters());
        writer.println("remote executable   : " + info.isRemoteExecutable());
        writer.println("local executable    : " + info.isLocalExecutable());
        writer.println("content changed     : " + info.isContentChanged());
        writer.println("loaded with another name: " + info.isLoadedWithAnotherName());
        writer.println("last content change check stamp: " + info.getLastContentChangeCheckStamp());
        writer.println("hash                : " + info.getHash());
        writer.println("predecessor hint hash: " + info.getPredecessorHintHash());
        writer.println("stored hash         : " + info.getStoredHash());
        writer.println("item type           : " + info.getTypeString());
    }

    /**
     * Prints the path and the identifiers carried by an inverse share root.
     */
    private void dumpInverseSharingInfo(ItemComponentConnection itemComponentConnection, String normalizedPath) {
        writer.println(SECTION_INVERSE_SHARING_INFO);
        writer.println("path              : " + normalizedPath);
        writer.println("item ID           : " + itemComponentConnection.getItemId());
        writer.println("component ID      : " + itemComponentConnection.getComponentId());
        writer.println("connection ID     : " + itemComponentConnection.getConnectionId());
        writer.println("connection type   : " + itemComponentConnection.getConnectionType());
        writer.println("connection type NS: " + itemComponentConnection.getConnectionTypeNS());
        writer.println(TERMINATOR);
        writer.println();
    }

    /**
     * The component, connection, repository and root versionable handles are dereferenced without
     * null checks, so the descriptor must supply all of them.
     */
    private void dumpSharingInfo(String path, ISharingDescriptor descriptor) {
        writer.println(SECTION_SHARING_INFO);
        writer.println("path                 : " + path);
        writer.println("component name       : " + descriptor.getComponentName());
        writer.println("connection name      : " + descriptor.getConnectionName());
        IComponentHandle component = descriptor.getComponent();
        writer.println("component item ID    : " + component.getItemId().getUuidValue());
        // State IDs of the component and connection are printed only when the handle reports one.
        if (component.hasStateId())
            writer.println("component state ID   : " + component.getStateId().getUuidValue());
        IContextHandle connectionHandle = descriptor.getConnectionHandle();
        writer.println("connection item ID   : " + connectionHandle.getItemId().getUuidValue());
        if (connectionHandle.hasStateId())
            writer.println("connection state ID  : " + connectionHandle.getStateId().getUuidValue());
        writer.println("repository ID        : " + descriptor.getRepositoryId().getUuidValue());
        IVersionableHandle versionable = descriptor.getRootVersionable();
        writer.println("versionable item ID  : " + versionable.getItemId().getUuidValue());
        // The root versionable's state ID is printed only when hasStateId() is true.
        if (versionable.hasStateId())
            writer.println("versionable state ID : " + versionable.getStateId().getUuidValue());
        // The cast means the descriptor must be a SharingDescriptor instance, or a
        // ClassCastException ends the dump.
        final Map<String, byte[]> clientData = ((SharingDescriptor) descriptor).getClientData();
        if (clientData!=null && clientData.size()>0) {
            writer.println("----- client data -----");
            for (Map.Entry<String, byte[]> cd : clientData.entrySet()) {
                // Client data bytes are turned into text with the platform default charset.
                writer.println("   - "+cd.getKey() + " : " + new String(cd.getValue()));
            }
        }
        writer.println(TERMINATOR);
        writer.println();
    }

    /**
     * Prints the local path and connection identifiers of a local conflict, the optional sandbox,
     * versionable and before-state details, then its conflict kind flags.
     */
    private void dumpLocalConflictInfo(ItemComponentConnection key, LocalConflictsMapValidator.LocalConflictValue info) {
        writer.println(SECTION_LOCAL_CONCLICT);
        // getLocalPath() is used without a null check, unlike the optional fields below.
        writer.println("path                   : " + info.getLocalPath().toString());
        writer.println("item ID                : " + key.getItemId());
        writer.println("component ID           : " + key.getComponentId());
        writer.println("connection ID          : " + key.getConnectionId());
        if (info.getSandbox()!=null)
            writer.println("sandbox              : " + info.getSandbox().toString());
        if (info.getHandle() != null) {
            writer.println("versionable item ID  : " + info.getHandle().getItemId().getUuidValue());
            // Here the state ID is tested against null rather than with hasStateId() as in
            // dumpSharingInfo.
            if (info.getHandle().getStateId()!=null)
                writer.println("versionable state ID : " + info.getHandle().getStateId().getUuidValue());
        }
        if (info.getStateId() != null) {
            writer.println("before state ID      : " + info.getStateId().getUuidValue());
        }
        if (info.getDeleted() != null) {
            writer.println("deleted item ID      : " + info.getDeleted().getItemId().getUuidValue());
        }
        // The four conflict flags are printed for every entry, whatever the optional fields above
        // held.
        writer.println("is deletion           : " + info.isDeletion());
        writer.println("is mod conflict       : " + info.isModConflict());
        writer.println("is move conflict      : " + info.isMoveOrRenameConflict());
        writer.println("is property conflict  : " + info.isPropertyConflict());
        writer.println(TERMINATOR);
        writer.println();
    }
}
