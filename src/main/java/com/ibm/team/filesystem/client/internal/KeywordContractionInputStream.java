package com.ibm.team.filesystem.client.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns each keyword found by the base class back into its contracted "$Keyword$" form. A keyword
 * can be longer than one read request, so its text is held in a buffer and handed out across
 * several reads.
 */
public class KeywordContractionInputStream extends AbstractKeywordProcessingInputStream
{
    /**
     * Since we contract keywords, we will sometimes have more than will fit in
     * a read buffer. Having a keyword buffer coming out of the stream solves
     * this.
     */
    private int currentKeywordPosition;
    private byte[] currentKeywordBuffer;


    /**
     * Create a keyword contraction stream that reads from the provided input stream
     * @param in Stream to read from
     */
    public KeywordContractionInputStream(InputStream in)
    {
        super(in);
    }


    @Override
    protected int handleKeyword(int start, byte[] b, int off, int len)
    {
        // Find the next keyword delimiter, then extract the keyword
        // and store it in the keyword buffer
        int end = findNextKeywordDelimiterInBuffer(start + 1);
        // The closing delimiter has to be in the buffer already. An unterminated keyword is
        // rejected rather than partly emitted.
        if(end == -1)
        {
            throw new IllegalArgumentException();
        }
        // Moves the base read position past the closing '$', so the next inherited read resumes
        // after the keyword.
        setPosition(end + 1);

        // Now that we know the bounds of it we can extract the keyword
        String keyword = extractPotentialKeyword(start, end);
        currentKeywordBuffer = keyword.getBytes();
        currentKeywordPosition = 0;
        // Only this first fill writes the opening '$'. Later reads continue from
        // currentKeywordPosition without it.
        return fillFromKeywordBuffer(b, off, len, true);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // A request for zero bytes returns 0 without touching either buffer.
        if(off < 0 || len < 0)
        {
            throw new IllegalArgumentException();
        }

        if(len == 0)
        {
            return 0;
        }

        // We have 2 buffers to play with - keyword and master.
        // We copy out of them in the following order:
        // 1. Keyword buffer (if there is anything in it)
        // 2. Read from the master buffer (and use the inherited
        //        read method for that)

        // We will return as little as possible rather than trying
        // to fill the whole request.
        if(hasContentInKeywordBuffer())
        {
            // Pending keyword bytes must drain before the master buffer is read again, or output
            // order breaks. This may return fewer than len bytes.
            return fillFromKeywordBuffer(b, off, len, false);
        }
        return super.read(b, off, len);
    }


    private boolean hasContentInKeywordBuffer()
    {
        return null != currentKeywordBuffer;
    }

    private int fillFromKeywordBuffer(byte[] b, int off, int len, boolean includeStartDelimiter)
    {
        int maxToWrite = len;
        int writtenCount = 0;
        int offsetCount = off;

        if(includeStartDelimiter)
        {
            b[offsetCount++] = '$';
            ++writtenCount;
        }

        // For example, keyword "Id" with len 2 gives "$I". The next read then gives "d$" and
        // releases the buffer.
        if(writtenCount < maxToWrite)
        {
            for(int i = currentKeywordPosition; i < currentKeywordBuffer.length; ++i)
            {
                b[offsetCount++] = currentKeywordBuffer[i];
                ++writtenCount;
                ++currentKeywordPosition;
                if(writtenCount == maxToWrite)
                {
                    break;
                }
            }
        }

        // Only close the keyword (and release the buffer) once there is room for the end delimiter
        if(writtenCount < maxToWrite)
        {
            ++writtenCount;
            b[offsetCount++] = '$';

            // The buffer stays non-null until the closing '$' is written. With "Id" and len 3, the
            // first read gives "$Id" and the next gives "$" alone.
            currentKeywordBuffer = null;
            currentKeywordPosition = 0;
        }

        return writtenCount;
    }
}
