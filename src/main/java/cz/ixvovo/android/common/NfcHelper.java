/*
 * Writes and reads NFC tags that identify a vehicle unit. writeTag builds an NDEF message from a
 * URI record that points at the host's registerDriver address, with the unit id as the idJednotky
 * query parameter, followed by an Android application record. It writes that message to an NDEF
 * tag, or formats an unformatted tag with it. getVehicleIdFromNfc takes the NDEF messages
 * delivered with an intent, picks the first well-known URI record and passes its payload text to
 * parseIdFromUrl, which reads the idJednotky parameter as an integer.
 */
package cz.ixvovo.android.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;

import cz.ixvovo.android.R;

import java.io.IOException;

public class NfcHelper {

    /**
     * Returns true only when the write or format finishes without an exception. It returns false
     * for a null tag, a read-only tag, a message larger than the tag's capacity, a lost tag, or
     * any I/O or format error.
     */
    public static boolean writeTag(Context ctx, Tag tag, int vehicleId) {

        Log.d("NFC TEST", "writing tag...");

        if (tag == null) {
            return false;
        }

        // obsah NFC tagu - URL na identifikaci jednotky
        String urlString = ctx.getString(R.string.host) + "/registerDriver?idJednotky=" + vehicleId;

        byte[] urlBytes = urlString.getBytes();
        byte[] urlPayload = new byte[urlBytes.length + 1];
        urlPayload[0] = 4; // kód prefixu URI 0x04 = "https://"
        System.arraycopy(urlBytes, 0, urlPayload, 1, urlBytes.length);

        NdefRecord urlRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, urlPayload);

        String packageName = "cz.sherlogtrace.KJPdaSTO";
        // An Android application record makes Android open the named package when the tag is
        // scanned.
        NdefRecord appRecord = NdefRecord.createApplicationRecord(packageName);

        NdefMessage mMessage = new NdefMessage(new NdefRecord[]{urlRecord, appRecord});


        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();

                if (!ndef.isWritable())
                {
                    ndef.close();
                    return false;
                }

                // The size of the serialized message is compared with the tag's capacity, so a
                // message that is too large is rejected before any write is attempted.
                int mSize = mMessage.toByteArray().length;

                if (ndef.getMaxSize() < mSize) {
                    ndef.close();
                    return false;
                }
                try {
                    ndef.writeNdefMessage(mMessage);
                } catch (TagLostException e) {
                    return false;
                } catch (IOException e) {
                    return false;
                } catch (FormatException e) {
                    return false;
                } finally {
                    ndef.close();
                }
            } else {
                // A tag without NDEF support that can be formatted is formatted and written in a
                // single step with the same message.
                NdefFormatable format = NdefFormatable.get(tag);

                if (format != null) {
                    try {
                        format.connect();
                        format.format(mMessage);
                    } catch (TagLostException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    } catch (FormatException e) {
                        return false;
                    } finally {
                        format.close();
                    }
                } else {
                    return false;
                }
            }


        } catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Returns -2 when the intent has no NDEF messages or none of them contains a non-empty
     * well-known URI record. Otherwise it returns whatever parseIdFromUrl gives, so -1 means a URI
     * record whose text holds no valid id.
     */
    public static int getVehicleIdFromNfc(Intent intent) {
        // Clearing the action means the intent no longer carries its original action once it has
        // been read here.
        intent.setAction("");

        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (rawMessages == null ) {
            return -2;
        }

        for (Parcelable rawMessage : rawMessages) {
            NdefMessage message = (NdefMessage) rawMessage;

            if (message != null && message.getRecords() != null) {

                for (NdefRecord record : message.getRecords())
                {
                    // Only the first byte of the type is compared, and the type's length must
                    // equal that of RTD_URI. The first record that matches ends the search, and
                    // any later records are ignored.
                    if (record != null && record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                            && record.getType().length == NdefRecord.RTD_URI.length
                            && record.getType()[0] == NdefRecord.RTD_URI[0] && record.getPayload().length != 0) {
                        byte[] payload = record.getPayload();
                        return NfcHelper.parseIdFromUrl(new String(payload));
                    }
                }
            }
        }

        return -2;
    }

    /**
     * Returns -1 for empty, opaque or id-less text, and for a non-numeric id. For example, a
     * hierarchical URI with the query idJednotky=42 gives 42, idJednotky=abc gives -1, and
     * mailto:x gives -1.
     */
    public static int parseIdFromUrl(final String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }

        Uri uri = Uri.parse(url);

        if (!uri.isHierarchical()) {
            return -1;
        }

        String idJedntkyString = uri.getQueryParameter("idJednotky");
        if (idJedntkyString == null) {
            return -1;
        }

        try {
            return Integer.parseInt(idJedntkyString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
