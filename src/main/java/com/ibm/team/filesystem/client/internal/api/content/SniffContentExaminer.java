package com.ibm.team.filesystem.client.internal.api.content;

import com.ibm.team.filesystem.client.FileSystemException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SniffContentExaminer {

    /** The UTF-8 BOM. */
    public static final byte BOM_UTF_8[] = { (byte) 0xEF, (byte) 0xBB,
            (byte) 0xBF };

    /** The UTF-16 big-endian BOM. */
    public static final byte BOM_UTF_16BE[] = { (byte) 0xFE, (byte) 0xFF };

    /** The UTF-16 little-endian BOM. */
    public static final byte BOM_UTF_16LE[] = { (byte) 0xFF, (byte) 0xFE };

    private final static byte XML_TEXT_DECL_ASCII[] = new byte[] { (byte) '<',
            (byte) '?', (byte) 'x', (byte) 'm', (byte) 'l' };

    private static final String ASCII_ENCODING = "ASCII"; //$NON-NLS-1$

    private static final String UTF_32_NO_ENDIAN = "UTF-32"; //$NON-NLS-1$
    private static final String UTF_16_NO_ENDIAN = "UTF-16"; //$NON-NLS-1$

    private static final Pattern XML_ENCODING_PATTERN = Pattern
            .compile("^<\\?xml.*encoding=\"([^\"]+)\""); //$NON-NLS-1$

    /**
     * Retrieve the encoding from a stream if it can be determined
     * 
     * @param data
     *            the stream to determine the encoding for
     * @return the encoding or <code>null</code> if the encoding couldn't be
     *         determined
     * @throws FileSystemException
     */
    public String sniffEncoding(MagicContentExaminer.IStreamSource data) throws FileSystemException {
        InputStream input = data.getStream();
        if (input == null) {
            return null;
        }
        try {
            try {
                byte[] buffer = new byte[XML_TEXT_DECL_ASCII.length];
                int len = 0;
                int offset = 0;
                int max = buffer.length;
                // Reads until the buffer holds five bytes or the stream ends, so offset is the
                // count of bytes really read and may be less than the buffer length.
                while (len != -1 && offset < buffer.length) {
                    len = input.read(buffer, offset, max);
                    if (len != -1) {
                        offset += len;
                        max -= len;
                    }
                }
                // BOMs are checked before the XML declaration, so a BOM always wins over an
                // encoding named inside the declaration.
                if (startsWith(buffer, offset, BOM_UTF_8)) {
                    return "UTF-8"; //$NON-NLS-1$
                } else if (startsWith(buffer, offset, BOM_UTF_16BE)) {
                    return "UTF-16BE"; //$NON-NLS-1$
                } else if (startsWith(buffer, offset, BOM_UTF_16LE)
                        && offset > 2 && buffer[2] != 0) {
                    return "UTF-16LE"; //$NON-NLS-1$
                } else if (startsWith(buffer, offset, XML_TEXT_DECL_ASCII)) {
                    return sniffXMLEncoding(buffer, offset, input);
                } else {
                    return sniffEncoding(buffer, offset, input);
                }
            } catch (IOException e) {
                // return null on any problem
                return null;
            }
        } finally {
            try {
                // safely close input stream just in case
                input.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Subclasses can override to provide additional encoding determination if
     * one is known content.
     * 
     * @param buffer
     *            the first "offset" bytes of the stream
     * @param offset
     *            the number of bytes available in the buffer
     * @param input
     *            the input stream representing the file
     * @return the encoding or <code>null</code> if it couldn't be determined
     */
    protected String sniffEncoding(byte[] buffer, int offset, InputStream input) {
        return null; // No encoding
    }

    private static String sniffXMLEncoding(byte[] existingBuffer,
            int bufferSize, InputStream input) {
        // The declaration is scanned within a fixed 76-byte window; a declaration ending past it
        // yields null.
        byte[] declBuffer = new byte[76];
        System.arraycopy(existingBuffer, 0, declBuffer, 0, bufferSize);
        int declSize = -1;
        int max = 76 - bufferSize;
        int len = 0;
        try {
            // Stops at the first '>' seen; declSize then counts bytes up to and including it.
            outer: while (len != -1 && bufferSize < max) {
                len = input.read(declBuffer, bufferSize, max - bufferSize);
                if (len != -1) {
                    int newBufferSize = len + bufferSize;
                    for (int i = bufferSize; i < newBufferSize; i++) {
                        if (declBuffer[i] == '>') {
                            declSize = i + 1;
                            break outer;
                        }
                    }
                    bufferSize += len;
                }
            }
        } catch (IOException e) {
            return null;
        }
        // A shorter declaration cannot hold an encoding attribute, so it is rejected before any
        // regex work.
        if (declSize == -1 || declSize < 35) { // no declaration end found or
                                               // too short to hold an encoding
            return null; // too small
        }
        String textDeclaration = null;
        try {
            textDeclaration = new String(declBuffer, 0, declSize, ASCII_ENCODING);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        Matcher m = XML_ENCODING_PATTERN.matcher(textDeclaration);
        if (!m.find()) {
            return null;
        }
        String encoding = m.group(1);
        // UTF-16 or UTF-32 without a byte order cannot be decoded reliably from an ASCII-readable
        // declaration, so null is returned instead.
        if (UTF_16_NO_ENDIAN.equals(encoding)
                || UTF_32_NO_ENDIAN.equals(encoding)) {
            return null;
        }
        return encoding;
    }

    /**
     * Returns false when fewer than bom.length bytes were read, so short streams never match.
     */
    private static boolean startsWith(byte[] buffer, int offset, byte[] bom) {
        if (offset < bom.length) {
            return false;
        }
        for (int i = 0; i < bom.length; i++) {
            if (buffer[i] != bom[i]) {
                return false;
            }
        }
        return true;
    }

}
