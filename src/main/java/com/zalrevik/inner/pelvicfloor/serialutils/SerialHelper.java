/*
 * Drives a serial device node through plain file streams. open() checks the line speed and access,
 * opens the input and output streams and starts a reader thread, and that thread hands each read
 * to onDataReceived. Sends hold a lock and are dropped silently while the port is closed, or after
 * stopSend until open() runs again. close() clears the open flag first so the reader loop ends,
 * then interrupts the reader and closes the streams.
 */
package com.zalrevik.inner.pelvicfloor.serialutils;

import android.util.Log;

import com.zalrevik.inner.pelvicfloor.bean.ComBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

/**
 * Serial port opened with plain file streams on the device node (e.g. /dev/ttyS4). The line speed
 * is taken as the node is set up: it is checked to be a number, but a file stream cannot set it.
 * A reader thread hands each frame read to onDataReceived.
 */
public abstract class SerialHelper {
    private static final String TAG = "SerialHelper";

    private String sPort = "/dev/ttyS4";
    /**
     * An unparseable speed is stored as -1, and open() refuses any value of 0 or below.
     */
    private int iBaudRate = 57600;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ReadThread mReadThread;
    /**
     * volatile because the caller's thread writes these flags while the reader thread and send()
     * read them.
     */
    private volatile boolean _isOpen = false;
    private volatile boolean mSending = false;

    /**
     * A bad speed string does not throw here; it becomes -1, and open() later throws
     * InvalidParameterException.
     */
    public SerialHelper(String sPort, String sBaudRate) {
        this.sPort = sPort;
        this.iBaudRate = parseBaudRate(sBaudRate);
    }

    public SerialHelper() {
        this("/dev/ttyS4", SerialConfig.baudRate);
    }

    /**
     * " 57600 " gives 57600. null, "" and "abc" give -1, because the NullPointerException from
     * trim and the NumberFormatException from parseInt are both caught.
     */
    private static int parseBaudRate(String sBaudRate) {
        try {
            return Integer.parseInt(sBaudRate.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public void open() throws SecurityException, IOException, InvalidParameterException {
        if (iBaudRate <= 0) {
            throw new InvalidParameterException("baud rate");
        }
        File device = new File(sPort);
        // A node that does not exist passes this check, and FileInputStream then throws
        // FileNotFoundException, which is an IOException. A node that exists but cannot be both
        // read and written throws SecurityException naming the port.
        if (device.exists() && !(device.canRead() && device.canWrite())) {
            throw new SecurityException(sPort);
        }
        mInputStream = new FileInputStream(device);
        mOutputStream = new FileOutputStream(device);
        // Both flags must be set before the thread starts, because run() exits at once while
        // _isOpen is false.
        mSending = true;
        _isOpen = true;
        mReadThread = new ReadThread();
        mReadThread.start();
    }

    public void close() {
        // Cleared first, so the reader's loop condition fails even if the interrupt arrives
        // between polls.
        _isOpen = false;
        if (mReadThread != null) {
            // The interrupt wakes the reader from Thread.sleep, and the InterruptedException then
            // ends it.
            mReadThread.interrupt();
            mReadThread = null;
        }
        try {
            if (mInputStream != null) mInputStream.close();
            if (mOutputStream != null) mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The fields are set to null, so a reader that is still running sees null on its next pass
        // and returns.
        mInputStream = null;
        mOutputStream = null;
    }

    public boolean isOpen() {
        return _isOpen;
    }

    /**
     * Stops writing: later sends are dropped until the port is opened again.
     */
    public void stopSend() {
        // Only open() sets this back to true.
        mSending = false;
    }

    public void sendTxt(String sTxt) {
        // Text is sent as UTF-8 bytes, so "AB" goes out as 0x41 0x42.
        send(sTxt.getBytes(StandardCharsets.UTF_8));
    }

    public void sendHex(String sHex) {
        send(hexToBytes(sHex));
    }

    /**
     * "55AA0D" gives {0x55, 0xAA, 0x0D}; spaces are skipped and an odd length gets a leading 0.
     */
    private static byte[] hexToBytes(String sHex) {
        // Example: "5 5A" becomes "55A", then "055A", which gives {0x05, 0x5A}. A pair that is not
        // hex throws NumberFormatException, and sendHex passes it on to its caller.
        String hex = sHex.replace(" ", "");
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // "FF" parses to 255, and the cast stores it as -1, which is written as the byte 0xFF.
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * synchronized so that two callers' bytes never mix within one write. The lock is this object,
     * so subclass code that synchronizes on this waits for sends too.
     */
    private synchronized void send(byte[] bOutArray) {
        // Returns without any error, so the caller gets no signal that the data was dropped.
        if (!_isOpen || !mSending) {
            return;
        }
        try {
            mOutputStream.write(bOutArray);
            mOutputStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "write " + sPort + ": " + e.getMessage());
        }
    }

    /**
     * Runs on the reader thread, so an implementation that touches views has to post that work to
     * the main thread.
     */
    protected abstract void onDataReceived(ComBean ComRecData);

    /**
     * Polls the stream, so that close() never waits on a blocked read; whatever one poll finds
     * is one frame.
     */
    private class ReadThread extends Thread {
        @Override
        public void run() {
            // A single buffer is reused for every read.
            byte[] buffer = new byte[1024];
            while (!isInterrupted() && _isOpen) {
                try {
                    // The field is read once into a local, so a close() that nulls it during this
                    // pass cannot cause a NullPointerException below.
                    InputStream in = mInputStream;
                    if (in == null) {
                        return;
                    }
                    // Checking available() first keeps read() from blocking when nothing is
                    // waiting. Each read takes at most 1024 bytes, so a longer burst arrives as
                    // several calls.
                    if (in.available() > 0) {
                        int size = in.read(buffer);
                        if (size > 0) {
                            onDataReceived(new ComBean(sPort, buffer, size));
                        }
                    }
                    // The 20 ms pause between polls limits both delay and CPU use.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "read " + sPort + ": " + e.getMessage());
                    return;
                }
            }
        }
    }
}
