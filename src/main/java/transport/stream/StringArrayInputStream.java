package transport.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream} that fetch the input stream from an array of strings.
 */
public class StringArrayInputStream extends InputStream {
    public String[] items;
    public int position;
    public long delayMillis = 500;
    private boolean closed;

    /**
     * Constructor. Creates a {@link StringArrayInputStream}
     * 
     * @param items list of string used as input stream
     * @param delayMillis Delay between two input items
     */
    public StringArrayInputStream(String[] items, long delayMillis) {
        this.items = items;
        this.position = 0;
        this.delayMillis = delayMillis;
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
        }
        // Only when every item has been read, so a reader blocked in read() at the end is woken;
        // a reader that reaches the end after closing sees the closed flag and does not block.
        if (position >= items.length) {
            try {
                // wakes up a reader waiting at the end of the items
                synchronized (this) {
                    notify();
                }
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // allows to simulate some real delay
        try {
            // Every call, including the one at the end of the items, pauses delayMillis before
            // returning.
            Thread.sleep(delayMillis);
        } catch (Exception e) {
            throw new IOException("Error in Thread.sleep: " + e.getMessage());
        }

        if (position < items.length) {
            // Each call returns at most one item, so an item is never split across the buffer and
            // the next call.
            String s = items[position++];
            byte[] str = s.getBytes();
            int size = str.length;
            // Bytes beyond length are dropped, not kept for the next call; a 10-byte item read
            // with length 4 loses its last 6 bytes.
            if (size > length) {
                size = length;
            }

            for (int i = 0; i < size; i++) {
                buffer[i + offset] = str[i];
            }
            return size;
        }

        // Once the items are exhausted the reader blocks here until close() is called, and only
        // then reports end of stream with -1.
        try {
            synchronized (this) {
                while (!closed) {
                    wait();
                }
            }
        } catch (InterruptedException x) {
            x.printStackTrace();
        } catch (Throwable x) {
            throw new IOException(x.getMessage());
        }

        return -1;
    }

    @Override
    public int read() throws IOException {
        // Only the array form of read is supported; single-byte reads always fail.
        throw new IOException("No use this!");
    }
}
