package transport.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link InputStream} that produces numbered barcodes with a varying delay.
 */
public class BarcodeInputStream extends InputStream {
    public int counter;
    public long delayMillis = 500;

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // allows to simulate some real delay
        try {
            Thread.sleep(delayMillis);
        } catch (Exception e) {
            throw new IOException("Error in Thread.sleep: " + e.getMessage());
        }

        // The counter starts at 0, so the first barcode is "barcode-1".
        counter++;
        byte[] str;
        // every third barcode comes without line end
        if (counter % 3 == 0) {
            str = new String("barcode-" + counter).getBytes();
        } else {
            str = new String("barcode-" + counter + "\n").getBytes();
        }

        // The buffer must hold the whole barcode; length is not checked here.
        for (int i = 0; i < str.length; i++) {
            buffer[i + offset] = str[i];
        }

        // The delay cycles 500, 1000, 2000, then 4000 is reset to 500, so sleeps are 500, 1000,
        // 2000, 500...
        delayMillis *= 2;
        if (delayMillis > 2000) {
            delayMillis = 500;
        }

        return str.length;
    }

    @Override
    public int read() throws IOException {
        throw new IOException("No use this!");
    }
}
