/*
 * Checks the partner parameters the identity helper builds before and after a user identity is
 * set, and the hashed identity it returns.
 */
package com.pritanor.android.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.digest.CryptoUtils;
import com.pritanor.android.preference.SMTPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PartnerIdentityHelperTest {

    @Test
    public void partnerParamsCarryTheGuidOrTheEncryptedIdentity() throws Exception {
        WeakReference<Context> contextRef = SdkTestSupport.freshSdk();
        Smartech smartech = Smartech.Companion.getInstance(contextRef);
        smartech.initializeSdk(RuntimeEnvironment.getApplication());
        // The guid is read only after initialisation has finished.
        SdkTestSupport.await(() -> Smartech.isAppInitialized);
        String guid = smartech.getDeviceUniqueId();

        Map<String, String> anonymous = PartnerIdentityHelper.instance.getPartnerParams(contextRef);
        // Map.of equality requires exactly these four keys. Without an identity, the external
        // identity is the guid behind an "$A::" prefix and x-e-code is "0".
        assertEquals(Map.of("appId", "garvatra-shop", "guid", guid, "ncExternalIdentity", "$A::" + guid, "x-e-code", "0"),
                anonymous);

        SMTPreferenceHelper.Companion.getAppPreferenceInstance(RuntimeEnvironment.getApplication(), null)
                .setString("smt_user_identity", "shopper@garvatra.test");
        Map<String, String> identified = PartnerIdentityHelper.instance.getPartnerParams(contextRef);
        String external = identified.get("ncExternalIdentity");
        // Once an identity is set, the prefix becomes "$I::" and the rest is cipher text.
        // substring(4) drops the prefix, and decrypting with the digest of the number string as
        // key plus the key derived from the same number gives the identity back.
        assertTrue(external.startsWith("$I::"));
        assertEquals("shopper@garvatra.test",
                CryptoUtils.INSTANCE.decrypt(external.substring(4), CryptoUtils.INSTANCE.digest("41027"),
                        CryptoUtils.INSTANCE.deriveKey(41027)));
        assertEquals("11258", identified.get("x-e-code"));

        // The expected value is the digest of the identity's hash wrapped in double quotes, built
        // with the same CryptoUtils calls.
        String hashed = CryptoUtils.INSTANCE.digest("\"" + CryptoUtils.INSTANCE.hash("shopper@garvatra.test") + "\"");
        assertEquals(hashed, PartnerIdentityHelper.instance.getHashedIdentity(contextRef));
    }
}
