package com.apps.bsideme.clientmodule.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Wraps a stream so that a leading UTF-8 byte order mark can be skipped before the text is read.
 */
public class UnicodeBOMInputStream extends InputStream {

	private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

	private final PushbackInputStream in;

	/**
	 * The pushback buffer holds as many bytes as the mark, so skipBOM can always return all it
	 * read.
	 */
	public UnicodeBOMInputStream(InputStream inputStream) {
		in = new PushbackInputStream(inputStream, UTF8_BOM.length);
	}

	/** Drops the byte order mark when the stream starts with one; other bytes stay unread. */
	public UnicodeBOMInputStream skipBOM() throws IOException {
		// It checks whichever three bytes come next, so it belongs before any other read.
		byte[] head = new byte[UTF8_BOM.length];
		int read = 0;
		// One read may return fewer bytes than asked, so it loops until three are read or the
		// stream ends.
		while (read < head.length) {
			int n = in.read(head, read, head.length - read);
			if (n < 0) break;
			read += n;
		}
		// A stream of only two bytes gives read 2, and both are pushed back; the byte checks run
		// only after three were read.
		if (read < head.length || head[0] != UTF8_BOM[0] || head[1] != UTF8_BOM[1] || head[2] != UTF8_BOM[2]) {
			in.unread(head, 0, read);
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
