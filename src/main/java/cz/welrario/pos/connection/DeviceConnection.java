/*
 * Collects bytes for a device in an in-memory buffer and sends them all at once. Subclasses open
 * and close the stream in connect and disconnect, and isConnected only checks that outputStream is
 * set. write only appends to the buffer; send writes it, flushes, clears it and then waits.
 */
package cz.welrario.pos.connection;

import cz.welrario.pos.PrinterHelperException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {

    protected OutputStream outputStream = null;
    protected byte[]       data         = new byte[0];
    protected BufferedWriter bw;
    protected OutputStream bufferedOutputStream ;

    public boolean isConnected() {
        return outputStream != null;
    }

    public abstract DeviceConnection connect() throws PrinterHelperException;

    public abstract DeviceConnection disconnect();

    /**
     * Grows the buffer by copying: 3 buffered bytes plus 2 new gives a 5-byte array.
     */
    public void write(byte[] data) {
        byte[] newData = new byte[this.data.length + data.length];

        // Copy old data.
        System.arraycopy(this.data, 0, newData, 0, this.data.length);

        // Copy new data.
        System.arraycopy(data, 0, newData, this.data.length, data.length);

        // Override data.
        this.data = newData;
    }

    public void send() throws IOException {
        send(0);
    }

    /**
     * Adds one millisecond per 16 bytes sent, so 320 bytes add 20 ms. That size is taken before
     * the buffer is cleared, and the buffer is cleared only after a successful write and flush.
     */
    public void send(int sleep) throws IOException {
        if (!isConnected()) {
            throw new IOException("Unable to send data to device.");
        }

        try {
            this.outputStream.write(this.data);
            this.outputStream.flush();

            // GAP predictor.
            sleep += data.length / 16;

            // Clear data afer send.
            this.data = new byte[0];

            if (sleep > 0) {
                Thread.sleep(sleep);
            }
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
            // IOException and InterruptedException are both rethrown as an IOException that
            // carries only the message.
            throw new IOException(e.getMessage());
        }
    }

}
