/*
 * Turns NFC intents into tag reads. An activity calls onResume and onPause so that tags found
 * while it is in front come back to it as intents. isNfcIntent recognises those intents, and
 * handleNfcInfo starts an NfcReaderTask that reports the tag ID. infoToRead and the listener must
 * be set first, because each task copies them when it is created.
 */
package com.renvalor.commonobjects.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.renvalor.commonobjects.asynctask.NfcReaderTask;

public class NfcManager {
    public enum NfcInfoToRead {
        UID
    }

    /**
     * Null on devices without NFC; isNfcIntent then returns false.
     */
    private NfcAdapter nfcAdapter;
    private NfcInfoToRead infoToRead;
    private NfcReaderTask.OnNfcReaderTaskListener listener;

    public void initialize(Context context) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    public void setInfoToRead(NfcInfoToRead infoToRead) {
        this.infoToRead = infoToRead;
    }

    public void setListener(NfcReaderTask.OnNfcReaderTaskListener listener) {
        this.listener = listener;
    }

    public boolean isNfcIntent(Intent intent) {
        String action = intent.getAction();
        return nfcAdapter != null && (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action));
    }

    public void handleNfcInfo(Intent intent) {
        // The tag comes from the EXTRA_TAG extra that the system attaches to discovery intents.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        new NfcReaderTask(infoToRead, listener).execute(tag);
    }

    // Tags found while the activity is in front are delivered to it as new intents.
    public static void onResume(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            // SINGLE_TOP makes an activity that is already on top receive the intent through
            // onNewIntent instead of being created again.
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The intent is mutable so the system can add the tag extras when it fires.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            // Null filters and tech lists send every discovered tag to this activity.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    /**
     * Pairs with onResume; foreground dispatch has to be turned off before the activity finishes
     * pausing.
     */
    public static void onPause(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }
}
