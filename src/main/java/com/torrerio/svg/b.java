/*
 * Encodes by reading the source in chunks of 3072 bytes and handing out each chunk's 4096 Base64
 * characters over as many reads as callers need. Decodes by letting the JDK Base64 decoder wrap
 * the source, so reads pass straight through.
 */
package com.torrerio.svg;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * An input stream that yields the Base64 text of the stream it wraps when
 * encoding, or the bytes of the Base64 text it wraps when not.
 */
class b extends FilterInputStream {

    private boolean encode;
    private byte[] text = new byte[0];  //Encoded text not read yet.
    private int position;

    b(InputStream in, boolean encode) {
        super(encode ? in : Base64.getDecoder().wrap(in));
        this.encode = encode;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // The byte is masked so that 0xff returns 255, not -1, which would mean end of stream.
        return (read(one, 0, 1) == -1) ? -1 : one[0] & 0xff;
    }

    public int read(byte[] data, int offset, int length) throws IOException {
        if (!encode) {
            return in.read(data, offset, length);
        }

        if (position == text.length) {
            //A whole number of 3-byte groups, so that no padding falls mid-stream.
            byte[] raw = in.readNBytes(3 * 1024);
            // readNBytes blocks until it has 3072 bytes or reaches the end, so only the last chunk
            // is short; an empty chunk means the end.
            if (raw.length == 0) {
                return -1;
            }
            text = Base64.getEncoder().encode(raw);
            position = 0;
        }

        int count = Math.min(length, text.length - position);
        System.arraycopy(text, position, data, offset, count);
        position += count;
        return count;
    }
}
