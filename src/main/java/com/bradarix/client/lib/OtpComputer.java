/*
 * Hashes the lower-cased seed followed by the passphrase, folds the 16-byte digest to 8 bytes,
 * then repeats hash-and-fold sequence more times. toString renders the final 8 bytes as 16
 * upper-case hex digits, so compute() must run first or its loop meets a null array.
 */
package com.bradarix.client.lib;

import java.nio.charset.StandardCharsets;

/**
 * RFC 2289 one-time password: algorithm 4 is MD4, 5 is MD5.
 */
class OtpComputer {
    private final int sequence;
    private final String seed;
    private final String passphrase;
    private final int algorithm;
    private byte[] result;

    OtpComputer(int sequence, String seed, String passphrase, int algorithm) {
        this.sequence = sequence;
        this.seed = seed;
        this.passphrase = passphrase;
        this.algorithm = algorithm;
    }

    void compute() {
        result = fold(hash((seed.toLowerCase() + passphrase).getBytes(StandardCharsets.UTF_8)));
        // A sequence of 0 leaves a single hash; 99 gives 100 in all.
        for (int i = 0; i < sequence; i++) {
            result = fold(hash(result));
        }
    }

    private byte[] hash(byte[] input) {
        // Any algorithm value other than 4 selects MD5.
        DigestBase digest = algorithm == 4 ? new Md4Digest(input) : new Md5Digest(input);
        return digest.digest();
    }

    private static byte[] fold(byte[] digest) {
        byte[] folded = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Byte i is XORed with byte i + 8, which folds the two halves into one.
            folded[i] = (byte) (digest[i] ^ digest[i + 8]);
        }
        return folded;
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : result) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }
}
