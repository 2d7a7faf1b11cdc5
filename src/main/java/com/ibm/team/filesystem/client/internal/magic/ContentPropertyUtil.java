package com.ibm.team.filesystem.client.internal.magic;

public class ContentPropertyUtil {
	
	/**
	 * Convenience method for clients that need to determine if something is text
	 * given only a mime type, without regard to any content type.
	 */
	public static boolean isText(String mimetype) {
		// Prefix test only, so "text/html" and "textual/x" both count; a null mimetype throws
		// NullPointerException.
		return mimetype.startsWith("text"); //$NON-NLS-1$
	}
	
    /**
     * Return the platform default encoding.
     * 
     * @return the value of the <code>file.encoding</code> system property
     */
    
    public static String getPlatformDefaultEncoding() {
        String defaultCharset = null;
        // May be null if the property is unset; callers must handle that.
        defaultCharset = System.getProperty("file.encoding"); //$NON-NLS-1$
        return defaultCharset;
    }
}
