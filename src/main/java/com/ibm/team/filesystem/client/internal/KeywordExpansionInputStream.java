package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileKeyword;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replaces each keyword found by the base class with "$Keyword: <expansion>$". The expansion comes
 * from the supplied expander.
 */
public class KeywordExpansionInputStream extends AbstractKeywordProcessingInputStream
{
    public interface IKeywordExpander
    {
        /**
         * The result must be non-null, since its bytes are taken with getBytes() using the
         * platform default charset.
         */
        public String getExpansionFor(FileKeyword fileKeyword);
    }

    private int expandedKeywordBufferSize;
    private int expandedKeywordBufferPosition;
    private byte[] expandedKeywordBuffer;
    private IKeywordExpander expander;

    /**
     * Create a new keyword expansion stream that reads from the provided stream
     * @param in Input stream to read from.
     * @param expander Object that provides the expansion for the supplied keywords
     */
    public KeywordExpansionInputStream(InputStream in, IKeywordExpander expander)
    {
        super(in);
        // Fixed capacity of 256 bytes. Only the expansion part is truncated to fit.
        expandedKeywordBuffer = new byte[256];
        this.expander = expander;
    }

    private int fillFromKeywordExpansionBuffer(byte[] b, int off, int len)
    {
        // Copies at most what remains. For example, size 20, position 15 and len 10 give 5 bytes.
        int maxToGive = Math.min(len, expandedKeywordBufferSize - expandedKeywordBufferPosition);
        System.arraycopy(expandedKeywordBuffer, expandedKeywordBufferPosition, b, off, maxToGive);
        expandedKeywordBufferPosition += maxToGive;
        return maxToGive;
    }

    private void expandKeywordIntoKeywordExpansionBuffer(String keywordText)
    {
        // Record that we're going to start again
        expandedKeywordBufferPosition = 0;
        // Size is reset first, so the buffer reads as empty until the new expansion is complete.
        expandedKeywordBufferSize = 0;
        int pos = 0;

        // Change the keyword into an enum object if it's the right one
        FileKeyword fileKeyword = FileKeyword.getFileKeyword(keywordText);

        // We want to write the keyword then the expansion to the buffer, as
        // "$Keyword: <expansion>$"
        expandedKeywordBuffer[pos++] = '$';
        // The keyword text is copied without a bounds check. It must fit together with '$', ':', '
        // ' and the closing '$'.
        for(byte b : keywordText.getBytes())
        {
            expandedKeywordBuffer[pos++] = b;
        }
        expandedKeywordBuffer[pos++] = ':';
        expandedKeywordBuffer[pos++] = ' ';

        String expansion = getExpansionForKeyword(fileKeyword);
        for(byte b: expansion.getBytes())
        {
            // The problem with a fixed size buffer is that you have to both protect and consider
            // truncation - and here we choose truncation.
            if(pos == expandedKeywordBuffer.length - 1)
            {
                break;
            }
            expandedKeywordBuffer[pos++] = b;
        }

        expandedKeywordBuffer[pos++] = '$';

        // Record that we have a buffer full
        expandedKeywordBufferSize = pos;
    }

    private String getExpansionForKeyword(FileKeyword fileKeyword)
    {
        return expander.getExpansionFor(fileKeyword);
    }


    private boolean hasContentInKeywordExpansionBuffer()
    {
        return expandedKeywordBufferPosition < expandedKeywordBufferSize;
    }

    private void expandKeywordAt(int offset)
    {
        // See if we can find the end of this keyword
        int keywordDelimiterPosition = findNextKeywordDelimiterInBuffer(offset + 1);
        if(keywordDelimiterPosition == -1)
        {
            // An unterminated keyword in the buffer is rejected.
            throw new IllegalArgumentException();
        }

        // Now that we know the bounds of it we can extract the keyword and expand it
        String keyword = extractPotentialKeyword(offset, keywordDelimiterPosition);
        expandKeywordIntoKeywordExpansionBuffer(keyword);
        // Skips past the closing delimiter so the inherited read resumes after the keyword.
        setPosition(keywordDelimiterPosition + 1);
    }

    @Override
    protected int handleKeyword(int start, byte[] b, int off, int len)
    {
        expandKeywordAt(start);
        // Returns at most len bytes. Whatever is left is served by later reads through
        // hasContentInKeywordExpansionBuffer.
        return fillFromKeywordExpansionBuffer(b, off, len);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if(off < 0 || len < 0)
        {
            throw new IllegalArgumentException();
        }

        if(len == 0)
        {
            return 0;
        }

        // The expansion must drain before more input is read, to keep bytes in order.
        if(hasContentInKeywordExpansionBuffer())
        {
            return fillFromKeywordExpansionBuffer(b, off, len);
        }

        return super.read(b, off, len);
    }
}
