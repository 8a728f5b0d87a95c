/*
 * Wraps another stream and returns, one byte at a time, the bytes decoded from the Base64 text it
 * carries. read() serves bytes from a small buffer and calls decodeChunk to refill it from the
 * next four alphabet or pad characters, skipping CR and LF between them. A chunk that ends in
 * padding marks the end of data, after which eof stops further reads. Malformed input raises
 * IOException.
 */
package app.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * This input stream contains a stream read from another input stream, and
 * automatically decodes the base64 streamed data.
 * </p>
 */
public class Base64InputStream extends InputStream {
    /** the stream we're decoding */
    private InputStream wrapped;

    /** the current decoded bytes, null means not evaluated yet */
    private int[] buffer;

    /** the position in the current array */
    private int position = 0;

    /** are we at the end yet? */
    private boolean eof = false;

    /**
     * Create a Base64InputStream.
     */
    public Base64InputStream(InputStream in) {
        super();
        this.wrapped = in;
    }

    /**
     * This method will close the underlying input stream. No more bytes will be
     * read after this.
     * 
     */
    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    /**
     * This method will return the next decoded byte in this stream.
     * 
     */
    @Override
    public int read() throws IOException {
        // A null buffer means nothing has been decoded yet, and position == length means the last
        // chunk is used up. Either case needs a refill unless eof is already set.
        if (buffer == null || position == buffer.length) {
            if (eof) return -1;
            decodeChunk();

            // still empty?
            if (buffer.length == 0) {
                buffer = null;
                return -1;
            }

            position = 0;
        }

        // Values are masked to 0..255 in decodeChunk, so a returned byte is never confused with
        // the -1 end marker.
        return buffer[position++];
    }

    /**
     * Private method to decode the next 4 input bytes into as many output bytes
     * as possible, and stores them in the buffer for this instance. This method
     * may throw IOExceptions if the input stream is corrupted.
     * 
     */
    private void decodeChunk() throws IOException {
        // store the up to 4 bytes to be decoded
        char[] chunk = new char[4];
        // The stream ends cleanly only on a four-character boundary, so a partial chunk such as
        // "TQ" throws.
        int chunkLength = 0;

        // loop to read the next block of four bytes
        while (true) {
            // get one byte from wrapped stream, check for EOF
            int c = wrapped.read();
            if (c == -1) {
                if (chunkLength != 0) throw new IOException("Bad base64 stream");

                // An empty buffer tells read() that no more data exists.
                buffer = new int[0];
                eof = true;
                return;
            }

            // if this a valid base64 character, or pad
            if (Base64Constants.BASE64_ALPHABET.indexOf((char) c) != -1
                    || (char) c == Base64Constants.BASE64_PAD) {
                // add to the next chunk
                chunk[chunkLength++] = (char) c;

                // if we hit four, abort the read loop
                if (chunkLength == 4) break;
            } else if ((char) c != '\r' && (char) c != '\n') {
                // anything other than a line break is invalid here
                throw new IOException("Bad base64 stream");
            }
        }

        // check that all bytes after first pad are pads
        boolean gotPad2 = false;
        // Once a pad is seen every later character must also be a pad, so "T=Q=" is rejected.
        for (int i = 0; i < 4; i++) {
            if (chunk[i] == Base64Constants.BASE64_PAD) {
                if (!gotPad2) gotPad2 = true;
            } else if (gotPad2) {
                throw new IOException("Bad base64 stream");
            }
        }

        // if we're the end, the last one must be a pad
        if (chunk[3] == Base64Constants.BASE64_PAD) {
            // try again to read another character to make sure there's no more
            // text
            int e = wrapped.read();
            // Padding may appear only in the final chunk, so any byte after it, even a line break,
            // throws.
            if (e != -1) throw new IOException("Bad base64 stream");

            // we're at the end of the data - hooray
            eof = true;

            // which number of pads?
            chunkLength = 1;
            // Two pads leave one output byte; one pad leaves two.
            if (chunk[2] != Base64Constants.BASE64_PAD) chunkLength++;
        } else {
            // no pads, three full bytes
            chunkLength = 3;
        }

        // load the 4 chars into a 24 bit buffer
        int retval = 0;
        // Each character contributes 6 bits from the top down. For example, "TQ==" gives 19 << 18
        // | 16 << 12, whose top byte is 77, and chunkLength 1 keeps just that byte.
        for (int i = 0; i < 4; i++) {
            if (chunk[i] != Base64Constants.BASE64_PAD) retval |= Base64Constants.BASE64_ALPHABET
                    .indexOf(chunk[i]) << (6 * (3 - i));
        }

        // allocate a new buffer array and load it up
        buffer = new int[chunkLength];
        for (int i = 0; i < chunkLength; i++) {
            buffer[i] = retval >>> (8 * (2 - i)) & 0xFF;
        }
    }
}
