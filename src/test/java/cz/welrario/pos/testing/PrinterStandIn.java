package cz.welrario.pos.testing;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The receipt printer stand-in (stubs/devices, mode printer) as its own process on a free local port. */
public final class PrinterStandIn implements AutoCloseable {
    public final int port;
    private final File file;
    private final Process process;

    public PrinterStandIn() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        file = File.createTempFile("printed", ".txt");
        process = new ProcessBuilder("java", "stubs/devices/DeviceStandIn.java", "printer", String.valueOf(port), file.getPath())
                .redirectErrorStream(true).redirectOutput(new File(file.getPath() + ".log")).start();
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) throw new IllegalStateException("printer stand-in did not start", e);
            }
        }
    }

    /** The address a user types into the add-printer dialog. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    /** What the printer has printed so far (decoded text, one line per printed line). */
    public String printed() {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        try {
            process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        file.delete();
        new File(file.getPath() + ".log").delete();
    }
}
