// Stand-in for the repository common library: a JSON object, read from JSON text.
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Values are JSONObjects, Lists (arrays), Strings, Longs or Doubles, Booleans and null.
 */
public class JSONObject extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** @throws IOException if the text is not a JSON object */
	public static JSONObject parse(Reader reader) throws IOException {
		PushbackReader in = new PushbackReader(reader);
		Object value = value(in);
		if (!(value instanceof JSONObject) || next(in) != -1) {
			throw new IOException("Not a JSON object"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	/** @return the next character that is not white space, or -1 at the end */
	private static int next(PushbackReader in) throws IOException {
		int c;
		do {
			c = in.read();
		} while (c != -1 && Character.isWhitespace(c));
		return c;
	}

	private static void expect(PushbackReader in, char expected) throws IOException {
		int c = next(in);
		if (c != expected) {
			throw new IOException("Expected '" + expected + "' but read " + (c == -1 ? "the end" : "'" + (char) c + "'")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}

	private static Object value(PushbackReader in) throws IOException {
		int c = next(in);
		switch (c) {
		case '{':
			JSONObject object = new JSONObject();
			if ((c = next(in)) != '}') {
				in.unread(c);
				do {
					expect(in, '"');
					String key = string(in);
					expect(in, ':');
					object.put(key, value(in));
				} while ((c = next(in)) == ',');
				if (c != '}') {
					throw new IOException("Expected '}'"); //$NON-NLS-1$
				}
			}
			return object;
		case '[':
			List<Object> array = new ArrayList<>();
			if ((c = next(in)) != ']') {
				in.unread(c);
				do {
					array.add(value(in));
				} while ((c = next(in)) == ',');
				if (c != ']') {
					throw new IOException("Expected ']'"); //$NON-NLS-1$
				}
			}
			return array;
		case '"':
			return string(in);
		case -1:
			throw new IOException("Unexpected end"); //$NON-NLS-1$
		default:
			StringBuilder word = new StringBuilder();
			while (c != -1 && (Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '.')) {
				word.append((char) c);
				c = in.read();
			}
			if (c != -1) {
				in.unread(c);
			}
			return literal(word.toString());
		}
	}

	private static Object literal(String word) throws IOException {
		switch (word) {
		case "true": //$NON-NLS-1$
			return Boolean.TRUE;
		case "false": //$NON-NLS-1$
			return Boolean.FALSE;
		case "null": //$NON-NLS-1$
			return null;
		default:
			try {
				return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word); //$NON-NLS-1$
			} catch (NumberFormatException e) {
				throw new IOException("Not a JSON value: " + word, e); //$NON-NLS-1$
			}
		}
	}

	/** Reads a string whose opening quote was read. */
	private static String string(PushbackReader in) throws IOException {
		StringBuilder result = new StringBuilder();
		int c;
		while ((c = in.read()) != '"') {
			if (c == -1) {
				throw new IOException("Unterminated string"); //$NON-NLS-1$
			}
			if (c == '\\') {
				c = in.read();
				switch (c) {
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'u':
					char[] hex = new char[4];
					for (int i = 0; i < 4; i++) {
						hex[i] = (char) in.read();
					}
					try {
						c = Integer.parseInt(new String(hex), 16);
					} catch (NumberFormatException e) {
						throw new IOException("Bad escape \\u" + new String(hex), e); //$NON-NLS-1$
					}
					break;
				case -1:
					throw new IOException("Unterminated string"); //$NON-NLS-1$
				default:
					break;
				}
			}
			result.append((char) c);
		}
		return result.toString();
	}
}
