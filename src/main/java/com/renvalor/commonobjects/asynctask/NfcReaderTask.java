/*
 * Turns an NFC tag's ID bytes into an uppercase hex string off the main thread. It then hands that
 * string, together with the info kind it was created with, to the listener on the main thread.
 * NfcManager creates one task for each tag.
 */
package com.renvalor.commonobjects.asynctask;

import android.nfc.Tag;
import android.os.AsyncTask;

import com.renvalor.commonobjects.nfc.NfcManager;

public class NfcReaderTask extends AsyncTask<Tag, Void, String> {
    public interface OnNfcReaderTaskListener {
        void manageNfcResult(String nfcRawResult, NfcManager.NfcInfoToRead nfcInfoToRead);
    }

    private final NfcManager.NfcInfoToRead infoToRead;
    private final OnNfcReaderTaskListener listener;

    public NfcReaderTask(NfcManager.NfcInfoToRead infoToRead, OnNfcReaderTaskListener listener) {
        this.infoToRead = infoToRead;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Tag... tags) {
        StringBuilder hex = new StringBuilder();
        for (byte b : tags[0].getId()) {
            // %02X keeps leading zeros and prints negative bytes unsigned, so bytes 0x04 and
            // (byte) 0xA1 give "04A1".
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.manageNfcResult(result, infoToRead);
        }
    }
}
