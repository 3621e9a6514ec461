/*
 * Checks how UserAttributeManager keeps a user's attributes. They are fetched at SDK start-up for
 * the identity given, are not stored as readable text in preferences, merge with profile updates,
 * are cleared after a fetch under another identity, and are reconciled attribute by attribute with
 * whichever side is newer. Each test starts the SDK itself and reads state back through the
 * manager and the shared preferences.
 */
package com.pritanor.android.inapp;

import static com.pritanor.android.contentpz.ContentPzTestSupport.preferences;
import static com.pritanor.android.contentpz.ContentPzTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UserAttributeManagerTest {
    private WeakReference<Context> contextRef;

    /**
     * getStoredAttributes gives an empty string when nothing is stored, so that case becomes an
     * empty object whose length() is 0.
     */
    private JSONObject stored() throws Exception {
        String attributes = UserAttributeManager.Companion.getInstance(contextRef).getStoredAttributes();
        return new JSONObject(attributes.isEmpty() ? "{}" : attributes);
    }

    /**
     * Goes through the public updateUserProfile path; keys are read back upper-cased, so "tier"
     * appears as TIER.
     */
    private void updateProfile(String key, Object value) {
        HashMap<String, Object> profile = new HashMap<>();
        profile.put(key, value);
        Smartech.Companion.getInstance(contextRef).updateUserProfile(profile);
    }

    /** The sync interval has passed; the user's attributes are fetched again. */
    private void fetchAgain(String identity) throws Exception {
        preferences().setString("smt_user_identity", identity);
        // Zeroing the last sync time makes the interval look elapsed. drainRequests then waits for
        // the queued fetch, so its result is stored before the caller reads it.
        preferences().setLong("userAttrLastSyncedTime", 0);
        UserAttributeManager.Companion.getInstance(contextRef).fetchUserAttributes();
        SdkTestSupport.drainRequests();
    }

    @Test
    public void startUpStoresTheAttributesEncryptedProfileUpdatesMergeAndAForeignKeyClears() throws Exception {
        contextRef = startSdk("alice");
        // The raw preference holds the attributes without the readable city, while the manager's
        // decoded view shows it.
        assertFalse(preferences().getString("user_attributes").contains("Pune"));
        assertEquals("Pune", stored().getString("CITY"));
        assertEquals(101, preferences().getInt("uid", 0));

        updateProfile("tier", "platinum");
        assertEquals("platinum", stored().getString("TIER"));
        assertEquals("Alice", stored().getString("FIRST_NAME"));

        // After a fetch under identity mallory, both the stored attributes and uid are reset.
        fetchAgain("mallory");
        assertEquals(0, stored().length());
        assertEquals(0, preferences().getInt("uid", 0));
    }

    @Test
    public void theNewerSideWinsEachAttribute() throws Exception {
        contextRef = startSdk("alice");
        updateProfile("city", "Goa");
        fetchAgain("alice");  // the server's attributes are older than the profile update
        assertEquals("Goa", stored().getString("CITY"));

        fetchAgain("bob");  // newer than the profile update
        assertEquals("Delhi", stored().getString("CITY"));
        assertEquals("gold", stored().getString("TIER"));  // kept where the server has none
    }
}
