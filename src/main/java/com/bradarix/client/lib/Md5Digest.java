/*
 * Supplies the four 16-step MD5 compression rounds to DigestBase, which holds the registers
 * h0..h3, the word array words and rotateLeft. Every step adds a mixing function of the other
 * three registers, one message word and a constant, rotates the sum, then adds the following
 * register. Steps write h0, h3, h2, h1 in turn, so each step reads the register the step before it
 * just produced. The rounds differ only in mixing function, word order and shift set.
 */
package com.bradarix.client.lib;

final class Md5Digest extends DigestBase {
    Md5Digest(String message) {
        super(message);
    }

    Md5Digest(byte[] message) {
        super(message);
    }

    /**
     * Picks bits of y where x is 1 and bits of z where x is 0; round1 passes it (h1, h2, h3) in
     * rotated order.
     */
    private static final int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    /**
     * Picks bits of x where z is 1 and bits of y where z is 0; e.g. x=1100, y=1010, z=0110 gives
     * 0100 | 1000 = 1100.
     */
    private static final int chooseReversed(int x, int y, int z) {
        return (x & z) | (~z & y);
    }

    @Override
    final void round1(int start) {
        // Words are taken in order 0..15 with shifts 7, 12, 17, 22. Constants appear as signed
        // decimals because int addition wraps modulo 2^32, so subtracting 680876936 has the same
        // effect as adding 2^32 - 680876936.
        h0 = h1 + rotateLeft(h0 + choose(h1, h2, h3) + words[start * 16 + 0] - 680876936, 7);
        h3 = h0 + rotateLeft(h3 + choose(h0, h1, h2) + words[start * 16 + 1] - 389564586, 12);
        h2 = h3 + rotateLeft(h2 + choose(h3, h0, h1) + words[start * 16 + 2] + 606105819, 17);
        h1 = h2 + rotateLeft(h1 + choose(h2, h3, h0) + words[start * 16 + 3] - 1044525330, 22);
        h0 = h1 + rotateLeft(h0 + choose(h1, h2, h3) + words[start * 16 + 4] - 176418897, 7);
        h3 = h0 + rotateLeft(h3 + choose(h0, h1, h2) + words[start * 16 + 5] + 1200080426, 12);
        h2 = h3 + rotateLeft(h2 + choose(h3, h0, h1) + words[start * 16 + 6] - 1473231341, 17);
        h1 = h2 + rotateLeft(h1 + choose(h2, h3, h0) + words[start * 16 + 7] - 45705983, 22);
        h0 = h1 + rotateLeft(h0 + choose(h1, h2, h3) + words[start * 16 + 8] + 1770035416, 7);
        h3 = h0 + rotateLeft(h3 + choose(h0, h1, h2) + words[start * 16 + 9] - 1958414417, 12);
        h2 = h3 + rotateLeft(h2 + choose(h3, h0, h1) + words[start * 16 + 10] - 42063, 17);
        h1 = h2 + rotateLeft(h1 + choose(h2, h3, h0) + words[start * 16 + 11] - 1990404162, 22);
        h0 = h1 + rotateLeft(h0 + choose(h1, h2, h3) + words[start * 16 + 12] + 1804603682, 7);
        h3 = h0 + rotateLeft(h3 + choose(h0, h1, h2) + words[start * 16 + 13] - 40341101, 12);
        h2 = h3 + rotateLeft(h2 + choose(h3, h0, h1) + words[start * 16 + 14] - 1502002290, 17);
        h1 = h2 + rotateLeft(h1 + choose(h2, h3, h0) + words[start * 16 + 15] + 1236535329, 22);
    }

    @Override
    final void round2(int start) {
        // Word index starts at 1 and steps by 5 mod 16, giving
        // 1,6,11,0,5,10,15,4,9,14,3,8,13,2,7,12, with shifts 5, 9, 14, 20.
        h0 = h1 + rotateLeft(h0 + chooseReversed(h1, h2, h3) + words[start * 16 + 1] - 165796510, 5);
        h3 = h0 + rotateLeft(h3 + chooseReversed(h0, h1, h2) + words[start * 16 + 6] - 1069501632, 9);
        h2 = h3 + rotateLeft(h2 + chooseReversed(h3, h0, h1) + words[start * 16 + 11] + 643717713, 14);
        h1 = h2 + rotateLeft(h1 + chooseReversed(h2, h3, h0) + words[start * 16 + 0] - 373897302, 20);
        h0 = h1 + rotateLeft(h0 + chooseReversed(h1, h2, h3) + words[start * 16 + 5] - 701558691, 5);
        h3 = h0 + rotateLeft(h3 + chooseReversed(h0, h1, h2) + words[start * 16 + 10] + 38016083, 9);
        h2 = h3 + rotateLeft(h2 + chooseReversed(h3, h0, h1) + words[start * 16 + 15] - 660478335, 14);
        h1 = h2 + rotateLeft(h1 + chooseReversed(h2, h3, h0) + words[start * 16 + 4] - 405537848, 20);
        h0 = h1 + rotateLeft(h0 + chooseReversed(h1, h2, h3) + words[start * 16 + 9] + 568446438, 5);
        h3 = h0 + rotateLeft(h3 + chooseReversed(h0, h1, h2) + words[start * 16 + 14] - 1019803690, 9);
        h2 = h3 + rotateLeft(h2 + chooseReversed(h3, h0, h1) + words[start * 16 + 3] - 187363961, 14);
        h1 = h2 + rotateLeft(h1 + chooseReversed(h2, h3, h0) + words[start * 16 + 8] + 1163531501, 20);
        h0 = h1 + rotateLeft(h0 + chooseReversed(h1, h2, h3) + words[start * 16 + 13] - 1444681467, 5);
        h3 = h0 + rotateLeft(h3 + chooseReversed(h0, h1, h2) + words[start * 16 + 2] - 51403784, 9);
        h2 = h3 + rotateLeft(h2 + chooseReversed(h3, h0, h1) + words[start * 16 + 7] + 1735328473, 14);
        h1 = h2 + rotateLeft(h1 + chooseReversed(h2, h3, h0) + words[start * 16 + 12] - 1926607734, 20);
    }

    @Override
    final void round3(int start) {
        // Word index starts at 5 and steps by 3 mod 16, giving
        // 5,8,11,14,1,4,7,10,13,0,3,6,9,12,15,2. The mixing function is a plain three-way XOR,
        // with shifts 4, 11, 16, 23.
        h0 = h1 + rotateLeft(h0 + (h1 ^ h2 ^ h3) + words[start * 16 + 5] - 378558, 4);
        h3 = h0 + rotateLeft(h3 + (h0 ^ h1 ^ h2) + words[start * 16 + 8] - 2022574463, 11);
        h2 = h3 + rotateLeft(h2 + (h3 ^ h0 ^ h1) + words[start * 16 + 11] + 1839030562, 16);
        h1 = h2 + rotateLeft(h1 + (h2 ^ h3 ^ h0) + words[start * 16 + 14] - 35309556, 23);
        h0 = h1 + rotateLeft(h0 + (h1 ^ h2 ^ h3) + words[start * 16 + 1] - 1530992060, 4);
        h3 = h0 + rotateLeft(h3 + (h0 ^ h1 ^ h2) + words[start * 16 + 4] + 1272893353, 11);
        h2 = h3 + rotateLeft(h2 + (h3 ^ h0 ^ h1) + words[start * 16 + 7] - 155497632, 16);
        h1 = h2 + rotateLeft(h1 + (h2 ^ h3 ^ h0) + words[start * 16 + 10] - 1094730640, 23);
        h0 = h1 + rotateLeft(h0 + (h1 ^ h2 ^ h3) + words[start * 16 + 13] + 681279174, 4);
        h3 = h0 + rotateLeft(h3 + (h0 ^ h1 ^ h2) + words[start * 16 + 0] - 358537222, 11);
        h2 = h3 + rotateLeft(h2 + (h3 ^ h0 ^ h1) + words[start * 16 + 3] - 722521979, 16);
        h1 = h2 + rotateLeft(h1 + (h2 ^ h3 ^ h0) + words[start * 16 + 6] + 76029189, 23);
        h0 = h1 + rotateLeft(h0 + (h1 ^ h2 ^ h3) + words[start * 16 + 9] - 640364487, 4);
        h3 = h0 + rotateLeft(h3 + (h0 ^ h1 ^ h2) + words[start * 16 + 12] - 421815835, 11);
        h2 = h3 + rotateLeft(h2 + (h3 ^ h0 ^ h1) + words[start * 16 + 15] + 530742520, 16);
        h1 = h2 + rotateLeft(h1 + (h2 ^ h3 ^ h0) + words[start * 16 + 2] - 995338651, 23);
    }

    @Override
    final void round4(int start) {
        // Word index starts at 0 and steps by 7 mod 16, giving
        // 0,7,14,5,12,3,10,1,8,15,6,13,4,11,2,9, with shifts 6, 10, 15, 21. For register b, c, d
        // the mixing term is c ^ (b | ~d); in this first step that is h2 ^ (h1 | ~h3).
        h0 = h1 + rotateLeft(h0 + (h2 ^ (h1 | ~h3)) + words[start * 16 + 0] - 198630844, 6);
        h3 = h0 + rotateLeft(h3 + (h1 ^ (h0 | ~h2)) + words[start * 16 + 7] + 1126891415, 10);
        h2 = h3 + rotateLeft(h2 + (h0 ^ (h3 | ~h1)) + words[start * 16 + 14] - 1416354905, 15);
        h1 = h2 + rotateLeft(h1 + (h3 ^ (h2 | ~h0)) + words[start * 16 + 5] - 57434055, 21);
        h0 = h1 + rotateLeft(h0 + (h2 ^ (h1 | ~h3)) + words[start * 16 + 12] + 1700485571, 6);
        h3 = h0 + rotateLeft(h3 + (h1 ^ (h0 | ~h2)) + words[start * 16 + 3] - 1894986606, 10);
        h2 = h3 + rotateLeft(h2 + (h0 ^ (h3 | ~h1)) + words[start * 16 + 10] - 1051523, 15);
        h1 = h2 + rotateLeft(h1 + (h3 ^ (h2 | ~h0)) + words[start * 16 + 1] - 2054922799, 21);
        h0 = h1 + rotateLeft(h0 + (h2 ^ (h1 | ~h3)) + words[start * 16 + 8] + 1873313359, 6);
        h3 = h0 + rotateLeft(h3 + (h1 ^ (h0 | ~h2)) + words[start * 16 + 15] - 30611744, 10);
        h2 = h3 + rotateLeft(h2 + (h0 ^ (h3 | ~h1)) + words[start * 16 + 6] - 1560198380, 15);
        h1 = h2 + rotateLeft(h1 + (h3 ^ (h2 | ~h0)) + words[start * 16 + 13] + 1309151649, 21);
        h0 = h1 + rotateLeft(h0 + (h2 ^ (h1 | ~h3)) + words[start * 16 + 4] - 145523070, 6);
        h3 = h0 + rotateLeft(h3 + (h1 ^ (h0 | ~h2)) + words[start * 16 + 11] - 1120210379, 10);
        h2 = h3 + rotateLeft(h2 + (h0 ^ (h3 | ~h1)) + words[start * 16 + 2] + 718787259, 15);
        h1 = h2 + rotateLeft(h1 + (h3 ^ (h2 | ~h0)) + words[start * 16 + 9] - 343485551, 21);
    }
}
