// Stand-in for the repository common library: obfuscates stored passwords (AES with a fixed key, as base64 text); it is not meant to be secure.
package com.ibm.team.repository.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ObfuscationHelper {
	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("repository client password obfuscation".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"); //$NON-NLS-1$
	}

	/** @return the obfuscated bytes, as ASCII text */
	public static byte[] encrypt(byte[] bytes) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
		cipher.init(Cipher.ENCRYPT_MODE, key());
		return Base64.getEncoder().encode(cipher.doFinal(bytes));
	}

	/** @param bytes bytes made by {@link #encrypt(byte[])} */
	public static byte[] decrypt(byte[] bytes) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding"); //$NON-NLS-1$
		cipher.init(Cipher.DECRYPT_MODE, key());
		try {
			return cipher.doFinal(Base64.getDecoder().decode(bytes));
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
	}
}
