/*
 * Stand-in for the backend's content personalisation answers (not the real service), computed from stubs/data and
 * the request: the user attributes of an identity (user_attributes.json), encrypted as the SDK expects; the list and
 * segment ids of a user (list_segment.json); the content rules of an app (content/<clientId>/<appId>_v1.json).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class UserDataBackend {
    private UserDataBackend() {}

    /** POST v2/get_user_attributes: {"identity":"$I::<encrypted>"|"$A::<guid>","cid":..} -> {"updt","pld"}. */
    static String[] userAttributes(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject request = body(exchange);
        String key = psk32(request.optInt("cid"), panelPassKey(request.optInt("cid")));
        String identity = request.optString("identity");
        identity = identity.startsWith("$I::") ? decrypt(identity.substring(4), key) : "";
        JSONObject user = new JSONObject(SmartechBackend.read("user_attributes.json")).optJSONObject(identity);
        if (user == null) return new String[]{"200", new JSONObject().put("updt", "0").put("pld", "").toString()};
        JSONObject payload = new JSONObject(user.optJSONObject("attributes").toString());
        payload.put("foreignkey", user.optString("foreignkey", identity)).put("uid", user.optInt("uid"));
        return new String[]{"200", new JSONObject().put("updt", String.valueOf(user.optLong("updt")))
                .put("pld", encrypt(payload.toString(), key)).toString()};
    }

    /** POST v1/list_segment: {"identity":..,"guid":..} -> {"data":{"listIds":[..],"segIds":[..]}}. */
    static String[] listSegment(HttpExchange exchange, Map<String, String> query) throws Exception {
        JSONObject users = new JSONObject(SmartechBackend.read("list_segment.json"));
        JSONObject user = users.optJSONObject(body(exchange).optString("identity"));
        if (user == null) user = new JSONObject().put("listIds", new JSONArray()).put("segIds", new JSONArray());
        return new String[]{"200", new JSONObject().put("data", user).toString()};
    }

    /** GET content/<clientId>/<appId>_v1.json: {"cpzRules_v1":[..],"cpzRulesTest_v1":[..]}. */
    static String[] contentRules(HttpExchange exchange, Map<String, String> query) throws Exception {
        String file = exchange.getRequestURI().getPath().substring(1);
        if (file.contains("..") || !Files.exists(Paths.get("stubs", "data", file))) {
            return new String[]{"404", SmartechBackend.message("No rules")};
        }
        return new String[]{"200", SmartechBackend.read(file)};
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    // the panel pass key of the app with this client id, from the settings the stand-in serves
    private static String panelPassKey(int clientId) throws Exception {
        JSONObject apps = new JSONObject(SmartechBackend.read("settings.json"));
        for (Iterator<String> ids = apps.keys(); ids.hasNext(); ) {
            JSONObject app = apps.getJSONObject(ids.next());
            if (app.optInt("smt_client_id") == clientId) return app.optString("sConfigPanelPassKey");
        }
        throw new IllegalArgumentException("Unknown client id");
    }

    // The SDK's key: DigestKeyGenerator.generatePskFromFirst over client id and panel pass key.
    static String psk32(int clientId, String panelPassKey) throws Exception {
        String digits = String.valueOf(clientId);
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) sum += Character.getNumericValue(digits.charAt(i)) * (i % 3 + clientId % 7);
        int n = sum % 9 + 1;
        StringBuilder selected = new StringBuilder();
        if (n > panelPassKey.length()) {
            selected.append(panelPassKey);
        } else {
            for (int count = 1; count <= panelPassKey.length(); count++) {
                if ((n == 1 && (count - 1) % 2 == 1) || count % n != 0) selected.append(panelPassKey.charAt(count - 1));
            }
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((clientId + selected.toString()).getBytes(StandardCharsets.UTF_8));
        return String.format("%064x", new BigInteger(1, digest)).substring(0, 32);
    }

    // CryptoUtils' format: Base64(iv (16 bytes) + AES/CBC/PKCS5(plain, key as UTF-8))
    static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    static String decrypt(String encrypted, String key) throws Exception {
        byte[] in = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
