package com.ibm.team.filesystem.client.internal.magic;

import com.ibm.team.filesystem.client.IContentProperties;
import com.ibm.team.filesystem.common.FileLineDelimiter;

public class ContentProperties implements IContentProperties {
    private final String contentTypeForMerge;
    private final boolean isContentTypeText;
    private final String encoding;
    private final String mimeType;
    private final FileLineDelimiter lineDelimiter;
    
    /**
     * Shared fallback for content that cannot be examined, such as a shareable with no File
     * adapter or no resource type.
     */
    public static final IContentProperties UNKNOWN = new ContentProperties(CHARACTER_ENCODING_UNKNOWN, "application/unknown", FileLineDelimiter.LINE_DELIMITER_NONE); //$NON-NLS-1$
    
    /**
     * Create new content properties.
     * 
     * @param aContentTypeForMerge a content type for merge (or null if there isn't one)
     * @param anEncoding an encoding ({@link #CHARACTER_ENCODING_NONE}, {@link #CHARACTER_ENCODING_FROM_METADATA}, 
     *        or a {@link Charset} name.
     * @param aMimeType a MIME type
     * @param aLineDelimiter a {@link FileLineDelimiter}, or {@link FileLineDelimiter#LINE_DELIMITER_NONE} if no line delimiter
     * @param isContentTypeWithContentTypeText true if the content type that is "text" e.g. application/json when evaluated by the team content type service.
     * if "text" is based on the properties it's false. This flag affects whether something mime type text is compared as text or patched as binary. It does not affect
     * demotion to text or promotion to binary, or merge prompts.    
     */
    public ContentProperties(String anEncoding,
                                String aMimeType,
                                FileLineDelimiter aLineDelimiter,
                                String aContentTypeForMerge,
                                boolean isContentTypeWithContentTypeText) {
        contentTypeForMerge = aContentTypeForMerge;
        // A null encoding is replaced with CHARACTER_ENCODING_UNKNOWN, so getEncoding never
        // returns null; the MIME type and delimiter are stored as given.
        encoding = anEncoding != null ? anEncoding : CHARACTER_ENCODING_UNKNOWN;
        mimeType = aMimeType;
        isContentTypeText = isContentTypeWithContentTypeText;
        lineDelimiter = aLineDelimiter;
    }
    
    /**
     * Create new content properties.
     * 
     * @param anEncoding an encoding ({@link #CHARACTER_ENCODING_NONE}, {@link #CHARACTER_ENCODING_FROM_METADATA}, 
     *        or a {@link Charset} name.
     * @param aMimeType a MIME type
     * @param aLineDelimiter a {@link FileLineDelimiter}, or {@link FileLineDelimiter#LINE_DELIMITER_NONE} if no line delimiter
     */
    public ContentProperties(String anEncoding,
                                String aMimeType,
                                FileLineDelimiter aLineDelimiter) {
        // This constructor never carries a merge content type.
        contentTypeForMerge = null;
        encoding = anEncoding != null ? anEncoding : CHARACTER_ENCODING_UNKNOWN;
        mimeType = aMimeType;
        // Without a content-type flag, text detection in isText rests on the MIME type prefix
        // alone.
        isContentTypeText = false;
        lineDelimiter = aLineDelimiter;
    }
    
    
    public String getEncoding() {
        return encoding;
    }

    public FileLineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public String getMimeType() {
        return mimeType;
    }
    
    public String getContentTypeForMerge() {
        return contentTypeForMerge;
    }

    /**
     * True when the content-type flag is set or the MIME type starts with "text", so "text/plain"
     * is text without the flag; a null MIME type throws NullPointerException here.
     */
    public boolean isText() {
    	return isContentTypeText || mimeType.startsWith("text"); //$NON-NLS-1$
    }

	public boolean isContentTypeText() {
		return isContentTypeText;
	}
}
