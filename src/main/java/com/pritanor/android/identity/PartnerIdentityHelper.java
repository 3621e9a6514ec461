/*
 * Builds the values handed to a partner integration: an external identity, a mode string, a hashed
 * identity, and the app id and device guid. Most calls go through buildExternalIdentity, which
 * returns either "$A::" plus the device guid or "$I::" plus an encrypted user identity, along with
 * a mode. After the first success the encrypted form is cached in app preferences and reused until
 * clearEncryptedIdentity empties it. Failures during encryption or preference access in that
 * method are caught and fall back to the guid form.
 */
package com.pritanor.android.identity;

import android.content.Context;

import com.pritanor.android.Smartech;
import com.pritanor.android.digest.CryptoUtils;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.utility.SMTCommonUtility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class PartnerIdentityHelper {

    /**
     * Single shared instance; the private constructor stops any other from being created.
     */
    public static final PartnerIdentityHelper instance = new PartnerIdentityHelper();

    private static final String TAG = PartnerIdentityHelper.class.getSimpleName();

    private PartnerIdentityHelper() {
    }

    /**
     * Returns the pair (external identity, mode). The mode starts at "0" and is replaced only by a
     * cached mode or by an encryption branch that returns without throwing.
     */
    private Pair<String, String> buildExternalIdentity(WeakReference<Context> reference) {
        String identityMode = "0";
        String uniqueID = Smartech.Companion.getInstance(reference).getDeviceUniqueId();
        String userIdentity = Smartech.Companion.getInstance(reference).getUserIdentity();

        String externalIdentity = "$A::" + uniqueID;
        String encryptedIdentityKey = "smt_partner_encrypted_identity_v2";
        String identityModeKey = "smt_partner_encrypted_identity_mode_v2";
        String key = "";
        // Blank means empty or whitespace-only. Such an identity skips both the cache and
        // encryption and returns the guid form with mode "0".
        if (StringsKt.isBlank(userIdentity)) {
            SMTLogger.INSTANCE.internal(TAG, "identity is null, encryption not done and passing guid as external identity.");
            return new Pair<>("$A::" + uniqueID, identityMode);
        }

        try {
            boolean done = false;
            Context context = reference.get();
            if (context != null) {
                SMTPreferenceHelper pref = SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null);

                // A non-empty cached value wins over the current user identity, so changing the
                // identity has no effect here until clearEncryptedIdentity resets this entry.
                String storedEncryptedIdentity = pref.getString(encryptedIdentityKey, "");
                if (storedEncryptedIdentity.length() > 0) {
                    SMTLogger.INSTANCE.internal(TAG, "storedEncryptedIdentity " + storedEncryptedIdentity);
                    externalIdentity = "$I::" + storedEncryptedIdentity;
                    // The mode is read together with the cache because both were written together
                    // by the last successful encryption.
                    identityMode = pref.getString(identityModeKey, "0");
                } else {
                    // An empty padded key, from a cleared context or client id 0, skips encryption
                    // below and gives the guid form.
                    key = getClientIdPadded(reference);
                    String keySource = CryptoUtils.INSTANCE.hash("KEY_SEED_PLACEHOLDER");
                    // Takes the first 16 characters of the hash. A shorter hash throws here and
                    // lands in the outer catch, which yields the guid form. Only the pre-Lollipop
                    // branch uses this value.
                    String identityKey = keySource.substring(0, 16);
                    if (key.length() > 0) {
                        String encryptedIdentity = "";
                        try {
                            // On Lollipop and later, the call passes a digest of the numeric
                            // client id, a fresh IV and a key derived from that id. Older levels
                            // use the padded key and the 16-character identity key instead.
                            if (SMTCommonUtility.INSTANCE.isApiLevelGreaterThanOrEqualToLollipop()) {
                                int clientId = SMTCommonUtility.INSTANCE.getClientId$smartech_prodRelease(context);
                                String hashedClientID = CryptoUtils.INSTANCE.digest(String.valueOf(clientId));
                                encryptedIdentity = CryptoUtils.INSTANCE.encryptWithIv(userIdentity, hashedClientID,
                                        CryptoUtils.INSTANCE.generateIv(), CryptoUtils.INSTANCE.deriveKey(clientId));
                                identityMode = "11258";
                            } else {
                                encryptedIdentity = CryptoUtils.INSTANCE.encryptLegacy(userIdentity, key, identityKey);
                                identityMode = "11257";
                            }
                        } catch (Throwable e) {
                            SMTLogger.INSTANCE.printStackTrace(e);
                            SMTLogger.INSTANCE.internal(TAG, "Exception occurred while encrypting identity.");
                        }
                        if (encryptedIdentity.length() > 0) {
                            SMTLogger.INSTANCE.internal(TAG, "encryptedIdentity " + encryptedIdentity);
                            externalIdentity = "$I::" + encryptedIdentity;
                            // Only a non-empty result is cached, together with its mode, so a
                            // failed attempt is tried again on the next call.
                            pref.setString(encryptedIdentityKey, encryptedIdentity);
                            pref.setString(identityModeKey, identityMode);
                        } else {
                            SMTLogger.INSTANCE.internal(TAG, "encryptedIdentity is empty, encryption not done and passing guid as external identity.");
                            externalIdentity = "$A::" + uniqueID;
                        }
                    } else {
                        SMTLogger.INSTANCE.internal(TAG, "key is empty, encryption not done and passing guid as external identity.");
                        externalIdentity = "$A::" + uniqueID;
                    }
                }
                // This runs whenever the context was present, whichever branch above ran, so the
                // null-context fallback below does not overwrite their result.
                done = true;
            }
            if (!done) {
                SMTLogger.INSTANCE.internal(TAG, "context is null, encryption not done and passing guid as external identity.");
                externalIdentity = "$A::" + uniqueID;
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.internal(TAG, "Exception occurred, encryption not done and passing guid as external identity.");
            externalIdentity = "$A::" + uniqueID;
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        return new Pair<>(externalIdentity, identityMode);
    }

    /**
     * Pads the decimal client id on the right with zeros to 32 characters, e.g. 1234 becomes
     * "1234" followed by 28 zeros. Returns empty for a cleared context, for client id 0, or for an
     * id already 32 or more characters long.
     */
    private String getClientIdPadded(WeakReference<Context> reference) {
        Context context = reference.get();
        if (context != null) {
            String clientId = String.valueOf(SMTCommonUtility.INSTANCE.getClientId$smartech_prodRelease(context));
            SMTLogger.INSTANCE.d(TAG, "clientId " + clientId);
            if ("0".equals(clientId) || clientId.length() >= 32) return "";
            int padLength = 32 - clientId.length();

            return clientId + StringsKt.repeat("0", padLength);
        }
        return "";
    }

    /**
     * Returns only the identity half of the pair. Building it may still write the preference
     * cache.
     */
    public String getEncryptedIdentity(WeakReference<Context> context) {
        Pair<String, String> dataPair = buildExternalIdentity(context);
        String externalIdentity = dataPair.component1();
        return externalIdentity;
    }


    /**
     * Uses the device guid when the user identity is empty, hashes it, wraps the hash in double
     * quotes and digests that string. The result is saved to preferences if the context is still
     * available. Returns empty when both inputs are empty, when the hash is empty, or when an
     * exception occurs.
     */
    public String getHashedIdentity(WeakReference<Context> context) {
        String encryptedValue = "";

        try {
            String identity = Smartech.Companion.getInstance(context).getUserIdentity();
            String guid = Smartech.Companion.getInstance(context).getDeviceUniqueId();

            if (identity.length() == 0) {
                identity = guid;
            }

            if (identity.length() > 0) {
                String hashedValue = CryptoUtils.INSTANCE.hash(identity);

                if (hashedValue.length() > 0) {
                    // Wrap the hashed value in quotation marks
                    String stringified = "\"" + hashedValue + "\"";
                    encryptedValue = CryptoUtils.INSTANCE.digest(stringified);

                    Context ctx = context.get();
                    if (ctx != null) {
                        SMTPreferenceHelper
                                .Companion
                                .getAppPreferenceInstance(ctx, null)
                                .setString("smt_unbxd_netcore_hashed_identity", encryptedValue);
                    }
                }
            }

        } catch (Exception e) {
            SMTLogger.INSTANCE.printStackTrace(e);
            SMTLogger.INSTANCE.e(TAG, "Exception occurred while getting Contoso Identity: " + e.getMessage());
        }

        return encryptedValue;
    }

    /**
     * Builds four entries: appId (null becomes empty), guid, ncExternalIdentity and x-e-code. With
     * no user identity, the last two are "$A::" plus the guid, and "0".
     */
    public Map<String, String> getPartnerParams(WeakReference<Context> context) {
        String appId = Smartech.Companion.getInstance(context).getAppID();
        if (appId == null) appId = "";
        String guid = Smartech.Companion.getInstance(context).getDeviceUniqueId();
        Pair<String, String> dataPair = buildExternalIdentity(context);
        String externalIdentity = dataPair.component1();
        String identityMode = dataPair.component2();
        Map<String, String> partnerParamsData = new HashMap<>();
        partnerParamsData.put("appId", appId);
        partnerParamsData.put("guid", guid);
        partnerParamsData.put("ncExternalIdentity", externalIdentity);
        partnerParamsData.put("x-e-code", identityMode);
        return partnerParamsData;
    }

    public String getPartnerParamsJson(WeakReference<Context> context) {
        Map<String, String> partnerParamsData = getPartnerParams(context);
        // The map's four string entries become a flat JSON object. Because the source is a
        // HashMap, the order of keys in the text is not fixed.
        JSONObject jsonObject = new JSONObject(partnerParamsData);
        return jsonObject.toString();
    }

    /**
     * Empties only the cached encrypted identity. The stored mode is left in place and is
     * overwritten by the next successful encryption.
     */
    public void clearEncryptedIdentity(WeakReference<Context> context) {
        String encryptedIdentityKey = "smt_partner_encrypted_identity_v2";
        Context ctx = context.get();
        if (ctx != null) {
            SMTPreferenceHelper pref = SMTPreferenceHelper.Companion.getAppPreferenceInstance(ctx, null);
            pref.setString(encryptedIdentityKey, "");
        }
    }
}
