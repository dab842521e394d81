// Stands in for the app's backend: reads multipart/form-data bodies (the Qiniu form upload).
package com.talbeno.daniujia.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Multipart {

	public static class Part {
		public String contentType;
		public byte[] data;

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
	private static final Pattern NAME = Pattern.compile("(?i)content-disposition:.*?\\bname=\"([^\"]*)\"");
	private static final Pattern TYPE = Pattern.compile("(?i)content-type:\\s*(.*)");

	/** field name -> part */
	public static Map<String, Part> parse(String contentType, byte[] body) {
		Matcher m = contentType == null ? null : BOUNDARY.matcher(contentType);
		// The media type prefix is matched case-sensitively here, while MIME types are
		// case-insensitive, so "Multipart/Form-Data" is refused.
		if (m == null || !contentType.startsWith("multipart/form-data") || !m.find())
			throw new ApiError(400, "not multipart/form-data");
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, Part> parts = new HashMap<String, Part>();
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;// closing delimiter
			start += 2;// CRLF after the delimiter
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, ("\r\n" + new String(delimiter, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
			if (headerEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher name = NAME.matcher(headers);
			if (name.find()) {
				Part part = new Part();
				Matcher type = TYPE.matcher(headers);
				part.contentType = type.find() ? type.group(1).trim() : null;
				part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
				// A repeated field name keeps only its last part, although multipart/form-data
				// allows several parts under one name.
				parts.put(name.group(1), part);
			}
			pos = next + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
