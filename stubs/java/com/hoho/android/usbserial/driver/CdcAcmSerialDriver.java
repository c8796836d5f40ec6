// Stand-in for usb-serial-for-android, written from this app's callers (CasPrIIScale, VFD437).
// A CDC ACM device has one serial port. Opening it claims the device's data interface (the one with the bulk
// endpoints) and its communication interface if it has one; line settings go to the communication interface
// (to the data interface on a device without one) as SET_LINE_CODING; writes are bulk transfers on the bulk OUT
// endpoint and reads wait for a packet on the bulk IN endpoint through a UsbRequest, as the library's untimed
// read does.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface controlInterface, dataInterface;
        private UsbEndpoint readEndpoint, writeEndpoint;
        private UsbRequest readRequest;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = intf;
                }
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = intf.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        dataInterface = intf;
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            readEndpoint = endpoint;
                        } else {
                            writeEndpoint = endpoint;
                        }
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints on the device");
            }
            if (controlInterface == null) {
                controlInterface = dataInterface;
            }
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the device's interfaces");
            }
            readRequest = new UsbRequest();
            if (!readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("Could not start reading from the device");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            // Ends a read that waits for the device.
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.releaseInterface(controlInterface);
            connection.close();
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // CDC line coding: rate (little endian), stop bits (0 = one, 2 = two), parity, data bits.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(0x21, 0x20, 0, controlInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("Setting the line coding failed");
            }
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            if (connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis) < src.length) {
                throw new IOException("Writing " + src.length + " bytes failed");
            }
        }

        @Override
        public UsbEndpoint getReadEndpoint() {
            return readEndpoint;
        }

        @Override
        public int read(byte[] dest) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) {
                throw new IOException("Reading from the device failed");
            }
            return buffer.position();
        }
    }
}
