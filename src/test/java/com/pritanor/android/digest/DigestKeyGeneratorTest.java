package com.pritanor.android.digest;

import static org.junit.Assert.assertEquals;

import com.pritanor.android.identity.EncryptionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DigestKeyGeneratorTest {
    private static String sha256(String input, int length) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        // "%064x" restores leading zeros that BigInteger drops, so the hex is always 64 characters
        // before it is cut to length.
        return String.format("%064x", new BigInteger(1, digest)).substring(0, length);
    }

    private static DigestKeyGenerator generator(int clientId) {
        DigestKeyGenerator generator = DigestKeyGenerator.Companion.getInstance();
        // The config is set on whatever getInstance returns, and each call here sets it again
        // before use.
        generator.setConfig(new EncryptionConfig(clientId, "abcdefgh", "ABCDEFGH"));
        return generator;
    }

    @Test
    public void keysFollowTheDigitSelectionRules() throws Exception {
        // client id 12: weighted mod 7 gives 9 (past the key's length: the whole key), plain mod 7 gives 9,
        // weighted mod 9 gives 3 (every third character dropped), plain mod 9 gives 3
        DigestKeyGenerator generator = generator(12);
        // Each key is a SHA-256 hex prefix of the client id followed by the selected characters.
        // The first two use the lower-case secret and the last two the upper-case one, cut to 32
        // or 16 characters.
        assertEquals(sha256("12abcdefgh", 32), generator.generatePskFromFirst());
        assertEquals(sha256("12abcdefgh", 16), generator.generatePsk16());
        assertEquals(sha256("12ABDEGH", 32), generator.generatePsk32());
        assertEquals(sha256("12ABDEGH", 16), generator.generatePskFromLast());

        // client id 7: weighted mod 7 gives 1, which keeps only the characters at odd indices;
        // plain mod 7 gives 2, which drops every second character
        generator = generator(7);
        assertEquals(sha256("7bdfh", 32), generator.generatePskFromFirst());
        assertEquals(sha256("7aceg", 16), generator.generatePsk16());
    }
}
