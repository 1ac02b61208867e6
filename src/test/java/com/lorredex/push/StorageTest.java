/*
 * Checks what an initialized client keeps locally. Encryptor text must decrypt only under the
 * ANDROID_ID it was written with, and AdpLogger records must stay under the app's files directory.
 * EventStorage must hand each entry out once per markAllDirty call, and the event test is one
 * ordered script that relies on the marks left by earlier calls.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.lorredex.push.example.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Stored values as an initialized client keeps them: encrypted with the device's ANDROID_ID, and
 * the pending event store with its dirty marks.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void encryptedValuesReadBackOnlyOnTheSameDevice() {
        Context context = Host.app();
        String stored = Encryptor.encrypt(context, "secret value");
        assertNotEquals("secret value", stored);
        assertEquals("secret value", Encryptor.decrypt(context, stored));

        // Changing ANDROID_ID after encrypting must make the same stored text decrypt to something
        // else.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0badcafe");
        assertNotEquals("secret value", Encryptor.decrypt(context, stored));
    }

    @Test
    public void logRecordsStayInTheAppsOwnFiles() {
        String state = AdpLogger.storageState;
        // External storage is forced to report mounted, the case where records could go there; the
        // finally puts the static value back for later tests.
        AdpLogger.storageState = Environment.MEDIA_MOUNTED;
        try {
            AdpLogger.e(AdpLogger.TAG, "installation of a user");
        } finally {
            AdpLogger.storageState = state;
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".adp").exists());
        assertEquals(1, new File(Host.app().getFilesDir(), ".adp").list().length);
    }

    @Test
    public void eventStoreHandsOutUnsentEntriesOnceAndDropsSentOnes() throws Exception {
        AdpPushClient.get();
        assertFalse(EventStorage.hasData());
        EventStorage.store(new JSONObject().put("id", "e1"));
        EventStorage.store(new JSONObject().put("id", "e2"));
        assertTrue(EventStorage.hasData());

        // markAllDirty marks e1 and e2 and returns them without a dirty key; a second call gets 0
        // because both are already marked.
        JSONArray first = EventStorage.markAllDirty();
        assertEquals(2, first.length());
        assertFalse(first.getJSONObject(0).has("dirty"));
        assertEquals(0, EventStorage.markAllDirty().length());

        // After the reset both entries are marked again, then e3 arrives unmarked, so
        // removeDirtyData drops e1 and e2 and leaves only e3.
        EventStorage.resetDirtyFlags();
        EventStorage.markAllDirty();
        EventStorage.store(new JSONObject().put("id", "e3"));
        EventStorage.removeDirtyData();
        assertTrue(EventStorage.hasData());
        JSONArray left = EventStorage.markAllDirty();
        assertEquals(1, left.length());
        assertEquals("e3", left.getJSONObject(0).getString("id"));
        EventStorage.removeDirtyData();
        assertFalse(EventStorage.hasData());

        EventStorage.addPending("e4");
        // Removing a pending id works once; a second removal of the same id reports false.
        assertTrue(EventStorage.removePending("e4"));
        assertFalse(EventStorage.removePending("e4"));
    }
}
