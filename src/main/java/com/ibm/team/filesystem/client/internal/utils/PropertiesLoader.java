/*
 * Parses a properties-style character stream into the caller's map using a state machine that
 * reads one character at a time and reports one unit of progress per character. Each line is
 * skipped as blank or a '#' comment, or read as a key, an optional '=' or ':' separator, and a
 * value. A line end stores the pair, replacing any earlier value for the same key. In values,
 * backslash escapes expand \n and \t, join a line that ends in a backslash to the next line, and
 * keep any other escaped character together with its backslash. A final entry with no trailing
 * newline is stored after the loop ends.
 */
package com.ibm.team.filesystem.client.internal.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class PropertiesLoader {
    
    /**
     * Tracks where the parser is within the current line; the ESCAPE states cover the character
     * after a backslash and the '\n' after a backslash-'\r'.
     */
    enum ParseState {
        LINE_START, COMMENT, PROPERTY_KEY, PROPERTY_ASSIGNMENT, PROPERTY_VALUE, COMMENT_NEWLINE, PROPERTY_VALUE_NEWLINE, PROPERTY_VALUE_ESCAPE, PROPERTY_KEY_SPACE, PROPERTY_VALUE_ESCAPE_CRLF,
    }
    
    /**
     * Callers pass this when the stream length is not known; load maps it to
     * IProgressMonitor.UNKNOWN.
     */
    public static final long UNKNOWN_LENGTH = -1;

    public static void load(Map<String, String> props, InputStream fIn, String fEncoding, long fLength, IProgressMonitor monitor) throws IOException {
        Reader reader;
        
        reader = new InputStreamReader(new BufferedInputStream(fIn), fEncoding);
        if (fLength == UNKNOWN_LENGTH) {
            fLength = IProgressMonitor.UNKNOWN;
        }
        
        // Total work is fLength and each character read adds 1, so progress is exact only when
        // fLength counts decoded characters rather than bytes.
        SubMonitor sub = SubMonitor.convert(monitor, (int)fLength);
        
        ParseState state = ParseState.LINE_START;
        int charAsInt;
        char c;
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();
        // Holds the whitespace run after key text until the next character shows whether it was
        // inside the key or before a separator.
        StringBuffer keySpace = new StringBuffer();
        while ((charAsInt = reader.read()) != -1) {
            c = (char)charAsInt;
            sub.worked(1);
            switch (state) {
                case LINE_START:
                    // '#' starts a comment only at line start, after any leading whitespace;
                    // inside a key it is ordinary text.
                    if (c == '#') {
                        state = ParseState.COMMENT;
                        continue;
                    }
                    // Character.isWhitespace covers '\n', so blank lines, indentation and the '\n'
                    // of a CRLF are all skipped here.
                    if (isWS(c) || c == '\r') {
                        state = ParseState.LINE_START;
                        continue;
                    }
                    // This character is taken as key text even when it is a separator, so the line
                    // "=x" gives key "=x" with an empty value.
                    key.append(c);
                    state = ParseState.PROPERTY_KEY;
                    break;
                case COMMENT:
                    if (c == '\r') {
                        state = ParseState.LINE_START;
                        continue;
                    }
                    if (c == '\n') {
                        state = ParseState.LINE_START;
                        continue;
                    }
                    break;
                case PROPERTY_KEY:
                    if (c == '\n' || c == '\r') {
                        // A key with no separator is stored with an empty value, so the line
                        // "flag" maps "flag" to "".
                        props.put(key.toString(), value.toString());
                        key = new StringBuffer();
                        value = new StringBuffer();
                        state = ParseState.LINE_START;
                        continue;
                    }
                    if (isWS(c)) {
                        keySpace.setLength(0);
                        keySpace.append(c);
                        state = ParseState.PROPERTY_KEY_SPACE;
                        continue;
                    }
                    if (isKeySeparator(c)) {
                        state = ParseState.PROPERTY_ASSIGNMENT;
                        continue;
                    }
                    key.append(c);
                    break;
                case PROPERTY_KEY_SPACE:
                    if (c == '\n' || c == '\r') {
                        props.put(key.toString(), value.toString());
                        key = new StringBuffer();
                        value = new StringBuffer();
                        state = ParseState.LINE_START;
                        continue;
                    }
                    if (isWS(c)) {
                        keySpace.append(c);
                        continue;
                    }
                    // Whitespace before a separator is dropped, so "a  = b" yields key "a".
                    if (isKeySeparator(c)) {
                        state = ParseState.PROPERTY_ASSIGNMENT;
                        continue;
                    }
                    // Whitespace followed by more key text stays in the key, as in the user magic
                    // file's pattern "my file*.txt: mime: text/plain".
                    key.append(keySpace);
                    key.append(c);
                    state = ParseState.PROPERTY_KEY;
                    break;
                case PROPERTY_ASSIGNMENT:
                    // "key=" followed by a line end stores an empty value.
                    if (c == '\n' || c == '\r') {
                        props.put(key.toString(), value.toString());
                        key = new StringBuffer();
                        value = new StringBuffer();
                        state = ParseState.LINE_START;
                        continue;
                    }
                    // Whitespace after the separator is skipped, so the value loses its leading
                    // blanks; trailing blanks are kept later.
                    if (isWS(c)) {
                        continue;
                    }
                    if (isEscapeChar(c)) {
                        state = ParseState.PROPERTY_VALUE_ESCAPE;
                        continue;
                    }
                    // A second separator becomes value text: "a==b" traces to value "=b", and
                    // "a:b=c" to key "a", value "b=c".
                    if (isPropertyValue(c)) {
                        value.append(c);
                        state = ParseState.PROPERTY_VALUE;
                    }
                    break;
                case PROPERTY_VALUE:
                    // Spaces and tabs pass isPropertyValue, so they stay in the value up to the
                    // line end.
                    if (isEscape(c)) {
                        state = ParseState.PROPERTY_VALUE_ESCAPE;
                        continue;
                    }
                    if (isPropertyValue(c)) {
                        value.append(c);
                        continue;
                    }
                    if (c == '\n' || c == '\r') {
                        props.put(key.toString(), value.toString());
                        key = new StringBuffer();
                        value = new StringBuffer();
                        state = ParseState.LINE_START;
                        continue;
                    }
                    break;
                case PROPERTY_VALUE_ESCAPE_CRLF:
                    if (c == '\n') {
                        state = ParseState.PROPERTY_ASSIGNMENT;
                        continue;
                    }
                    break;
                // Backslash-newline goes back to PROPERTY_ASSIGNMENT so the next line's
                // indentation is skipped: "a=x\", newline, "   y" yields "xy". An unknown escape
                // keeps both characters: "\q" stays "\q", and "\\" stays two backslashes.
                case PROPERTY_VALUE_ESCAPE:
                    if (c == 'n') {
                        value.append('\n');
                        state = ParseState.PROPERTY_VALUE;
                    } else if (c == 't') {
                        value.append('\t');
                        state = ParseState.PROPERTY_VALUE;
                    } else if (c == '\n') {
                        state = ParseState.PROPERTY_ASSIGNMENT;
                    } else if (c == '\r') {
                        state = ParseState.PROPERTY_VALUE_ESCAPE_CRLF;
                    } else {
                        value.append('\\');
                        value.append(c);
                        state = ParseState.PROPERTY_VALUE;
                    }
                    break;
            }
        }
        // Stores the final entry when the stream ends without a newline; at the end of a comment
        // or a blank line the key is empty and nothing is added.
        if (key.length() > 0) {
            props.put(key.toString(), value.toString());
        }
        sub.done();
    }
    /**
     * Counts '\t', '\n', '\r' and '\f' as whitespace, along with other Unicode space separators
     * except no-break spaces.
     */
    static boolean isWS(char c) {
        return Character.isWhitespace(c);
    }
    
    static boolean isEscapeChar(char c) {
        if (c == '\\') {
            return true;
        }
        return false;
    }
    
    /**
     * A value ends at CR or LF; a form feed is neither stored nor treated as a line end.
     */
    static boolean isPropertyValue(char c) {
        if (c == '\r') {
            return false;
        }
        if (c == '\f') {
            return false;
        }
        if (c == '\n') {
            return false;
        }
        return true;
    }
    
    static boolean isEscape(char c) {
        if (c == '\\') {
            return true;
        }
        return false;
    }
    
    /**
     * Only '=' and ':' end a key; the first one found splits the key from the value.
     */
    static boolean isKeySeparator(char c) {
        if (c == '=') {
            return true;
        }
        if (c == ':') {
            return true;
        }
        return false;
    }
}
