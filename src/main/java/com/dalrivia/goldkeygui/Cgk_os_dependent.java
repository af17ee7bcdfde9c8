/*
 * Gives a smart-card layer two transports: a USB token, reached either through CCID bulk transfers
 * or ICCD control transfers, and an NFC IsoDep card. Callers pick a device with find_reader, open
 * a counted session with start_transaction, exchange APDUs with ccid_send, and close with
 * end_transaction. free_scard drops the selection and unwinds any open sessions. sessionLocked,
 * the chosen device and its connection are shared state, and every transfer helper assumes
 * start_transaction has already opened usbConnection and usbInterface. Status results are longs
 * where 0 means success.
 */
package com.dalrivia.goldkeygui;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.nfc.tech.IsoDep;
import android.support.annotation.Keep;
import android.util.Log;

import java.util.Arrays;

@Keep
class Cgk_os_dependent {
    private Cgk_os_dependent() {
    }

    private static final int DALRIVIA_USB_VID = 0x19C8;
    private static final int DALRIVIA_USB_PID = 0x0012;
    private static final int USB_CCID_INTERFACE = 0;
    private static final int USB_ICCD_INTERFACE = 1;
    private static final int DATA_BLOCK = 0x6F;
    private static final int XFR_BLOCK = 0x65;
    private static final int ICC_POWER_ON = 0x62;
    private static final int ICC_POWER_OFF = 0x63;
    private static final int GET_ICC_STATUS = 0xA0;
    private static final int CONTROL_IN = 0xA1;
    private static final int CONTROL_OUT = 0x21;
    private static final int WRITE_ENDPOINT = 0x01;
    private static final int READ_ENDPOINT = 0x00;
    private static final int WRITE_EP_TIMEOUT = 5000;
    private static final int READ_EP_TIMEOUT = WRITE_EP_TIMEOUT;

    /**
     * Session nesting depth. 0 means no session is open, and each successful start_transaction
     * adds one level.
     */
    private int sessionLocked;
    private IsoDep nfcCard;
    private UsbDevice usbToken;
    private boolean iccdMode;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    /**
     * CCID sequence byte, incremented per command. A response is matched against (byte)(ccid_bSeq
     * - 1), so wrapping from 127 to -128 still compares correctly.
     */
    private byte ccid_bSeq = 17;
    /**
     * Shared source of the detected USB tokens, the NFC card and the UsbManager used to open
     * devices.
     */
    private GkvFileSystem gkv = GkvFileSystem.sharedInstance(null);

    /**
     * Formats each byte as two uppercase hex digits followed by a comma, so {0x0A, 0xFF} gives
     * "0A,FF,". A null array gives the text "null".
     */
    static String byteArrayToHexString(byte[] in) {
        String result;
        if (in == null) {
            result = "null";
        } else {
            final StringBuilder builder = new StringBuilder();
            for (byte b : in) {
                builder.append(String.format("%02X,", b & 0xff));
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Ends every nested session before clearing the device fields. The loop ends because
     * end_transaction lowers sessionLocked while a device is still selected.
     */
    void free_scard() {
        while (sessionLocked > 0) {
            end_transaction();
        }
        usbConnection = null;
        usbInterface = null;
        usbToken = null;
        try {
            if ((nfcCard != null) && nfcCard.isConnected()) nfcCard.close();
        } catch (Exception e) {
            Log.w("goldkeygui", "NFC close failed");
        }
        nfcCard = null;
    }

    /**
     * Index i selects a USB token first; the NFC card can only be chosen with index 0, and only
     * when no USB token exists. The hex error literals are negative ints, so the long results are
     * -3 and -2.
     */
    long find_reader(int i, boolean exclusive) {
        long result = 0x00000000;
        if (i < gkv.usbTokens.size()) {
            // NOTE: does not verify that the token can be opened (USB permission).
            free_scard();
            usbToken = gkv.usbTokens.get(i);
            // ICCD mode is used when interface 1 has class 0x0B, the USB smart-card class, and
            // protocol 1. Otherwise interface 0 is driven with CCID bulk transfers.
            iccdMode = ((usbToken.getInterfaceCount() > 1) &&
                    (usbToken.getInterface(USB_ICCD_INTERFACE).getInterfaceProtocol() == 0x01) &&
                    (usbToken.getInterface(USB_ICCD_INTERFACE).getInterfaceClass() == 0x0B));
        } else if ((i == 0) && (gkv.nfcCard != null)) {
            // NOTE: assuming exclusive access controls should be implemented one layer above smart card interface.
            // NOTE: a card that is already connected is reported as busy.
            free_scard();
            if (gkv.nfcCard.isConnected()) {
                result = 0xFFFFFFFD;
            } else {
                nfcCard = gkv.nfcCard;
            }
        } else {
            result = 0xFFFFFFFE;
        }
        return result;
    }

    /**
     * A nested call only increments the depth. The outermost call opens the USB connection or the
     * NFC link, and sets the depth to 1 only on success.
     */
    long start_transaction() {
        long result = 0x00000000;
        if (sessionLocked > 0) {
            sessionLocked++;
        } else {
            if (usbToken != null) {
                try {
                    usbInterface = usbToken.getInterface(iccdMode ? USB_ICCD_INTERFACE : USB_CCID_INTERFACE);
                    usbConnection = gkv.usbManager.openDevice(usbToken);
                    // The second argument forces the interface to be claimed, detaching any kernel
                    // driver bound to it.
                    final boolean claimed = usbConnection.claimInterface(usbInterface, true);
                    if (!claimed) {
                        usbConnection.close();
                        result = 0xFFFFFFFD;
                    }
                } catch (Exception e) {
                    Log.w("goldkeygui", "USB token connect failed");
                    free_scard();
                    result = 0xFFFFFFFD;
                }
            } else if (nfcCard != null) {
                try {
                    if (!nfcCard.isConnected()) {
                        nfcCard.connect();
                    }
                    nfcCard.setTimeout(WRITE_EP_TIMEOUT);
                } catch (Exception e) {
                    // This could happen if the NFC card leaves the proximity of the phone after
                    // we open the card connection above but before the set timeout.
                    Log.w("goldkeygui", "NFC connect failed");
                    free_scard();
                    result = 0xFFFFFFFD;
                }
            } else {
                result = 0xFFFFFFFE;
            }
            if (result == 0x00000000) {
                sessionLocked = 1;
            }
        }
        return result;
    }

    /**
     * Inner calls only decrement the depth. The last call releases and closes the USB connection.
     */
    long end_transaction() {
        long result = 0x00000000;
        if (sessionLocked != 0) {
            if (sessionLocked > 1) {
                sessionLocked--;
            } else {
                if (usbToken != null) {
                    try {
                        // The depth is cleared before releasing, so free_scard's loop still ends
                        // if the release throws.
                        sessionLocked = 0;
                        usbConnection.releaseInterface(usbInterface);
                        usbConnection.close();
                        usbConnection = null;
                        usbInterface = null;
                    } catch (Exception e) {
                        Log.w("goldkeygui", "USB close failed");
                        result = 0xFFFFFFFE;
                    }
                }
                // The NFC connection is kept open so that it can be reused.
                if (nfcCard != null) {
                    sessionLocked = 0;
                }
            }
        }
        return result;
    }

    /**
     * Wraps the power-on in its own transaction, which nests when a session is already open. NFC
     * cards and a failed start return an empty array.
     */
    byte[] get_atr() {
        byte[] result;
        if (usbToken != null) {
            if (start_transaction() != 0x00000000) {
                result = new byte[]{};
            } else {
                if (iccdMode) {
                    result = USB_Iccd_PowerOn();
                } else {
                    result = ccid_PowerOn();
                }
                end_transaction();
            }
        } else {
            // No ATR is available for NFC cards.
            result = new byte[]{};
        }
        return result;
    }

    /**
     * Needs an open session. An empty array stands for every failure, so callers cannot tell an
     * error from an empty reply.
     */
    byte[] ccid_send(byte[] tx) {
        final byte[] assumeError = new byte[]{};
        byte[] rsp, result;
        if (sessionLocked < 1) {
            result = assumeError;
        } else if (usbToken != null) {
            if (usbConnection == null) {
                result = assumeError;
            } else {
                if (iccdMode) {
                    if (USB_Iccd_Write(tx) != 0x00000000) {
                        result = assumeError;
                    } else {
                        int rspLen = 2;
                        // A 5-byte command 00 C0 00 00 Le expects Le data bytes plus two status
                        // bytes, and Le 0 means 256. For example, Le 0x10 expects 18 bytes; any
                        // other command expects just the 2 status bytes.
                        if ((tx.length == 5) && (tx[0] == 0x00) && (tx[1] == (byte) 0xC0) && (tx[2] == 0x00) && (tx[3] == 0x00)) {
                            // 5 byte T=0 case 4 command format expected
                            if (tx[4] != 0x00) {
                                rspLen = (tx[4] & 0xFF) + 2;
                            } else {
                                rspLen = 2 + 256;
                            }
                        }
                        result = USB_Iccd_Read(rspLen);
                    }
                } else {
                    // The CCID header is 10 bytes with the payload length in little-endian order
                    // in bytes 1 to 4. A 5-byte APDU gives a 15-byte packet with packet[1] = 5.
                    byte[] packet = new byte[10 + tx.length];
                    packet[0] = DATA_BLOCK;
                    packet[1] = (byte) tx.length;
                    packet[2] = (byte) (tx.length >> 8);
                    packet[3] = (byte) (tx.length >> 16);
                    packet[4] = (byte) (tx.length >> 24);
                    packet[5] = 0x00;        // slot number 0
                    packet[6] = ccid_bSeq++; // sequence number
                    packet[7] = 0;           // reserved, bBWI (block waiting timer integer)
                    packet[9] = packet[8] = 0;  // reserved, wLevelParameter (level parameter)
                    System.arraycopy(tx, 0, packet, 10, tx.length);
                    if (USB_Bulk_Write(packet) != 0x00000000) {
                        result = assumeError;
                    } else {
                        int rspLen = 12;
                        if ((tx.length == 5) && (tx[0] == 0x00) && (tx[1] == (byte) 0xC0) && (tx[2] == 0x00) && (tx[3] == 0x00)) {
                            // 5 byte T=0 case 4 command format expected
                            if (tx[4] != 0x00) {
                                // Adds the 10-byte CCID header to the same 2-byte status count, so
                                // Le 0x34 reserves 64 bytes, which triggers the extra empty read
                                // below.
                                rspLen = (tx[4] & 0xFF) + 12;
                            } else {
                                rspLen = 12 + 256;
                            }
                        }
                        // Stays empty unless a response with a matching sequence number arrives;
                        // short or failed reads leave the loop with this value.
                        result = assumeError;
                        while (true) {
                            rsp = USB_Bulk_Read(rspLen);
                            if ((rsp == null) || (rsp.length < 10)) {
                                break;
                            }
                            if (rspLen % 0x40 == 0) {
                                // IMPORTANT: if the last data packet received is exactly max data packet length,
                                //            an extra empty read is needed instead of waiting for a USB timeout.
                                USB_Bulk_Read(0);
                            }
                            // Byte 0 is the response message type and byte 6 echoes the sequence
                            // number of the command just sent.
                            if ((rsp[0] == (byte) 0x80) &&
                                    (rsp[6] == (byte) (ccid_bSeq - 1))) {
                                if ((rsp[7] == (byte) 0x80) && (rsp[8] == (byte) 0xFF)) {
                                    // Time extension requested, read the response again
                                    continue;
                                }
                                // Response length success, sequence number correct, no CCID error condition
                                result = new byte[rsp.length - 10];
                                System.arraycopy(rsp, 10, result, 0, result.length);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (nfcCard != null) {
            try {
                // NFC needs no framing; the APDU goes out as is.
                result = nfcCard.transceive(tx);
            } catch (Exception e) {
                Log.w("goldkeygui", "NFC communication failed");
                // The card is dropped only when the link is lost, so a single failed exchange on a
                // live card keeps the selection.
                if (!nfcCard.isConnected()) {
                    free_scard();
                }
                result = assumeError;
            }
        } else {
            result = assumeError;
        }
        return result;
    }

    /**
     * Sends a 10-byte power-on message with no payload and returns the data that follows the
     * 10-byte reply header, which is the ATR. A 24-byte buffer is requested for the reply.
     */
    byte[] ccid_PowerOn() {
        final byte[] assumeError = new byte[]{};
        byte[] rsp, result;
        if (usbConnection == null) {
            result = assumeError;
        } else {
            byte[] cmd = new byte[]{ICC_POWER_ON, 0x00, 0x00, 0x00, 0x00,
                    0x00, ccid_bSeq++, 0x00, 0x00, 0x00};
            if (USB_Bulk_Write(cmd) != 0x00000000) {
                result = assumeError;
            } else {
                result = assumeError;
                while (true) {
                    rsp = USB_Bulk_Read(24);
                    if ((rsp == null) || (rsp.length < 10)) {
                        break;
                    }
                    if ((rsp[0] == (byte) 0x80) &&
                            (rsp[6] == (byte) (ccid_bSeq - 1))) {
                        if ((rsp[7] == (byte) 0x80) && (rsp[8] == (byte) 0xFF)) {
                            // Time extension requested, read the response again
                            continue;
                        }
                        // Response length success, sequence number correct, no CCID error condition
                        result = new byte[rsp.length - 10];
                        System.arraycopy(rsp, 10, result, 0, result.length);
                    }
                    break;
                }
            }
        }
        return result;
    }

    byte[] USB_Bulk_Read(int cnt) {
        return USB_Bulk_Read(cnt, READ_EP_TIMEOUT);
    }

    /**
     * Returns only the bytes actually received, or null on a negative length or an exception.
     * Callers treat null and too-short replies alike.
     */
    byte[] USB_Bulk_Read(int cnt, int timeout) {
        byte[] result;
        try {
            byte[] buf = new byte[cnt];
            UsbEndpoint ep = usbInterface.getEndpoint(READ_ENDPOINT);
            int len = usbConnection.bulkTransfer(ep, buf, buf.length, timeout);
            if (len < 0) {
                Log.w("goldkeygui", "USB_Bulk_Read failed with len " + len);
                result = null;
            } else {
                result = Arrays.copyOf(buf, len);
            }
        } catch (Exception e) {
            Log.w("goldkeygui", "USB_Bulk_Read failed", e);
            result = null;
        }
        return result;
    }

    private long USB_Bulk_Write(byte[] buf) {
        return USB_Bulk_Write(buf, WRITE_EP_TIMEOUT);
    }

    /**
     * Succeeds only when every byte was transferred, so a partial write counts as failure (-1).
     */
    private long USB_Bulk_Write(byte[] buf, int timeout) {
        long result;
        try {
            UsbEndpoint ep = usbInterface.getEndpoint(WRITE_ENDPOINT);
            int len = usbConnection.bulkTransfer(ep, buf, buf.length, timeout);
            if (len != buf.length) {
                Log.w("goldkeygui", "USB_Bulk_Write failed with len " + len + ", expected length " + buf.length);
                result = -1;
            } else {
                result = 0x00000000;
            }
        } catch (Exception e) {
            Log.w("goldkeygui", "USB_Bulk_Write failed", e);
            result = -1;
        }
        return result;
    }

    /**
     * Polls GET_ICC_STATUS while the status's high nibble is 0x4. Status 0x80 maps to -1, 0x20 to
     * 2 and 0x00 to 0; any other status returns the caller's len unchanged.
     */
    private int USB_Iccd_Status(int len) {
        byte status = 0x40;
        try {
            while ((status & 0xF0) == 0x40) {
                byte[] byteBuffer = new byte[1];
                if (usbConnection.controlTransfer(CONTROL_IN, GET_ICC_STATUS, 0, 1, byteBuffer, byteBuffer.length, WRITE_EP_TIMEOUT) != byteBuffer.length) {
                    return -1;
                }
                status = byteBuffer[0];
            }
        } catch (Exception e) {
            Log.w("goldkeygui", "USB_Iccd_Status failed", e);
            return -1;
        }
        if (status == (byte) 0x80) {
            len = -1;
        } else if (status == 0x20) {
            len = 2;
        } else if (status == 0x00) {
            len = 0;
        }
        return len;
    }

    /**
     * Accepts only a reply of exactly 14 bytes; anything shorter yields an empty array.
     */
    private byte[] USB_Iccd_PowerOn() {
        byte[] result;
        try {
            byte[] byteBuffer = new byte[14];
            int len = usbConnection.controlTransfer(CONTROL_IN, ICC_POWER_ON, 0, USB_ICCD_INTERFACE, byteBuffer, byteBuffer.length, WRITE_EP_TIMEOUT);
            if (len != byteBuffer.length) {
                result = new byte[]{};
            } else {
                result = byteBuffer;
            }
        } catch (Exception e) {
            Log.w("goldkeygui", "USB_Iccd_PowerOn failed", e);
            result = new byte[]{};
        }
        return result;
    }

    /**
     * The length comes from USB_Iccd_Status, so a status of 0x20 reads 2 bytes whatever cnt the
     * caller expected.
     */
    private byte[] USB_Iccd_Read(int cnt) {
        byte[] result;
        try {
            final int len = USB_Iccd_Status(cnt);
            if (len < 0) {
                result = new byte[]{};
            } else {
                byte[] byteBuffer = new byte[len];
                int readLen = usbConnection.controlTransfer(CONTROL_IN, DATA_BLOCK, 0, USB_ICCD_INTERFACE, byteBuffer, byteBuffer.length, WRITE_EP_TIMEOUT);
                if (readLen != byteBuffer.length) {
                    result = new byte[]{};
                } else {
                    result = byteBuffer;
                }
            }
        } catch (Exception e) {
            Log.w("goldkeygui", "USB_Iccd_Read failed", e);
            result = new byte[]{};
        }
        return result;
    }

    /**
     * Sends the APDU unframed in one control transfer, and only an exact byte count counts as
     * success.
     */
    private long USB_Iccd_Write(byte[] buf) {
        long result;
        try {
            int len = usbConnection.controlTransfer(CONTROL_OUT, XFR_BLOCK, 0, USB_ICCD_INTERFACE, buf, buf.length, WRITE_EP_TIMEOUT);
            if (len != buf.length) {
                result = -1;
            } else {
                result = 0x00000000;
            }
        } catch (Exception e) {
            Log.w("goldkeygui", "USB_Iccd_Write failed", e);
            result = -1;
        }
        return result;
    }
}
