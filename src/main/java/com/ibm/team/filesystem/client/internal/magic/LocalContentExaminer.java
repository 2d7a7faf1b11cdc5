package com.ibm.team.filesystem.client.internal.magic;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IContentExaminer;
import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.client.IMetadataProperties;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileItemInfo;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.LoggingHelper;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.api.content.MagicContentExaminer;
import com.ibm.team.filesystem.client.internal.api.content.SniffContentExaminer;
import com.ibm.team.filesystem.common.FileLineDelimiter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Examines contents using magic patterns and encoding sniffing.
 */

public class LocalContentExaminer extends MagicContentExaminer implements IContentExaminer{

	/** metadata property name for the encoding
     * @see IMetadataProperties#getCurrentProperties() */
    public static final String ENCODING_OVERRIDE_PROPERTY_NAME = "file.encoding"; //$NON-NLS-1$
    
    /** 
     * Metadata property which signals to preserve the previous encoding
     * of the file
     */
    public static final String PRESERVE_ENCODING_PROPERTY_NAME = "preserve.file.encoding"; //$NON-NLS-1$
    
	/**
	 * Volatile so that a replacement set by makeDefault is seen by other threads calling
	 * getInstance.
	 */
	private static volatile LocalContentExaminer instance = null;
	private SniffContentExaminer sniffContentExaminer = new SniffContentExaminer();

	
	static{
		// Built eagerly at class load, so getInstance never returns null unless makeDefault is
		// given null.
		instance = new LocalContentExaminer();
	}

	public static IContentExaminer getInstance(){
		return instance;
	}
	
	

	public LocalContentExaminer(String pathToUserHome) {
		super(pathToUserHome);
	}

	public LocalContentExaminer() {
		super();
	}

    public IContentProperties examine(String fileName, IStreamSource data, IProgressMonitor progress) throws FileSystemException {
    	return examine(fileName, data, null, progress);
    }
    
    public IContentProperties examine(String name, IStreamSource data, String encodingHint, IProgressMonitor progress) throws FileSystemException {
        // Ten units, split evenly between pattern lookup and encoding detection.
        SubMonitor mon = SubMonitor.convert(progress, 10);

        // the magic content properties give us a line delimiter and content type
        IContentProperties contentProperties = getMagicProperties(name, mon.newChild(5));

        // run the encoding sniffer, and if that doesn't work, utilize
        // the encoding hint.  If that doesn't work, use the magic encoding
        String encoding = getEncoding(name, data, encodingHint, mon.newChild(5));

        // Only the MIME type and line delimiter come from the pattern match; the encoding comes
        // from the sniff, hint and fallback chain in getEncoding.
        return new ContentProperties(encoding, contentProperties.getMimeType(), contentProperties.getLineDelimiter());
    }


    @Override
    public IContentProperties examine(IShareable shareable, IProgressMonitor mon) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(mon, 2);
        return examine(shareable.getLocalPath().getName(), new IStreamSource() {
            @Override
            public InputStream getStream() throws FileSystemException {
                // Assumes every IShareable passed here is a Shareable; any other implementation
                // fails with ClassCastException when the stream is opened.
                return ((Shareable) shareable).getFileStorage().getContents(null);
            }
        }, getEncodingHint(shareable, progress.newChild(1)),progress.newChild(1));
    }



	public IContentProperties findStoredProperties(IShareable shareable,  IProgressMonitor mon) throws FileSystemException {

        SubMonitor progress = SubMonitor.convert(mon, 100);
	    
        // SIDE-EFFECT NOTE: This method should have no side-effects, as long as the
        // SniffContentExaminer does not have any side-effects to byte[] content types.

        final File file = shareable.getAdapter(File.class);
        final ResourceType type = shareable.getResourceType(progress.newChild(10));
        // Without a local file or a resource type nothing can be examined, so the shared UNKNOWN
        // properties are returned.
        if (file == null || type == null)
            return ContentProperties.UNKNOWN;

        String mimeType = shareable.getContentType(progress.newChild(20));
        FileLineDelimiter lineDelimiter = shareable.getLineDelimiter(progress.newChild(20));
        String encoding;

        // If we have the content type and line delimiter from the metadata, let's
        // just use it.  Otherwise, if we're missing either ct or ld, re-engineer them.

        if (mimeType == null || lineDelimiter == null) {
            // if portions of the infos are missing, go the canonical route, but use the hints we got
            IContentProperties props = examine(shareable, progress.newChild(50));

            // just pull the hinted values
            if (mimeType == null)
                mimeType = props.getMimeType();
            
            if (lineDelimiter == null)
                lineDelimiter = props.getLineDelimiter();
            
            // In this branch the encoding always comes from the full examine, never from a
            // separate sniff.
            encoding = props.getEncoding();
        }

        else {
        	IStreamSource data = new IStreamSource() {
                @Override
                public InputStream getStream() throws FileSystemException {
                    try {
                        // A null stream tells the sniffer to give up, so folders, unreadable files
                        // and non-file resources fall through to the hint and magic encoding.
                        if (file == null || type != ResourceType.FILE || !file.canRead()) {
                            return null; // can't do any work in this case, and sniffers don't support non-file content (yet)
                        }
                        
                        return new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        return null;
                    }
                }
            };
            
            encoding = getEncoding(shareable.getLocalPath().getName(), data, getEncodingHint(shareable, progress.newChild(10)), progress.newChild(40));
        }
        return new ContentProperties(encoding, mimeType, lineDelimiter);
	}

	@Override
	public String getEncoding(final IShareable shareable, IProgressMonitor progress) throws FileSystemException {
	    // Five units each for the resource type, the hint and the encoding lookup.
	    SubMonitor mon = SubMonitor.convert(progress, 15);
        // SIDE-EFFECT NOTE: This method should have no side-effects.


        // run the encoding sniffer, and if that doesn't work, utilize
        // the encoding hint.  If that doesn't work, use the magic encoding
        final File file = shareable.getAdapter(File.class);
        final ResourceType type = shareable.getResourceType(mon.newChild(5));
        String encoding = null;

        IStreamSource data = new IStreamSource() {

            @Override
            public InputStream getStream() throws FileSystemException {
                try {
                    if (file == null || type != ResourceType.FILE
                            || !file.canRead()) {
                        return null; // can't do any work in this case, and
                        // sniffers don't support non-file content
                        // (yet)
                    }

                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
        };
        encoding = getEncoding(shareable.getLocalPath().getName(), data, getEncodingHint(shareable, mon.newChild(5)), mon.newChild(5));
        return encoding;
	}
	
	private String getEncodingHint(IShareable shareable, IProgressMonitor monitor) {
        SubMonitor progress = SubMonitor.convert(monitor, 2);
	    try {
            IMetadataProperties metadataProperties = shareable.getMetadataProperties(progress.newChild(1));
            
            // The preserve flag counts only when it parses as true; any other string, such as
            // "yes", is ignored.
            String preserveString = metadataProperties.getCurrentProperties().get(PRESERVE_ENCODING_PROPERTY_NAME);
            if (preserveString != null) {
                boolean preserveEncoding = Boolean.valueOf(preserveString);
                if (preserveEncoding) {
                    // Preserving prefers the stored encoding, and falls back to the override
                    // property when no stored value exists.
                    FileItemInfo fileItemInfo = ((Shareable) shareable).getFileItemInfo(progress.newChild(1));
                    if (fileItemInfo != null) {
                        String encoding = fileItemInfo.getStoredEncoding();
                        if (encoding != null) {
                            return encoding; 
                        }
                    }
                }                
            }
            
            return metadataProperties.getCurrentProperties().get(ENCODING_OVERRIDE_PROPERTY_NAME);
        } catch (FileSystemException e) {
            LoggingHelper.log(FileSystemStatusUtil.getStatusFor(e));
            return null;
        }
    }
	
	private String getEncoding(String name, IStreamSource data, String encodingHint, IProgressMonitor mon) throws FileSystemException {
        String encoding = null;
        // Priority order: sniffed encoding, then hint, then magic pattern encoding, then the
        // platform default, which itself may be null.
        if (data != null) {
            encoding = sniffContentExaminer.sniffEncoding(data);
        }
        if (encoding == null)
            encoding = encodingHint;
        if (encoding == null)
            encoding = getMagicEncoding(name, mon);
        if (encoding == null)
            encoding = System.getProperty("file.encoding"); //$NON-NLS-1$
        return encoding;
    }


	/**
	 * Make this examiner the default.
	 */
	public void makeDefault() {
		// Replaces the instance returned by getInstance for all later callers.
		instance = this;
	}
	
	

}
