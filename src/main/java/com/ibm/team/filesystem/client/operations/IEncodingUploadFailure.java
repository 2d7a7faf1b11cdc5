package com.ibm.team.filesystem.client.operations;

/**
 * Provides details about a progress entry that
 * failed to load the encoding during prepare or commit.
 * There are several possibilities for why this occurs:
 * <ul>
 *  <li>1) The encoding is missing completely from the system.
 *   ex. a encoding of madeup causes this</li>
 *  <li>2) The underlying resource encoding is non-default
 *    and it cannot load the xy character or another character
 *    detected while loading the code. This is most likely
 *    because a character in the file was added with another
 *    encoding.
 *   ex. a user has a spanish character in her file encoded
 *      in utf-8, she then saves as windows1252, and now cannot
 *      commit illegal characters.</li>
 * </ul>
 * <p>
 * The first scenario will cause:<br>
 * <code>encoding='invalid'.unknownEncodingException</code><br>
 * The second scemario will cause:<br>
 * The underlying charcter is not contained within the new
 * encoding: <code>xy=?</code><br>
 * We won't be able to tell what character is intended to replace it.
 * It might be a missing message entry with \t or NLS lint may be involved here...
 * <code>encoding=</code><br>
 * When indicating the alternativeFormat to use, it might be set to null.
 */
public interface IEncodingUploadFailure extends IUploadFailure {
    /**
     * the encoding is unknown by the underlying system performing the load
     * @return true if the encoding is unknown
     */
    public boolean isUnknownEncoding();
    
    /**
     * The underlying characters are not represented in the given encoding or
     * the encoding is malformed for this character.
     * @return true if the content is malformed for the encoding
     */
    public boolean isMalformedContent();
    
    /**
     * This retrieves the encoding for what is currently loaded in the system.
     * If this is a default charset, then it will return null.
     * <p>
     * If the underlying IFileItem has not been changed since the
     * last upload or download,then this value will be null, which should be ignored.
     * 
     * @return the encoding in the system, null if it was never changed, but detected as malformed.
     */
    public String getEncoding();
    
    /**
     * @return the charset on the server that caused this failure.
     * This can be null if the charset was not provided in the first
     * place, thus we cannot validate that the charset prior to it changing
     * is the same one that the client read the data with.
     */
    public String getOriginalEncoding();
    
    /**
     * @param encoding the encoding for the change
     */
    public void setAlternativeEncoding(String encoding);
    
    /**
     * @param ignoreEncoding, the file contents will get uploaded as null with metadata
     * that indicates that it should be null, 
     */
    public void setIgnoreEncoding(boolean ignoreEncoding);
   
    /**
     * 
     * @return true if the direction for how to deal with encoding failures has been set
     */
    public boolean hasDirection();
}
