/*
 * Starts python3 running an echoing device script on a pseudo-terminal linked at path, and waits
 * for its first output line before the test goes on. close ends the process, and
 * try-with-resources calls it.
 */
package com.zalrevik.inner.pelvicfloor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Runs the stand-in serial device (stubs/serial-device/echo_device.py, needs python3) for a test:
 * a pseudo-terminal at {@link #path} that echoes each frame.
 */
public class EchoDevice implements AutoCloseable {
    public final String path;
    private final Process process;

    public EchoDevice() throws Exception {
        File link = File.createTempFile("tty", "");
        // Only the unique name is wanted. The file is deleted so the script can create its link
        // there.
        link.delete();
        path = link.getPath();
        process = new ProcessBuilder("python3", "stubs/serial-device/echo_device.py", path)
                .redirectErrorStream(true).start();
        // the device prints one line once the port is linked
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
            throw new IllegalStateException("serial stand-in did not start");
        }
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting for the process makes sure it has ended before the next test starts its own.
        process.waitFor();
    }
}
