/*
 * Encodes the bytes written to it as Base64 and passes the characters on to the wrapped stream.
 * write packs up to three bytes into a 24-bit buffer and calls flushBuffer when the buffer is
 * full. flushBuffer turns the buffer into four characters, padding when fewer than three bytes
 * were held, and inserts CRLF once the current line has reached lineLength. close has to be called
 * to emit a final partial group before the wrapped stream is closed.
 */
package app.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * This output stream will automatically encoded any bytes written to it using
 * base64.
 * </p>
 */
public class Base64OutputStream extends OutputStream {
    /** our wrapped output stream */
    private OutputStream wrapped = null;

    /** our bit buffer */
    private int bits = 0;

    /** how many bytes we currently have in the bit buffer */
    private int bitCount = 0;

    /** length of line we're writing */
    private int lineCount = 0;

    /** length of line we want, 0 means don't wrap */
    private int lineLength = 0;

    /**
     * All base64 streaming data will be written directly to the output stream
     * provided.
     */
    public Base64OutputStream(OutputStream out) {
        // 76 characters per line means 19 four-character groups come before each line break.
        this(out, 76);
    }

    /**
     * All base64 streaming data will be written directly to the output stream
     * provided, and optionally wrapped into lines of length provided.
     */
    public Base64OutputStream(OutputStream out, int lineLength) {
        super();
        this.wrapped = out;
        this.lineLength = lineLength;
    }

    /**
     * This method can be used to flush any remaining bytes in the internal byte
     * store. When the current line is full, a line break is written first.
     * 
     */
    public void flushBuffer() throws IOException {
        // if we have any remaining bits...
        if (bitCount > 0) {
            // do we need to do a new line?
            if (lineLength > 0 && lineCount == lineLength) {
                // The break is written before the next group, not after a full line, so the output
                // never ends with a trailing CRLF.
                wrapped.write("\r\n".getBytes());
                lineCount = 0;
            }

            // split the 24 bits into four 6-bit indexes
            int c1 = bits << 8 >>> 26;
            int c2 = bits << 14 >>> 26;
            int c3 = bits << 20 >>> 26;
            int c4 = bits << 26 >>> 26;

            // encode
            char b1 = Base64Constants.BASE64_ALPHABET.charAt(c1);
            char b2 = Base64Constants.BASE64_ALPHABET.charAt(c2);
            // With one byte held only c1 and c2 carry data, giving two pads; with two bytes held
            // there is one pad.
            char b3 = (bitCount < 2) ? Base64Constants.BASE64_PAD
                    : Base64Constants.BASE64_ALPHABET.charAt(c3);
            char b4 = (bitCount < 3) ? Base64Constants.BASE64_PAD
                    : Base64Constants.BASE64_ALPHABET.charAt(c4);

            // write out
            wrapped.write(b1);
            wrapped.write(b2);
            wrapped.write(b3);
            wrapped.write(b4);

            // update our count
            lineCount += 4;
            bitCount = 0;
            bits = 0;
        }
    }

    /**
     * This method will flush any remaining bytes in the internal byte store,
     * and close the underlying output stream. No more bytes can be written to
     * this stream after this method is called.
     * 
     */
    @Override
    public void close() throws IOException {
        // flush what we have to flush
        flushBuffer();

        // close out wrapped
        wrapped.close();
    }

    /**
     * This method will write the bytes necessary for the information to be
     * encoded correctly with base64.
     * 
     */
    @Override
    public void write(int b) throws IOException {
        // buffer at the end
        bits |= (b & 0xFF) << (16 - (8 * bitCount));
        // The byte has just been placed at bits 16-23, 8-15 or 0-7 for the first, second or third
        // byte of the group, so bitCount counts bytes, not bits.
        bitCount++;

        // if we have three bytes ready to write, do it!
        if (bitCount == 3) {
            // and write us
            flushBuffer();
        }
    }
}
