/*
 * Joins strings, converts %@ placeholders for MessageFormat, removes characters in U+E000..U+EFFF,
 * round-trips objects through Java serialization reading via TechnicalDebtObjectInputStream, reads
 * a stream into a UTF-8 string, and runs loose text checks.
 */
package com.beltelor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class StringUtils {
	
	public static String join(Collection<String> c, String delimiter) {
	    if (c == null || c.isEmpty())
	        return "";
	    final Iterator<String> it = c.iterator();
	    // The first element seeds the builder so delimiters fall only between elements:
	    // ["a","b","c"] with ", " gives "a, b, c".
	    final StringBuilder sb = new StringBuilder(it.next());
	    while (it.hasNext())
	    	sb.append(delimiter).append(it.next());
	    return sb.toString();
	} 
    
	/**
     * Formats using the %@ and %1$@ placeholder style instead of the Java-only {0}, {1}, etc.
     */
    public static String formatFlexible(String pattern, Object... param) {
    	return MessageFormat.format(standardFormat(pattern), param);
    }

	static Pattern percentAtPattern = Pattern.compile("%[@]");

    /**
     * Converts the custom formatting style into java.text.MessageFormat style:
     * %@ means the next object (and depends on the order objects are put in the param array),
     * %N$@ means object N (1-based), and single quotes are doubled so MessageFormat
     * does not treat them as escapes.
     */
    private static String standardFormat(String format){
    	String returnVal = format.replace("'", "''");
    	// Pass i turns the next bare %@ into {i} and %i$@ into {i-1}: "%2$@ %1$@" becomes "{1}
    	// {0}", and "%@ and %@" becomes "{0} and {1}". Bare %@ are numbered by position alone, so
    	// "%1$@ %@" ends as "{0} {0}"; only 20 bare placeholders and explicit indexes 1 to 19 are
    	// converted.
    	for (int i = 0; i < 20; i++) {
    		returnVal = percentAtPattern.matcher(returnVal).replaceFirst("{" + i + "}").replace("%" + i + "$@", "{" + (i-1) + "}");
    	}
    	return returnVal;
    }
	
	/**
	 * Scanning first lets a string with none of these characters come back as the same instance,
	 * with no copy.
	 */
	public static final String stripEmojis(String s) {
		if (s == null) return s;

    	boolean hasEmoji = false;
    	for (int i = 0; i < s.length(); i++) {
    		if (isEmoji(s.charAt(i))) {
    			hasEmoji = true;
    			break;
    		}
    	}

    	if (hasEmoji) return _stripEmojis(s);

    	return s;
	}
	
	/**
	 * Tests single UTF-16 units, so characters encoded as surrogate pairs never match and are
	 * kept.
	 */
	public static final boolean isEmoji(int c) {
		return c >= 0xe000 && c <= 0xefff;
	}

	private static final String _stripEmojis(String s) {
    	StringBuffer result = new StringBuffer();

    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		if (!isEmoji(c))
    			result.append(c);
    	}

    	return result.toString();
	}
	
	public static Object deserializeObject(byte[] arr) throws IOException, ClassNotFoundException {
		if (arr == null) return null;

		ObjectInputStream objstr = new TechnicalDebtObjectInputStream(new ByteArrayInputStream(arr));
		return objstr.readObject();
	}

	public static byte[] serializeObject(Object obj) throws IOException {
		if (obj == null) return null;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objstr = new ObjectOutputStream(bytes);
		objstr.writeObject(obj);
		
		// Closing flushes the object stream's buffered bytes into the array; calling toByteArray
		// first could return incomplete data.
		objstr.close();
		bytes.close();
		
		return bytes.toByteArray();
	}

	public static String readStreamToString(InputStream stream) throws IOException {
		// Decodes the whole stream as UTF-8 and closes it, also when the read fails.
		InputStreamReader reader = new InputStreamReader(stream, "UTF8");
		
		char[] tmp = new char[256];
		StringBuilder str = new StringBuilder();
		
		try {
			int count;
			while ((count = reader.read(tmp)) >= 0)
				str.append(tmp, 0, count);
		} finally {
			reader.close();
		}
		return str.toString();
	}

	public static boolean isEmpty(CharSequence text) {
		// Whitespace-only text also counts as empty, since trim drops leading and trailing
		// characters up to U+0020.
		return text == null || text.toString().trim().length() == 0;
	}

	public static boolean looksLikeEmailAddress(String text) {
		int i = text.indexOf('@');
		// Only requires an '@' after the first character: "a@" passes, "@a" fails, and a null text
		// throws NullPointerException.
		return i > 0; 
	}

	public static boolean looksLikeTwitterHandle(String text) {
		// A lone "@" fails; "@x" passes.
		return text.startsWith("@") && text.length() >= 2; 
	}
}
