/*
 * Stand-in for the maker's decryption utility, which can't be had. It does not decrypt: it
 * decodes the trimmed text as Base64 and reads the bytes as strict GB2312 text, and throws on
 * any other input.
 */
package com.taobao.test.wwuic.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Base64;

public class TestCase {

	public static String unDecrypt(String text) throws Exception {
		byte[] bytes = Base64.getDecoder().decode(text.trim());
		return Charset.forName("GB2312").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
	}
}
