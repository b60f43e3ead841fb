/*
 * Supplies the three MD4 compression rounds to DigestBase, which holds the chaining registers
 * h0..h3, the message word array words and rotateLeft. Each roundN(start) reads the 16 words of
 * block start at offset start * 16 and updates the registers in the rotation h0, h3, h2, h1, so
 * every step sees the value the previous step just wrote. round4 mixes nothing, so a round4 call
 * leaves the registers as round3 left them.
 */
package com.bradarix.client.lib;

final class Md4Digest extends DigestBase {
    Md4Digest(String message) {
        super(message);
    }

    Md4Digest(byte[] message) {
        super(message);
    }

    /**
     * Bitwise select: each result bit comes from y where x is 1 and from z where x is 0; e.g.
     * x=1100, y=1010, z=0110 gives 1000 | 0010 = 1010.
     */
    private static final int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    /**
     * Each result bit is 1 when at least two of the three inputs have that bit set.
     */
    private static final int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    @Override
    final void round1(int start) {
        int cnt = 0;

        // Four passes of four steps consume the block's words strictly in order 0..15, with no
        // added constant.
        while (cnt < 16) {			// shifts 3, 7, 11, 19
	    h0 = rotateLeft(h0 + choose(h1, h2, h3) + words[start * 16 + cnt], 3);
	    cnt++;			// let cnt run from 0 to 15
	    h3 = rotateLeft(h3 + choose(h0, h1, h2) + words[start * 16 + cnt], 7);
	    cnt++;
	    h2 = rotateLeft(h2 + choose(h3, h0, h1) + words[start * 16 + cnt], 11);
	    cnt++;
	    h1 = rotateLeft(h1 + choose(h2, h3, h0) + words[start * 16 + cnt], 19);
	    cnt++;
        }
    }

    @Override
    final void round2(int start) {
        int y = 0;
        int cnt = 0;

        while (cnt < 4) {			// shifts 3, 5, 9, 13
	    h0 = rotateLeft(h0 + majority(h1, h2, h3) + words[start * 16 + y] + 0x5A827999, 3);
	    // After the 16th step y becomes 19, so cnt is bumped to 4 and the loop ends; every word is
	    // used exactly once.
	    y += 4;			// let y run down each column: 0, 4, 8, 12, then 1, 5, ...
	    if (y >= 16) {
		y = ++cnt;
	    }

	    h3 = rotateLeft(h3 + majority(h0, h1, h2) + words[start * 16 + y] + 0x5A827999, 5);
	    y += 4;
	    if (y >= 16) {
		y = ++cnt;
	    }

	    h2 = rotateLeft(h2 + majority(h3, h0, h1) + words[start * 16 + y] + 0x5A827999, 9);
	    y += 4;
	    if (y >= 16) {
		y = ++cnt;
	    }

	    h1 = rotateLeft(h1 + majority(h2, h3, h0) + words[start * 16 + y] + 0x5A827999, 13);
	    y += 4;
	    if (y >= 16) {
		y = ++cnt;
	    }
        }
    }

    @Override
    final void round3(int start) {
        // Starting each pass at 0, 2, 1, 3 and adding offsets 8, 4, 12 visits words 0,8,4,12,
        // 2,10,6,14, 1,9,5,13, 3,11,7,15.
        int[] columns = {0, 2, 1, 3};
        int cnt = 0;

        while (cnt < 4) {			// shifts 3, 9, 11, 15
            int y = columns[cnt];	// words in order 0, 8, 4, 12, 2, 10, 6, 14, ...
            h0 = rotateLeft(h0 + (h1 ^ h2 ^ h3) + words[start * 16 + y] + 0x6ED9EBA1, 3);
	    h3 = rotateLeft(h3 + (h0 ^ h1 ^ h2) + words[start * 16 + y + 8] + 0x6ED9EBA1, 9);
	    h2 = rotateLeft(h2 + (h3 ^ h0 ^ h1) + words[start * 16 + y + 4] + 0x6ED9EBA1, 11);
	    h1 = rotateLeft(h1 + (h2 ^ h3 ^ h0) + words[start * 16 + y + 12] + 0x6ED9EBA1, 15);
	    cnt++;
	}
    }

    @Override
    final void round4(int start) {
        // Only prints a message; no register is changed.
        System.out.println(" must be md5, in round4!");
    }
}
