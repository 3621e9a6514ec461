/*
 * Keeps a device-local copy of user attribute data in step with a server copy, and stores it
 * encrypted in app preferences. fetchUserAttributes first checks a set of preference-based
 * conditions. If they pass, it posts the user's encrypted identity and attribute ids, and the
 * response callbacks decrypt the result, merge it with the local copy by timestamp and re-encrypt
 * it. updateUserAttributes applies app-supplied values through the same merge and save path. Every
 * step reads its preferences through a weakly held Context and updates shared Smartech status
 * flags, so a collected context turns most calls into no-ops that return defaults.
 */
package com.pritanor.android.inapp

import android.content.Context
import com.pritanor.android.Smartech
import com.pritanor.android.contentpz.ContentPzManager2
import com.pritanor.android.digest.CryptoUtils
import com.pritanor.android.digest.DigestKeyGenerator
import com.pritanor.android.event.SMTEventCommonDataDump
import com.pritanor.android.identity.EncryptionConfig
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.SMTEnumHttpMethodType
import com.pritanor.android.network.SMTNetworkManager
import com.pritanor.android.network.SMTRequestQueue
import com.pritanor.android.network.SMTResponseListener
import com.pritanor.android.network.models.SMTRequest
import com.pritanor.android.network.models.SMTResponse
import com.pritanor.android.network.models.SMTUserAttributeResponse
import com.pritanor.android.preference.SMTGUIDPreferenceHelper
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException

/**
 * Singleton built only through getInstance, so all callers share the one weak Context reference
 * captured by the first caller. It registers itself as the listener for its own network request.
 */
internal class UserAttributeManager private constructor(
    private val contextRef: WeakReference<Context>
) : SMTResponseListener {

    private val tag: String = UserAttributeManager::class.java.simpleName

    /**
     * Returns true only when a context is still reachable and all six conditions hold: the feature
     * flag is on, the sync interval has elapsed, an identity exists, the client id is positive,
     * the panel pass key is set and attribute ids are set.
     */
    private fun canMakeApiCall(): Boolean {
        contextRef.get()?.let { ctx ->
            val prefEditor =
                SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)
            val userIdentity =
                prefEditor.getString("smt_user_identity")

            val isUserAttrEnabled =
                prefEditor.getBoolean("userAttrEnabled")

            // The stored value is in minutes and converted to milliseconds, so the default of 30
            // gives 1,800,000 ms.
            val userAttrInterval = prefEditor.getInt(
                "userAttrSyncInterval",
                30
            ) * 60 * 1000

            val userAttrLastSyncedTime =
                prefEditor.getLong("userAttrLastSyncedTime")

            // After clearUserAttributes the last-sync time is 0, so diff equals the current epoch
            // time and the interval check passes at once.
            val diff = System.currentTimeMillis() - userAttrLastSyncedTime
            SMTLogger.internal(tag, "IAM - user attr diff interval:: $diff")
            SMTLogger.internal(tag, "IAM - user attr sync interval:: $userAttrInterval")
            var isTimeIntervalPassed = diff >= userAttrInterval

            val isDeviceTestCase = prefEditor.getInt("isThisDeviceTestDevice", 0)
            // On a device flagged as a test device the interval is ignored, but the other five
            // conditions still apply.
            if (isDeviceTestCase == 1) {
                isTimeIntervalPassed = true
            }

            val clientId = SMTCommonUtility.getClientId(ctx)
            SMTLogger.internal(tag, "IAM - user attr client id:: $clientId")

            val passKey = prefEditor.getString("sConfigPanelPassKey")
            // the pass key itself is never written to the log
            SMTLogger.internal(
                tag,
                "IAM - user attr panel pass key:: ${if (passKey.isNotEmpty()) "****" else ""}"
            )

            val attributeIds = prefEditor.getString("userAttrAttributeIds")
            SMTLogger.internal(tag, "IAM - user attr attr ids:: $attributeIds")

            SMTLogger.v(
                tag, "IAM - can make user attribute api call? " +
                        "enabled: $isUserAttrEnabled  \n " +
                        "isTimeIntervalPassed: $isTimeIntervalPassed  \n " +
                        "identity is not empty: ${
                            userIdentity.isNotEmpty()
                        } \n " +
                        "client id is not zero: ${clientId > 0} \n " +
                        "panel pass key is not empty: ${
                            passKey.isNotEmpty()
                        } \n" +
                        " attr ids are not empty: ${attributeIds.isNotEmpty()}"
            )

            // Equivalent to isUserAttrEnabled && isTimeIntervalPassed, combined with the four
            // non-empty or positive checks.
            val isApiEnabled = !(!isUserAttrEnabled || !isTimeIntervalPassed) &&
                    userIdentity.isNotEmpty() && clientId > 0 &&
                    passKey.isNotEmpty() && attributeIds.isNotEmpty()
            return isApiEnabled
        }
        return false
    }

    /**
     * If the context is gone or building the query throws, the query stays empty and the result is
     * just the path followed by a bare "?".
     */
    private fun buildEndpointUrl(): String {
        var queryParams = ""
        contextRef.get()?.let { ctx ->
            try {
                val guidPref = SMTGUIDPreferenceHelper.getAppPreferenceInstance(ctx, null)
                val guid = guidPref.getString("smt_guid", "")
                val commonUtils = SMTEventCommonDataDump(ctx)
                queryParams = "guid=".plus(guid).plus("&").plus(commonUtils.getURLParameters())
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }
        return "v2/get_user_attributes?$queryParams"
    }

    /**
     * Builds the POST body as a JSONArray holding one JSON object, together with the headers to
     * send. If the context is gone, the array holds one empty object. If a step throws, the object
     * keeps only the fields set before the failure.
     */
    private fun buildRequestParams(): Pair<JSONArray, HashMap<String, String>> {
        val payload = hashMapOf<String, Any>()
        val postParamsArr = JSONArray()
        val headers = hashMapOf<String, String>()
        try {
            contextRef.get()?.let { ctx ->
                val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)
                val userIdentity =
                    prefEditor.getString("smt_user_identity")

                val prefGuidEditor = SMTGUIDPreferenceHelper.getAppPreferenceInstance(ctx, null)
                val guid = prefGuidEditor.getString(
                    "smt_guid",
                    ""
                )

                var encryptedIdentity: String? = ""
                if (userIdentity.isNotEmpty()) {
                    // Keys are derived from the client id and the two pass keys (see
                    // getEncryptionKeys). Index 0 is used on both branches, and index 1 only by
                    // the legacy cipher.
                    val encryptionKeys = getEncryptionKeys(ctx)
                    if (SMTCommonUtility.isApiLevelGreaterThanOrEqualToLollipop()) {
                        val clientId = SMTCommonUtility.getClientId(ctx)
                        val key = CryptoUtils.deriveKey(clientId)
                        val iv = CryptoUtils.generateIv()
                        // A fresh IV is made for each request, so the same identity gives a
                        // different ciphertext on each call.
                        encryptedIdentity = CryptoUtils.encryptWithIv(
                            userIdentity, encryptionKeys[0], iv, key
                        )
                        // The header value tells which of the two encryption branches produced the
                        // identity, and it differs from the legacy branch's value below.
                        headers["x-e-code"] = "11258"
                    } else {
                        encryptedIdentity = CryptoUtils.encryptLegacy(
                            userIdentity, encryptionKeys[0], encryptionKeys[1]
                        )
                        headers["x-e-code"] = "11257"
                    }
                    SMTLogger.v(tag, "IAM - encrypted identity: $encryptedIdentity")
                    // Encrypted identities carry the "$I::" prefix, while the guid fallback below
                    // carries "$A::", which lets the server tell the two apart.
                    payload["identity"] = "\$I::$encryptedIdentity"
                } else {
                    // send guid as identity if actual identity is not found
                    payload["identity"] = "\$A::$guid"
                }

                payload["guid"] = guid
                payload["cid"] = SMTCommonUtility.getClientId(ctx)

                val attributeIds =
                    prefEditor.getString("userAttrAttributeIds")
                // The stored ids string must parse as a JSON array. A malformed value throws here,
                // and the outer catch leaves attrIds and uid out of the body.
                payload["attrIds"] =
                    if (attributeIds.isNotEmpty()) JSONArray(attributeIds) else JSONArray()

                val uId =
                    prefEditor.getInt("uid", 0)
                // uid is sent only once a non-zero value has been stored from an earlier
                // successful response.
                if (uId != 0) {
                    payload["uid"] = uId
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        return Pair(postParamsArr.put(JSONObject(payload)), headers)
    }

    /**
     * Returns the stored base URL, or an empty string when the context is gone or the preference
     * read throws.
     */
    private fun getBaseUrl(): String {
        contextRef.get()?.let { ctx ->
            try {
                val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx.applicationContext, null)
                return prefEditor.getString("SMT_BASE_URL_INAPP_LIST_SEG")
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }
        return ""
    }

    /**
     * Resets uid, the stored payload and all three timestamps. Zeroing userAttrLastSyncedTime
     * makes the next canMakeApiCall pass its interval check.
     */
    fun clearUserAttributes() {
        try {
            contextRef.get()?.let { ctx ->
                val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)
                prefEditor.setInt("uid", 0)
                prefEditor.setString("user_attributes", "")
                prefEditor.setLong("userAttrLastSyncedTime", 0)
                prefEditor.setLong("user_attributes_stored_timestamp", 0)
                prefEditor.setLong("user_attributes_synced_timestamp", 0)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Returns the decrypted JSON string of locally stored attributes. It returns an empty string
     * when the context is gone, nothing is stored, or key generation or decryption throws.
     */
    fun getStoredAttributes(): String {
        try {
            contextRef.get()?.let { ctx ->
                val prefEditor =
                    SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)

                val encryptionKeys = getEncryptionKeys(ctx)

                val storedPayload = prefEditor.getString("user_attributes")
                SMTLogger.internal(tag, "stored attributes payload:: $storedPayload")
                var originalPayload = ""
                if (storedPayload.isNotEmpty()) {
                    // The cipher branch must match the one used in saveEncryptedAttributes,
                    // because both are chosen by the same API-level check.
                    if (SMTCommonUtility.isApiLevelGreaterThanOrEqualToLollipop()) {
                        originalPayload = CryptoUtils.decrypt(storedPayload, encryptionKeys[0], CryptoUtils.deriveKey(SMTCommonUtility.getClientId(ctx)))
                    } else {
                        originalPayload = CryptoUtils.decryptLegacy(
                            storedPayload, encryptionKeys[0], encryptionKeys[1]
                        )
                    }
                }
                SMTLogger.internal(
                    tag,
                    "stored attributes payload decrypted:: $originalPayload"
                )

                return originalPayload
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
        return ""
    }

    /**
     * Entry point for a sync. The request result arrives later through onResponseSuccess or
     * onResponseFailure, because this object is set as the response listener.
     */
    fun fetchUserAttributes() {
        try {
            if (canMakeApiCall()) {
                SMTLogger.v(tag, "IAM - Making user attribute api call..")
                val postParams = buildRequestParams()
                val paramsArr = postParams.first
                val headers = postParams.second

                val smtBuilder = SMTRequest.Builder()
                    .setHttpMethod(SMTEnumHttpMethodType.POST)
                    .setBaseUrl(getBaseUrl())
                    .setEndPoint(buildEndpointUrl())
                    .setHeaders(headers)
                    .setParams(paramsArr)
                    .setApiId(SMTRequest.SMTApiTypeID.USER_ATTRIBUTE)
                    .setResponseListener(this)
                    .setIdentity(Smartech.getInstance(contextRef).getUserIdentity())

                SMTNetworkManager.getInstance(SMTRequestQueue.getInstance())
                    .processRequest(smtBuilder.build())
            } else {
                // When the call is skipped, the flags are set as if the API had finished, so code
                // waiting on them is not left pending.
                Smartech.setUserAttributesApiFinished(true)
                Smartech.setUserAttributesApiInProgress(false)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * A failed request clears all local attributes, so the next fetch is not held back by the
     * interval. It then releases work that was waiting on this API.
     */
    override fun onResponseFailure(response: SMTResponse) {
        try {
            Smartech.setUserAttributesApiFinished(true)
            Smartech.setUserAttributesApiInProgress(false)
            clearUserAttributes()
            // Pending events are processed only once both the first foreground and the list and
            // segment API have finished, so whichever finishes last triggers processing.
            if (Smartech.isFirstForegroundFinished() && Smartech.isListAndSegmentApiFinished()) {
                Smartech.getInstance(contextRef).processPendingEvents()
            }
            ContentPzManager2.getInstance(contextRef).retryPendingFetch()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onResponseSuccess(response: SMTResponse) {
        handleUserAttributeResponse(response)
    }

    /**
     * Checks the same client id and pass key conditions as canMakeApiCall, without the interval,
     * identity or attribute id checks. It returns false if the preference read throws.
     */
    private fun hasClientIdAndPassKey(ctx: Context): Boolean {
        try {
            val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)

            val clientId = SMTCommonUtility.getClientId(ctx)
            SMTLogger.internal(tag, "IAM - user attr client id:: $clientId")

            val passKey = prefEditor.getString("sConfigPanelPassKey")

            if ((clientId <= 0) || passKey.isEmpty()){
                return false
            }
            return true
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
        return false
    }

    /**
     * Decrypts the server payload, checks that it belongs to the current identity, and merges it
     * into local storage. Pending events and content fetch are released even when the payload is
     * missing or rejected.
     */
    private fun handleUserAttributeResponse(response: SMTResponse) {
        try {
            // If the response is not an SMTUserAttributeResponse, this cast throws. The outer
            // catch then logs it, and the flags, pending events and content retry below are all
            // skipped.
            val userAttrResponse = response as SMTUserAttributeResponse
            val smartechInstance = Smartech.getInstance(contextRef)
            Smartech.setUserAttributesApiFinished(true)
            Smartech.setUserAttributesAPISuccess(true)
            Smartech.setUserAttributesApiInProgress(false)
            contextRef.get()?.let { ctx ->

                val pref = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)

                if (userAttrResponse.getAttributesData() != null) {
                    try {
                        val attributesData = userAttrResponse.getAttributesData()
                        val updatedTime = attributesData?.getUpdatedTime() ?: ""

                        val payload = userAttrResponse.getAttributesData()?.getPayload() ?: ""

                        if (payload.isNotEmpty()) {

                            val encryptionKeys = getEncryptionKeys(ctx)

                            val originalPayload = if (SMTCommonUtility.isApiLevelGreaterThanOrEqualToLollipop()) {
                                CryptoUtils.decrypt(payload, encryptionKeys[0], CryptoUtils.deriveKey(SMTCommonUtility.getClientId(ctx)))
                            } else {
                                CryptoUtils.decryptLegacy(
                                    payload, encryptionKeys[0], encryptionKeys[1]
                                )
                            }
                            SMTLogger.internal(tag, "IAM - server attributes payload decrypted:: $originalPayload")

                            // The decrypted payload must be a JSON object. A parse failure lands
                            // in the generic catch, which logs it without clearing stored data.
                            val originalJsonObj = JSONObject(originalPayload)
                            val foreignkey =
                                originalJsonObj.optString(
                                    "foreignkey", ""
                                )

                            SMTLogger.internal(tag, "foreign key:: $foreignkey")
                            // Compared with the stored identity string. If no identity is stored
                            // and the payload has no foreignkey, both are empty and the check
                            // still passes.
                            if (foreignkey == pref.getString("smt_user_identity")) {
                                // The sync time is set only for a matching identity. On a
                                // mismatch, clearUserAttributes resets it to 0 instead.
                                val lastSyncedTime = System.currentTimeMillis()
                                pref.setLong(
                                    "userAttrLastSyncedTime",
                                    lastSyncedTime
                                )

                                try {
                                    // optInt returns 0 when uid is absent, and storing 0 keeps uid
                                    // out of the next request body.
                                    val userAttrUId =
                                        originalJsonObj.optInt("uid")
                                    SMTLogger.internal(tag, "IAM - uid:: $userAttrUId")
                                    pref.setInt(
                                        "uid",
                                        userAttrUId
                                    )
                                } catch (e: Throwable) {
                                    SMTLogger.printStackTrace(e)
                                }

                                val storedTimestamp = pref.getLong(
                                    "user_attributes_stored_timestamp"
                                )

                                val localAttrPayload = getStoredAttributes()

                                // An empty updatedTime counts as timestamp 0, so local values win
                                // every shared key unless the local stored timestamp is negative.
                                // A non-numeric updatedTime throws and is only logged.
                                val finalPayload = mergeAttributes(
                                    if (updatedTime.isNotEmpty()) updatedTime.toLong()
                                    else 0L, originalPayload, storedTimestamp, localAttrPayload
                                )
                                saveEncryptedAttributes(finalPayload)
                            } else {
                                SMTLogger.i(
                                    tag,
                                    "IAM - current user identity not matched with server identity, so clearing user attributes"
                                )
                                clearUserAttributes()
                            }
                        } else {
                            SMTLogger.i(tag, "Empty payload received from the server")
                            clearUserAttributes()
                        }
                    } catch (e: BadPaddingException) {
                        SMTLogger.printStackTrace(e)
                        clearUserAttributes()
                    } catch (e: Throwable) {
                        SMTLogger.printStackTrace(e)
                    }
                }
            }
            if (Smartech.isFirstForegroundFinished() && Smartech.isListAndSegmentApiFinished()) {
                smartechInstance.processPendingEvents()
            }
            ContentPzManager2.getInstance(contextRef).retryPendingFetch()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Merges two JSON objects key by key. For keys in both, the server value wins only if
     * serverTimestamp is strictly greater, so equal timestamps keep the local value. Keys found in
     * only one object are copied unchanged.
     */
    @Throws(JSONException::class)
    private fun mergeAttributes(
        serverTimestamp: Long, serverPayload: String, localTimestamp: Long, localPayload: String
    ): String {
        val serverJson =
            if (serverPayload.isNotEmpty()) JSONObject(serverPayload) else JSONObject()
        val localJson = if (localPayload.isNotEmpty()) JSONObject(localPayload) else JSONObject()

        val finalJsonObj = JSONObject()
        val serverKeys: Iterator<String> = serverJson.keys()
        while (serverKeys.hasNext()) {
            val key = serverKeys.next()

            if (localJson.has(key)) {
                // Example: server {A:1,B:2} at 200 and local {B:3,C:4} at 100 give {A:1,B:2,C:4}.
                // Swapping the timestamps gives {A:1,B:3,C:4}.
                finalJsonObj.put(
                    key,
                    if (serverTimestamp > localTimestamp) serverJson.get(key) ?: localJson.get(key)
                    else localJson.get(key)
                )
            } else {
                finalJsonObj.put(key, serverJson.get(key))
            }
        }

        // Second pass adds keys present only locally. Keys already taken in the first pass are
        // skipped so the chosen value is not overwritten.
        val localKeys: Iterator<String> = localJson.keys()
        while (localKeys.hasNext()) {
            val key = localKeys.next()
            if (!finalJsonObj.has(key)) finalJsonObj.put(key, localJson.get(key))
        }

        return finalJsonObj.toString()
    }

    /**
     * Writes app-supplied attribute values into local encrypted storage without contacting the
     * server. Missing client id or pass key, or any failure, clears the stored attributes instead.
     */
    fun updateUserAttributes(attributesPayloadMap: HashMap<String, Any?>) {
        try {
            contextRef.get()?.let { ctx ->
                //check whether client id and panel pass key are available or not
                if (hasClientIdAndPassKey(ctx)) {

                    val capitalAttributesPayloadMap: MutableMap<String, Any?> = mutableMapOf()
                    // Keys are uppercased. Two keys that differ only in case collapse into one,
                    // and whichever is iterated later overwrites the other.
                    attributesPayloadMap.map { (key, value) ->
                        capitalAttributesPayloadMap.put(key.uppercase(), value)
                    }
                    val userProfileJson = JSONObject(capitalAttributesPayloadMap)
                    val userProfileString = userProfileJson.toString()
                    SMTLogger.v(tag, "user profile to save : $userProfileString")

                    val storedTimestamp: Long
                    val localAttrPayload: String

                    val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)
                    val storedPayload = prefEditor.getString("user_attributes")
                    storedTimestamp =
                        prefEditor.getLong("user_attributes_stored_timestamp")

                    val encryptionKeys = getEncryptionKeys(ctx)

                    // The stored payload is decrypted without checking for emptiness first. If
                    // this throws, the outer catch clears all stored attributes.
                    localAttrPayload =
                        if (SMTCommonUtility.isApiLevelGreaterThanOrEqualToLollipop()) CryptoUtils.decrypt(
                            storedPayload,
                            encryptionKeys[0],
                            CryptoUtils.deriveKey(SMTCommonUtility.getClientId(ctx))
                        ) else CryptoUtils.decryptLegacy(
                            storedPayload,
                            encryptionKeys[0],
                            encryptionKeys[1]
                        )

                    // The stored data goes in the server slot with its stored timestamp, and the
                    // new values go in the local slot with the current time. Since the stored
                    // timestamp is normally not later than now, new values win on shared keys.
                    val finalPayload = mergeAttributes(
                        storedTimestamp,
                        localAttrPayload,
                        System.currentTimeMillis(),
                        userProfileString
                    )
                    saveEncryptedAttributes(finalPayload)
                } else {
                    SMTLogger.i(tag, "client id or panel pass key is empty")
                    clearUserAttributes()
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            clearUserAttributes()
        }
    }

    /**
     * Encrypts the merged JSON with the same API-level branch that the readers use, then stores
     * it. The stored timestamp is set to the save time and later serves as the local timestamp in
     * merges.
     */
    private fun saveEncryptedAttributes(finalPayload: String) {
        var encryptedPayload = ""
        try {
            SMTLogger.internal(
                tag,
                "final user attributes payload saving before encryption:: $finalPayload"
            )
            contextRef.get()?.let { ctx ->
                val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)

                val encryptionKeys = getEncryptionKeys(ctx)
                encryptedPayload = if (SMTCommonUtility.isApiLevelGreaterThanOrEqualToLollipop()) {
                    val clientId = SMTCommonUtility.getClientId(ctx)
                    val key = CryptoUtils.deriveKey(clientId)
                    // A new IV is generated for each save, using the same key derivation as the
                    // request identity.
                    val iv = CryptoUtils.generateIv()
                    CryptoUtils.encryptWithIv(finalPayload, encryptionKeys[0], iv, key)
                } else {
                    CryptoUtils.encryptLegacy(
                        finalPayload,
                        encryptionKeys[0],
                        encryptionKeys[1]
                    )
                }

                SMTLogger.internal(
                    tag,
                    "final user attributes payload saving :: $encryptedPayload"
                )

                prefEditor.setString("user_attributes", encryptedPayload)
                prefEditor.setLong(
                    "user_attributes_stored_timestamp",
                    System.currentTimeMillis()
                )
            }
        } catch (e: BadPaddingException) {
            SMTLogger.printStackTrace(e)
            clearUserAttributes()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun getEncryptionKeys(ctx: Context): Array<String?> {
        val prefEditor = SMTPreferenceHelper.getAppPreferenceInstance(ctx, null)

        val config = EncryptionConfig(
            SMTCommonUtility.getClientId(ctx),
            prefEditor.getString("sConfigPanelPassKey"),
            prefEditor.getString("sConfigAssetPassKey")
        )

        val encryptionKeys = arrayOfNulls<String>(2)
        val digestKeyGenerator = DigestKeyGenerator.getInstance()
        // The config must be set before either generate call, because both keys come from the
        // client id and the two pass keys in it.
        digestKeyGenerator.setConfig(config)
        encryptionKeys[0] = digestKeyGenerator.generatePskFromFirst()
        encryptionKeys[1] = digestKeyGenerator.generatePsk16()
        return encryptionKeys
    }

    companion object {
        val moduleName = "netcore_user_attribute"

        @Volatile
        private var INSTANCE: UserAttributeManager? = null

        /**
         * Double-checked locking on the volatile INSTANCE. After the first call, any Context
         * passed in is ignored, so all work uses the reference captured at creation.
         */
        fun getInstance(context: WeakReference<Context>): UserAttributeManager {
            return INSTANCE ?: synchronized(UserAttributeManager::class.java) {
                INSTANCE ?: buildInstance(context).also { INSTANCE = it }
            }
        }

        private fun buildInstance(context: WeakReference<Context>): UserAttributeManager {
            return UserAttributeManager(context)
        }
    }
}
