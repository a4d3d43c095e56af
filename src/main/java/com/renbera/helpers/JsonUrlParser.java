package com.renbera.helpers;

/**
 * Turns a URL that still carries JSON string escapes (such as "\/") back into a plain URL.
 */
public class JsonUrlParser {

	/**
	 * Undoes the JSON escapes \" \\ \/ \b \f \n \r \t and \\uXXXX; any other backslash is kept.
	 */
	public static String uriFromJsonString(String jsonString) {
		if(jsonString == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < jsonString.length(); i++) {
			char c = jsonString.charAt(i);
			// A backslash as the last character has nothing to escape and is copied as it is.
			if(c != '\\' || i + 1 == jsonString.length()) {
				builder.append(c);
				continue;
			}
			char next = jsonString.charAt(i + 1);
			switch(next) {
				case '"':
				case '\\':
				case '/':
					builder.append(next);
					break;
				case 'b':
					builder.append('\b');
					break;
				case 'f':
					builder.append('\f');
					break;
				case 'n':
					builder.append('\n');
					break;
				case 'r':
					builder.append('\r');
					break;
				case 't':
					builder.append('\t');
					break;
				case 'u':
					if(i + 6 <= jsonString.length() && jsonString.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
						builder.append((char) Integer.parseInt(jsonString.substring(i + 2, i + 6), 16));
						i += 4;
						break;
					}
					// not a full \\uXXXX escape: keep it as it is
				default:
					builder.append(c).append(next);
			}
			// Skips the escaped character, so in "\\\\/" the slash after an escaped backslash is
			// not read as an escape.
			i++;
		}
		return builder.toString();
	}
}
