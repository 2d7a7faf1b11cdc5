package com.ibm.team.filesystem.client.internal;

import com.ibm.team.filesystem.common.FileKeyword;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract filter input stream subclass that implements keyword detection and buffering
 * logic. Handling of keyword expansions is delegated to concrete subclasses by
 * implementing the handleKeyword abstract method. This code is fairly tricky
 * because there are no guarantees about how many bytes may make up a keyword and also
 * because of the off-by-one and off-by-many difficulties associated with the pushing and
 * pulling of data to and from the stream and internal buffer.
 * 
 */
public abstract class AbstractKeywordProcessingInputStream extends FilterInputStream {

	/**
	 * IKeywordExpansionContexts should pull no more than MAX_EXPANDED_SIZE bytes from the
	 * remote stream in processing keyword expansion and this number should be larger than
	 * the longest possible keyword.
	 */
	public static final int MAX_EXPANDED_SIZE = 256;

	/** Size of the internal buffer */
	public static final int BUFFER_SIZE = 1024;
	
	/** Keyword delimiter: see the various expanders for valid keywords forms */
	public static final char KEYWORD_DELIMITER = '$';
	
	/** Keyword separator */
	public static final char KEYWORD_SEPARATOR = ':';
	
	/** The internal buffer */
	private byte[] buffer;
	
	/** The valid number of bytes inside the buffer */
	private int bufferSize;
	
	/** The current buffer position or index */
	private int bufferPosition;
	
	/** True if reading from source stream returned -1 */
	private boolean endOfFileReached;

	/**
	 * Constructor
	 */
	protected AbstractKeywordProcessingInputStream(InputStream in) {
		super(in);
		// 1024 bytes, well above MAX_EXPANDED_SIZE (256), so after a shift a whole candidate
		// keyword plus its closing $ can fit.
		buffer = new byte[BUFFER_SIZE];
	}

	/**
	 * {@inheritDoc}
	 */
	public int read() throws IOException {
		byte[] tmp = new byte[1];
		int count = 0;
		// The array read may return 0 without reaching end of stream (handleKeyword may return 0),
		// so retry until one byte or -1 comes back.
		while (count == 0) {
			count = read(tmp, 0, 1);
		}
		if (count == 1) {
			// Masked so a byte of 0xFF comes back as 255 rather than -1, which would signal end of
			// stream.
			return tmp[0] & 0xFF;
		}
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	public int read(byte[] data) throws IOException {
		return read(data, 0, data.length);
	}

	/**
	 * @see java.io.FilterInputStream#read(byte[],int,int)
	 */
	public int read(byte[] data, int offset, int length) throws IOException {
		if (offset < 0 || length < 0) {
			throw new IllegalArgumentException();
		}

		// A zero-length request returns 0 without touching the buffer or the source stream.
		if (length == 0) {
			return 0;
		}

		// read the first buffer full, populating bufferPosition and bufferSize
		fillBufferIfNecessary();

		// if we have no more bytes in buffer and we also know we'll never get them, we're
		// done
		if (bufferPosition >= bufferSize && endOfFileReached) {
			return -1;
		}

		// find the next keyword delimiter; this is a buffer index
		int nextKeywordDelimiter = findNextKeywordDelimiterInBuffer(bufferPosition);

		// max bytes to give the caller
		int maxGive = Math.min(length, bufferSize - bufferPosition);

		// Each call stops just before a possible keyword start, so keyword handling always begins
		// with bufferPosition on the $.
		if (nextKeywordDelimiter >= 0) {
			// we found a potential keyword delimiter
			if (isPotentialKeywordStart(nextKeywordDelimiter)) {
				// found potential start of keyword
				if (nextKeywordDelimiter > bufferPosition) {
					// bytes exist from current position up to the start of the found
					// keyword
					maxGive = Math.min(maxGive, nextKeywordDelimiter - bufferPosition);
				} else {
					// we are sitting on top of a potential start of a keyword
					if (isPotentialKeywordAtEndOfBuffer(nextKeywordDelimiter)) {
						// not enough bytes to make a keyword
						// pull some more from the underlying stream and shift the bytes
						// to the left (resets bufferPosition)
						shiftAndFillBuffer(nextKeywordDelimiter);
						// After the shift the $ sits at index 0 and bufferPosition is 0.
						nextKeywordDelimiter = 0;
					}

					// can we interpret the bytes at the delimiter as a keyword rather
					// than text?
					if (isKeywordStart(nextKeywordDelimiter)) {
						// handleKeyword writes into the caller's array for this call, and its
						// count is returned unchanged.
						return handleKeyword(nextKeywordDelimiter, data, offset, length);
					}

					// not a keyword: give up to and including the delimiter
					maxGive = Math.min(maxGive, nextKeywordDelimiter - bufferPosition + 1);
				}
			} else {
				// not a keyword: give up to and including the delimiter
				maxGive = Math.min(maxGive, nextKeywordDelimiter - bufferPosition + 1);
			}
		}

		// Example: bufferPosition 10, possible keyword $ at 14, length 100: 4 bytes (10..13) are
		// given, and the next call starts on the $.
		System.arraycopy(buffer, bufferPosition, data, offset, maxGive);
		bufferPosition += maxGive;

		return maxGive;
	}

	/**
	 * Fill the internal buffer if it is known to be exhausted and we haven't already seen
	 * the end of the remote stream
	 */
	private void fillBufferIfNecessary() throws IOException {
		// Refills only once every buffered byte has been handed out, so unread bytes are never
		// overwritten here.
		if (bufferPosition >= bufferSize && !endOfFileReached) {
			fillBuffer(true);
		}
	}

	/**
	 * Fill the internal buffer by reading from the remote stream
	 * 
	 * @param freshFill true if the internal buffer is known to be exhausted (i.e. a fresh
	 *            fill), and therefore the buffer position is reset to 0
	 */
	private void fillBuffer(boolean freshFill) throws IOException {
		int count;
		if (freshFill) {
			// A fresh fill with unread bytes left would silently drop them.
			if (bufferPosition < bufferSize) {
				// This should never happen
				throw new IllegalStateException();
			}
			bufferPosition = 0;
			bufferSize = 0;
		}
		// A single source read may return fewer bytes than asked, so keep reading until the buffer
		// is full or EOF.
		while (bufferSize < buffer.length) {
			// data already at the front of the buffer is kept, so only fill from
			// 'bufferSize' onwards
			count = super.read(buffer, bufferSize, buffer.length - bufferSize);

			if (count == -1) {
				// we've reached EOF
				endOfFileReached = true;
				break;
			}

			bufferSize += count;
		}
	}

	/**
	 * Shift and fill the internal buffer (moves the unread part of the buffer to the front
	 * and then continues to pull from the remote stream)
	 * 
	 * @param highestUsedIndex the buffer index of the lowest buffer position that needs to
	 *            be preserved (all buffer posititions lower than this index may be discarded)
	 */
	private void shiftAndFillBuffer(int highestUsedIndex) throws IOException {
		int destinationIndex = 0;
		// Example: bufferSize 1024, $ at 1000: bytes 1000..1023 move to 0..23, bufferSize becomes
		// 24, and up to 1000 more bytes are read.
		for (int currentIndex = highestUsedIndex; currentIndex < bufferSize; currentIndex++) {
			buffer[destinationIndex++] = buffer[currentIndex];
		}
		bufferPosition = 0;
		bufferSize = destinationIndex;

		fillBuffer(false);
	}

	/**
	 * If bufferposition marks the start of a potential keyword, but does not contain
	 * enough data to make a keyword, then return true
	 * 
	 * @param firstIndex a buffer index
	 */
	private boolean isPotentialKeywordAtEndOfBuffer(int firstIndex) {
		// find the next keyword delimiter
		int lastIndex = findNextKeywordDelimiterInBuffer(firstIndex + 1);

		// if lastIndex == -1 then we don't know, we need to shift the buffer and fill it
		// out, unless we aren't going to find any more characters because the stream has
		// hit EOF
		if (lastIndex == -1 && !endOfFileReached) {
			// True only when no closing $ is buffered and more bytes can still arrive; at EOF the
			// answer is already final.
			return true;
		}
		return false;
	}

	/**
	 * Look past the first character to determine if the text formed so far is a keyword or
	 * not. Assumes the buffer contains enough data at this point to make a determination.
	 */
	private boolean isKeywordStart(int firstIndex) {
		int lastIndex = findNextKeywordDelimiterInBuffer(firstIndex + 1);

		// no closing delimiter in the buffer, so no keyword can be formed
		if (lastIndex == -1) {
			return false;
		}

		// two adjacent delimiters don't represent a valid keyword
		if (lastIndex == firstIndex + 1) {
			return false;
		}

		return isKeyword(firstIndex, lastIndex);
	}

	/**
	 * Return true if the buffer, from firstIndex to lastIndex, represents a keyword
	 * 
	 * @param firstIndex
	 * @param lastIndex
	 */
	private boolean isKeyword(int firstIndex, int lastIndex) {
		// strip the delimiters to get the text suspected of being a keyword
		String potentialKeywordText = extractPotentialKeyword(firstIndex, lastIndex);

		return isKeyword(potentialKeywordText);
	}

	/**
	 * Extract the potential keyword text between the given buffer indices.
	 * 
	 * @param firstIndex a buffer index marking a potential keyword start
	 * @param lastIndex a buffer index marking the next keyword delimiter previously known to exist
	 *            in the buffer
	 * @return the extracted keyword text, or <code>null</code> if the range is longer than
	 *         MAX_EXPANDED_SIZE or holds no keyword text
	 */
	protected String extractPotentialKeyword(int firstIndex, int lastIndex) {
		// Counts both delimiters: firstIndex 5, lastIndex 12 gives 8 bytes.
		int keywordLength = lastIndex - firstIndex + 1;
		if (keywordLength > MAX_EXPANDED_SIZE) {
			return null;
		}
		byte[] keywordBytes = new byte[keywordLength];
		System.arraycopy(buffer, firstIndex, keywordBytes, 0, keywordLength);
		return extractPotentialKeyword(keywordBytes);
	}

	/**
	 * If the stream is positioned at a keyword delimiter, that is also possibly the start
	 * of a keyword, return true. Two adjacent delimiters ($$) are never a potential keyword.
	 */
	private boolean isPotentialKeywordStart(int keywordStartIndex) {

		// The index must point into the unread part of the buffer.
		if (keywordStartIndex >= bufferSize) {
			throw new IllegalArgumentException();
		}
		if (keywordStartIndex < bufferPosition) {
			throw new IllegalArgumentException();
		}

		// if we aren't sitting on a $, then it couldn't be a keyword
		if (buffer[keywordStartIndex] != '$') {
			// didn't start at $
			return false;
		}

		// find the end $ to this keyword
		int keywordEndIndex = findNextKeywordDelimiterInBuffer(keywordStartIndex + 1);

		// no closing $ in the buffer yet
		if (keywordEndIndex == -1) {
			if (endOfFileReached) {
				return false;
			}

			// A lone $ as the last buffered byte cannot be judged yet; true makes read shift and
			// refill before deciding.
			if (keywordStartIndex == bufferSize - 1) {
				// current char isn't a keyword, but it potentially could be based on the
				// next call
				return true;
			}

			// the remaining bytes could still start a keyword, capped by MAX_EXPANDED_SIZE
			final int maxPossible = bufferSize - keywordStartIndex;
			// More than 256 bytes after the $ with no closing $ cannot be a keyword.
			if (maxPossible > MAX_EXPANDED_SIZE) {
				return false;
			}

			byte[] keywordBytes = new byte[maxPossible];
			System.arraycopy(buffer, keywordStartIndex, keywordBytes, 0, maxPossible);
			String keywordText = extractPotentialKeyword(keywordBytes);
			// A prefix match is enough here, so output halts at the $ while the rest of the
			// keyword is still unread.
			return isKeywordStart(keywordText);
		}

		// two adjacent delimiters don't represent a valid keyword
		if (keywordEndIndex == keywordStartIndex + 1) {
			return false;
		}

		return isKeyword(keywordStartIndex, keywordEndIndex);
	}

	/**
	 * Return true if the provided text is the start of a keyword. Null isn't a keyword start.
	 * 
	 * @param keywordText
	 * 
	 * @return <code>true</code> if the text is a keyword prefix.
	 */
	private boolean isKeywordStart(String keywordText) {
		return (keywordText != null && FileKeyword.isFileKeywordPrefix(keywordText));
	}

	/**
	 * Return true if the provided text if a complete keyword.
	 * 
	 * @param keywordText
	 * 
     * @return <code>true</code> if the text is a keyword.
     */
	private boolean isKeyword(String keywordText) {
		return (keywordText != null && keywordText.length() != 0 &&
				(FileKeyword.getFileKeyword(keywordText) != null));
	}

	/**
	 * Extract the keyword name following the leading $, up to the first separator or
	 * delimiter (or the end of the bytes).
	 * 
	 * @param keywordBytes
	 */
	private String extractPotentialKeyword(byte[] keywordBytes) {
		// start the search past the opening $ char
		int count = 0;
		// Starts past the opening $ and stops at ':' or '$'. "$Id: x $" yields "Id"; "$$" or "$:"
		// yields null.
		for (int i = 1; i < keywordBytes.length
				&& keywordBytes[i] != KEYWORD_SEPARATOR && keywordBytes[i] != KEYWORD_DELIMITER; i++) {
			count++;
		}
		if (count == 0) {
			return null;
		}
		return new String(keywordBytes, 1, count);
	}

	/**
	 * Find the next index of a keyword delimiter, starting at startingIndex
	 * 
	 * @param startingIndex
	 * @return index of next keyword delimiter, or -1
	 */
	protected int findNextKeywordDelimiterInBuffer(int startingIndex) {
		// Scans only valid bytes, never stale data beyond bufferSize.
		for (int index = startingIndex; index < bufferSize; index++) {
			if (buffer[index] == '$') {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Set the buffer position
	 * 
	 * @param value
	 */
	protected void setPosition(int value) {
		// Lets subclasses mark bytes consumed by handleKeyword; the value is not bounds-checked.
		this.bufferPosition = value;
	}

	/**
	 * Implemented in concrete subclasses, this method knows what state the buffer is in
	 * and is responsible for sourcing text expansion from the underlying stream when the
	 * keyword is found in the buffer
	 * 
	 * @param keywordStartIndex the index of the keyword start delimiter
	 * @param b the byte buffer passed to read(b, offset, length)
	 * @param offset the offset passed to read
	 * @param length the length passed to read
	 */
	protected abstract int handleKeyword(int keywordStartIndex, byte[] b, int offset,
			int length);
}
