/*
 * Drives a USB serial adapter through Android's host API. open claims every interface, takes a
 * bulk IN and an OUT endpoint from the first interface, resets the device and prepares a single
 * reusable read request. Configuration goes out as vendor control transfers, most carrying
 * interfaceIndex as wIndex. Only the DTR and RTS methods check opened; the other operations use
 * connection directly and need a successful open first.
 */
package com.galdazo.stella.bio.driver.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.galdazo.stella.bio.driver.DeviceInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SerialPort {

    private static final String TAG = SerialPort.class.getSimpleName();

    private final Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private boolean opened;
    private int interfaceIndex;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    /**
     * Every read reuses this one request and buffer, so reads must not overlap.
     */
    private UsbRequest readRequest = new UsbRequest();
    private ByteBuffer readBuffer = ByteBuffer.allocate(256);


    public SerialPort(Context ctx, UsbDevice device) {
        context = ctx;
        interfaceIndex = 0;
        this.device = device;
    }


    // Strips the 2-byte status header from each packet and logs the reported line errors
    private int copyPayload(byte[] buf, byte[] out, int dataLength, int maxLength) {
        // Packets are maxLength bytes long and each begins with two status bytes; the loop skips
        // those and copies up to maxLength - 2 bytes per packet. Example: 128 bytes with maxLength
        // 64 copies 62 bytes from offset 2 and 62 from offset 66, returning 124. Input of two
        // bytes or fewer holds only status, so it yields 0.
        if (dataLength <= 2) return 0;

        int outOffset = 0;
        int wrLength;
        for (int srcOffset = 0; srcOffset < dataLength; srcOffset += wrLength) {
            srcOffset += 2;
            wrLength = Math.min(maxLength - 2, dataLength - srcOffset);
            // The second status byte of each packet carries the error bits tested below; they are
            // only logged and never reach the caller.
            byte hdr = buf[srcOffset-1];
            if ((hdr & 0x80) > 0) { Log.w(TAG, "FIFO error"); }
            if ((hdr & 0x04) > 0) { Log.w(TAG, "Parity error"); }
            if ((hdr & 0x08) > 0) { Log.w(TAG, "Framing error"); }
            if ((hdr & 0x02) > 0) { Log.w(TAG, "Buffer overrun"); }
            if ((hdr & 0x10) > 0) { Log.w(TAG, "Break interrupt"); }
            System.arraycopy(buf, srcOffset, out, outOffset, wrLength);
            outOffset += wrLength;
        }
        return outOffset;
    }

    // Picks the divisor giving the baud rate closest to the requested one;
    // returns {actual baud rate, wIndex, wValue}
    private long[] calculateBaudDivisors(int baudrate) {
        final int background_baudrate = 24000000;
        // Tries the truncated divisor x1 and then x1 + 1, clamped to the range 8 to 131071 with
        // small values raised to 12 or 16. Example: 115200 gives x1 = 208. A divisor of 208 yields
        // 115385 (error 185) and 209 yields 114833 (error 367), so 208 wins. A baud rate of zero
        // fails on this division.
        int x1 = background_baudrate / baudrate;
        int index_remap[] = { 0,3,2,4,1,5,6,7 };
        int x, val, tryVal, calcBaud, err, errVal, bestVal, bestBaud;
        x = 0;
        errVal = 0;
        bestVal = 0;
        bestBaud = 0;
        while (true) {
            if (x >= 2) {
                val = bestVal;
                break;
            }
            tryVal = x1 + x;
            val = 131071;
            if (tryVal <= 8) val = 8;
            else if (tryVal < 12) val = 12;
            else if (x1 < 16) val = 16;
            else if (tryVal <= 131071) val = tryVal;
            // Adding half the divisor before dividing rounds to the nearest whole rate.
            calcBaud = (val / 2 + background_baudrate) / val;
            if (calcBaud < baudrate) err = baudrate - calcBaud;
            else err = calcBaud - baudrate;
            if (x == 0 || err < errVal) {
                if (err == 0) {
                    // exact match, use the current divisor
                    bestBaud = calcBaud;
                    // Breaking here skips the bestVal update, but val still holds the exact
                    // divisor, which the encoding below reads.
                    break;
                }
                bestBaud = calcBaud;
                bestVal = val;
                errVal = err;
            }
            x++;
        }

        // The divisor shifted right by three fills bits 0 to 13, and its low three bits, reordered
        // through index_remap, start at bit 14. Encodings 1 and 0x4001 are rewritten to 0 and 1.
        // Example: 208 encodes to 26, giving the result {115385, 0, 26}.
        long e_val = (val >> 3) | (index_remap[val & 0x07] << 14);
        if (e_val == 1) e_val = 0;
        else if (e_val == 0x4001) e_val = 1;

        long wVal = (e_val & 0xFFFF);
        long wIndx = (e_val >> 16) & 0xffff;

        return new long[] {bestBaud, wIndx, wVal};
    }

    public void clearRx() throws IOException {
        // Sends the same vendor request six times, each with a five-second timeout; the transfer
        // results are not checked.
        for (int i = 0; i < 6; i++) {
            connection.controlTransfer(0x40, 0x00,  1, interfaceIndex, null, 0, 5000);
        }
    }

    public void close() {
        if (connection != null) connection.close();
        opened = false;
    }

    public boolean clrDtr() {
        if (!opened) return false;
        // Returns true only if the transfer returns 0; a zero timeout makes Android wait without
        // limit. The four line-control methods differ only in wValue.
        return connection.controlTransfer(0x40, 0x01, 0x0100, interfaceIndex, null, 0, 0) == 0;
    }

    public boolean clrRts() {
        if (!opened) return false;
        return connection.controlTransfer(0x40, 0x01, 0x0200, interfaceIndex, null, 0, 0) == 0;
    }

    public DeviceInfo getDeviceInfo() {

        // A null connection, missing raw descriptors, or any exception while reading the name all
        // end in an empty DeviceInfo.
        if (connection != null) {
            try {
                byte[] rawDescriptors = connection.getRawDescriptors();

                if (rawDescriptors != null) {
                    byte[] buffer = new byte[255];

                    int indexOfDescriptor = 15; // iProduct string index
                    byte index = rawDescriptors[indexOfDescriptor];

                    // A standard GET_DESCRIPTOR request for the string at that index. The reply's
                    // first two bytes are length and type, so the name starts at offset 2. A
                    // result below 2 makes the String constructor throw, which the catch below
                    // absorbs.
                    int rawProductName = connection.controlTransfer(0x80, 0x06, index | 0x0300, 0, buffer, buffer.length, 0);
                    String productName = new String(buffer, 2, rawProductName - 2, "UTF-16LE");

                    DeviceInfo info = new DeviceInfo();
                    info.name = productName;
                    info.serialNumber = connection.getSerial();

                    return info;
                }
            } catch (Exception e) {
                Log.e(TAG, "Get device info error", e);
            }
        }

        return new DeviceInfo();
    }

    public boolean isOpened() {
        return opened;
    }

    public void open() throws IOException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        connection = usbManager.openDevice(device);
        if (connection == null) throw new IOException("Unable to obtain USB connection");

        int interfaceCount = device.getInterfaceCount();
        if (interfaceCount == 0) throw new IOException("No USB interfaces found");

        // Claim all interfaces on device
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbIface = device.getInterface(i);
            // Claiming with force true detaches any kernel driver; a single refused claim aborts
            // the open.
            if (!connection.claimInterface(usbIface, true)) {
                throw new IOException("Unable to claim " + usbIface);
            }
        }

        UsbInterface iface = device.getInterface(0);

        // interfaceIndex is the first interface's ID plus one, and it serves as wIndex for most
        // later control transfers.
        interfaceIndex = iface.getId() + 1;
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = iface.getEndpoint(i);

            Log.d(TAG, "Endpoint " + i + ": " + endpoint);

            switch (endpoint.getDirection()) {
                // Only a bulk IN endpoint becomes the read endpoint, but any OUT endpoint is taken
                // for writing. A later qualifying endpoint replaces an earlier one.
                case (UsbConstants.USB_DIR_IN & 0xff):
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) { readEndpoint = endpoint; }
                    break;

                case (UsbConstants.USB_DIR_OUT & 0xff):
                    writeEndpoint = endpoint;
                    break;

                default:
                    break;
            }
        }

        if (readEndpoint == null || writeEndpoint == null) throw new IOException("No read or write endpoint");

        Log.d(TAG, "Max packet size =" + readEndpoint.getMaxPacketSize());
        // The reset happens before the read request is bound to the endpoint. opened becomes true
        // only after every step has succeeded.
        reset();
        readRequest.initialize(connection, readEndpoint);
        opened = true;
    }

    public int read(byte[] dest) throws IOException {
        readBuffer.rewind();
        readRequest.queue(readBuffer, readBuffer.capacity());
        // requestWait blocks until some queued request on this connection completes. A null
        // result, or a request other than readRequest, is treated as failure.
        UsbRequest request = connection.requestWait();

        if (request == null) throw new IOException("Connection broken");
        if (request != readRequest) throw new IOException("Bad USB request");

        // The buffer position is taken as the received byte count. An empty transfer returns 0
        // without parsing, and dest must be large enough for the stripped payload.
        int pos = readBuffer.position();
        if (pos == 0) { return 0; }

        return copyPayload(readBuffer.array(), dest, pos, readEndpoint.getMaxPacketSize());
    }

    public void reset() throws IOException {

        int result = connection.controlTransfer(0x40, 0, 0, 0, null, 0, 5000);
        if (result != 0) {
            throw new IOException("Reset failed: result=" + result);
        }
    }

    public int setBaudRate(int baud) throws IOException {
        long[] baudRateDivisors;

        baudRateDivisors = calculateBaudDivisors(baud);
        // The returned rate is the one actually achieved, which may differ from the request, e.g.
        // 115385 for 115200.
        baud = (int) baudRateDivisors[0];
        int baudDivisorHigh = (int) baudRateDivisors[1];
        int baudDivisorLow = (int) baudRateDivisors[2];

        // wValue carries the low divisor word and wIndex the high word.
        int result = connection.controlTransfer(0x40, 3, baudDivisorLow, baudDivisorHigh, null, 0, 5000);
        if (result != 0) {
            throw new IOException("Setting baudrate failed: result=" + result);
        }
        return baud;
    }

    public boolean setDtr() {
        if (!opened) return false;
        return connection.controlTransfer(0x40, 0x01, 0x0100|1, interfaceIndex, null, 0, 0) == 0;
    }

    public void setFlowControl() throws IOException {
        int ft_parm = 0;
        ft_parm |= interfaceIndex;
        ft_parm |= 0x0200;
        int result = connection.controlTransfer(0x40, 2, 0, ft_parm, null, 0, 5000);
        if (result != 0) {
            throw new IOException("Setting flow control failed: result=" + result);
        }
    }

    public void setLatencyTimer(int latencyTime) throws IOException {
        int result = connection.controlTransfer(0x40, 9, latencyTime, interfaceIndex, null, 0, 5000);
        if (result != 0) {
            throw new IOException("Set latency timer failed: result=" + result);
        }
    }

    public boolean setRts() {
        if (!opened) return false;
        return connection.controlTransfer(0x40, 0x01, 0x0200|2, interfaceIndex, null, 0, 0) == 0;
    }

    public int write(byte[] codes, int off, int length) {

        int sent;

        // From API 18, bulkTransfer accepts an offset; older versions need the slice copied into a
        // new array first. In both cases the result is the byte count or a negative value on
        // failure, and a short write is not retried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sent = connection.bulkTransfer(writeEndpoint, codes, off, length, 1000);
        } else {
            byte[] pkt = new byte[length];
            System.arraycopy(codes, off, pkt, 0, length);
            sent = connection.bulkTransfer(writeEndpoint, pkt, length, 1000);
        }

        return sent;
    }
}
