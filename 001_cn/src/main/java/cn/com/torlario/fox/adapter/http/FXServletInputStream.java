/*
 * Holds a request body as an in-memory byte array that can be read as a stream.
 */
package cn.com.torlario.fox.adapter.http;

import java.io.ByteArrayInputStream;

/**
 * 请求报文内容的输入流.
 */
public class FXServletInputStream extends ByteArrayInputStream {

	public FXServletInputStream(byte[] data) {
		super(data);
	}
}
