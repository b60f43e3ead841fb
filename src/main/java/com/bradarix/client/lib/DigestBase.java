/*
 * Packs the message into padded little-endian 32-bit words when constructed. digest() then hands
 * each 16-word block to the subclass's round methods, which work on the shared h0–h3 fields, and
 * adds the saved values back after each block. digest() changes h0–h3 in place, so only its first
 * call on an object starts from the initial constants.
 */
package com.bradarix.client.lib;

import java.nio.charset.StandardCharsets;

/**
 * The MD4/MD5 engine (RFC 1320, RFC 1321): pads the message into little-endian words and runs
 * the subclass's rounds over each 64-byte block.
 */
abstract class DigestBase {
    int h0 = 0x67452301;
    int h1 = 0xefcdab89;
    int h2 = 0x98badcfe;
    int h3 = 0x10325476;
    final int[] words;

    DigestBase(String message) {
        this(message.getBytes(StandardCharsets.UTF_8));
    }

    DigestBase(byte[] message) {
        // Room is needed for one 0x80 byte and eight length bytes. For example, 55 bytes gives 63
        // / 64 + 1 = 1 block, while 56 bytes gives 64 / 64 + 1 = 2 blocks.
        int blocks = (message.length + 8) / 64 + 1;
        words = new int[blocks * 16];
        for (int i = 0; i < message.length; i++) {
            // Without & 0xff a negative byte would sign-extend over the word's other three bytes.
            // Byte 5 lands in word 1, shifted by 8.
            words[i >> 2] |= (message[i] & 0xff) << ((i % 4) * 8);
        }
        // The marker goes in the byte right after the message; for 3 bytes it sits in word 0 at
        // shift 24.
        words[message.length >> 2] |= 0x80 << ((message.length % 4) * 8);
        long bits = (long) message.length * 8;
        // The bit length is stored low word first, so a 3-byte message puts 24 in the
        // second-to-last word.
        words[blocks * 16 - 2] = (int) bits;
        words[blocks * 16 - 1] = (int) (bits >>> 32);
    }

    abstract void round1(int start);

    abstract void round2(int start);

    abstract void round3(int start);

    abstract void round4(int start);

    static int rotateLeft(int value, int bits) {
        return (value << bits) | (value >>> (32 - bits));
    }

    /** Runs every block and returns the 16-byte digest, little-endian. */
    byte[] digest() {
        for (int block = 0; block < words.length / 16; block++) {
            int a = h0, b = h1, c = h2, d = h3;
            round1(block);
            round2(block);
            round3(block);
            // Only MD5 runs a fourth round, so digest() never calls round4 on an Md4Digest.
            if (this instanceof Md5Digest) {
                round4(block);
            }
            h0 += a;
            h1 += b;
            h2 += c;
            h3 += d;
        }
        byte[] result = new byte[16];
        int[] state = {h0, h1, h2, h3};
        for (int i = 0; i < 16; i++) {
            // Byte i comes from state word i / 4 at shift (i % 4) × 8; byte 5, for example, is
            // bits 8–15 of h1.
            result[i] = (byte) (state[i / 4] >>> ((i % 4) * 8));
        }
        return result;
    }
}
