package com.dalrivia.stubs;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for a DalriVia hardware token (a smart card) held to the phone's NFC reader: a
 * Robolectric shadow of android.nfc.tech.IsoDep, registered for all tests in robolectric.properties
 * in place of Robolectric's ShadowIsoDep. The card holds a PIN and computes its answer to the
 * ISO 7816-4 VERIFY command (00 20 00 80 Lc PIN): 90 00 when the PIN matches, 63 Cx (x = tries
 * left, 3 at first and again after a match) when it does not, 69 83 once blocked; other commands
 * get 6D 00 / 6E 00. tap(pin) gives the intent Android delivers when that card is tapped.
 * Not a card: no applets, no keys, no secure messaging; cards are forgotten after each test.
 */
@Implements(IsoDep.class)
public class DalriViaCard extends ShadowBasicTagTechnology {
    private static final int TRIES = 3;
    private static final List<String> pins = new ArrayList<>();      // card n holds pins[n]
    private static final List<Integer> triesLeft = new ArrayList<>();

    @RealObject private IsoDep isoDep;
    private int timeout;

    /** The ACTION_TAG_DISCOVERED intent, with its Tag (tech IsoDep), for a tap of the card holding pin. */
    public static Intent tap(String pin) {
        int n = pins.indexOf(pin);
        if (n < 0) {
            n = pins.size();
            pins.add(pin);
            triesLeft.add(TRIES);
        }
        byte[] uid = {0x04, 'D', 'V', 'C', 0, (byte) (n >> 8), (byte) n};
        Tag tag = Tag.createMockTag(uid, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, uid);
    }

    @Resetter
    public static void reset() {
        pins.clear();
        triesLeft.clear();
    }

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }

    @Implementation
    protected byte[] transceive(byte[] apdu) {
        if (!isConnected())
            throw new IllegalStateException("Call connect() first!");
        byte[] uid = isoDep.getTag().getId();
        int n = ((uid[5] & 0xFF) << 8) | (uid[6] & 0xFF);
        if (apdu.length < 4 || apdu[0] != 0)
            return sw(0x6E00);                               // class not supported
        if (apdu[1] != 0x20)
            return sw(0x6D00);                               // instruction not supported
        if (apdu[2] != 0 || apdu[3] != (byte) 0x80)
            return sw(0x6A88);                               // no such PIN reference
        int left = triesLeft.get(n);
        if (left == 0)
            return sw(0x6983);                               // blocked
        if (apdu.length == 4)
            return sw(0x63C0 | left);                        // no PIN given: how many tries are left
        if (apdu.length != 5 + (apdu[4] & 0xFF))
            return sw(0x6700);                               // wrong length
        String given = new String(apdu, 5, apdu.length - 5, StandardCharsets.US_ASCII);
        boolean match = given.equals(pins.get(n));
        triesLeft.set(n, match ? TRIES : left - 1);
        return sw(match ? 0x9000 : 0x63C0 | (left - 1));
    }

    private static byte[] sw(int word) {
        return new byte[]{(byte) (word >> 8), (byte) word};
    }
}
