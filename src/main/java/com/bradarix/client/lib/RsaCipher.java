/*
 * Encrypts a string with one fixed RSA public key stored as Base64 X.509 data, through the Bouncy
 * Castle provider. The static block registers that provider under the name "BC" before any method
 * runs, and every key and cipher lookup names it. encrypt turns the text into UTF-8 bytes,
 * rebuilds the key on each call with loadPublicKey, applies raw RSA with no padding in transform,
 * and returns the ciphertext as a Base64 string.
 */
package com.bradarix.client.lib;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

final class RsaCipher {

	/**
	 * These three fields are set once, in the static block below, and are only read afterwards.
	 */
	private static String algorithm;
	private static String provider;
	private static String publicKeyBase64;
	static {
		Security.addProvider(new BouncyCastleProvider());
		algorithm = "RSA";
		provider = "BC";
		publicKeyBase64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyGsAYf0o+CXsaUV8YiHQ++niV5twH9hFeuDzukewTXNvEDLQi6cUAn0AKbZHozUf/O/k5aFu+Pek6HeuyU+RSsYl2pFzzBvS4dBHaCPZwSishPcutcdd6g9ImTJykeG51QsmYVUDRt+dYjiw1CTUBi9QP3dar/XajN3NLuahDF10aUBbulvEmFIrEke3EspsCRyy+07LrJRgXHRZNd9Laeb6+JQW/qE78ak8fjLsiK9Kt7KdwDEdlg7n54q1mGG+FXTE3MtvXlT/d/ZyR6uTTXi8pwfa7B470id5H/JXgpcict7F8tkoRBSSkEeatcYVq3oupcB20qJCZnaZyx9XdwIDAQAB";
	}

	/**
	 * Returns null whenever transform returns null; otherwise the result is the Base64 text of a
	 * single RSA block.
	 */
	static String encrypt(String text) throws UnsupportedEncodingException {
		byte[] cipher = transform(text.getBytes("UTF-8"), loadPublicKey(),
				"RSA/None/NoPadding");
		String result = null;
		if (cipher != null) {
			result = new String(Base64.encode(cipher), "UTF-8");
		}
		return result;
	}

	/**
	 * Decodes the stored key on each call; any failure, such as a bad encoding or an unknown
	 * provider, is rethrown as IllegalArgumentException carrying only the original message.
	 */
	private static PublicKey loadPublicKey() {
		byte[] decoded = Base64.decode(publicKeyBase64);
		try {
			return KeyFactory.getInstance(algorithm, provider).generatePublic(
					new X509EncodedKeySpec(decoded));
		} catch (Throwable currentThrowable) {
			throw new IllegalArgumentException(
					currentThrowable.getMessage());
		}
	}

	/**
	 * Returns null when the text or key is null, when cipher lookup or init throws one of the
	 * caught exceptions, or when doFinal reports a block-size or padding error.
	 */
	private static byte[] transform(byte[] text, PublicKey pkey,
			String transformation) {
		byte[] result = null;
		if ((text != null) && (pkey != null)) {
			try {
				Cipher cipher = Cipher
						.getInstance(transformation, provider);
				cipher.init(Cipher.ENCRYPT_MODE, pkey);
				if (cipher != null)
					try {
						result = cipher.doFinal(text);
					} catch (IllegalBlockSizeException e) {
					} catch (BadPaddingException e) {
					}
			} catch (NoSuchAlgorithmException e) {
				result = null;
			} catch (NoSuchProviderException e) {
				result = null;
			} catch (NoSuchPaddingException e) {
				result = null;
			} catch (InvalidKeyException e) {
				result = null;
			}
		}
		return result;
	}
}
