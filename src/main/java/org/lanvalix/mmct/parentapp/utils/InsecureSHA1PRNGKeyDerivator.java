package org.lanvalix.mmct.parentapp.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Derives the AES key of passwords stored by older versions, which seeded a "SHA1PRNG"
 * SecureRandom with the key text and took its first bytes as the key. The derivation is handed to
 * the platform's SHA1PRNG, seeded before its first use so that it gives the same bytes for the
 * same seed. Where the platform's SHA1PRNG ignores the seed, the key can't match, decryption
 * fails, and the callers fall back to the current scheme.
 */
public class InsecureSHA1PRNGKeyDerivator {

    public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) {
        byte[] key = new byte[keySizeInBytes];
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(seed);
            random.nextBytes(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return key;
    }
}
