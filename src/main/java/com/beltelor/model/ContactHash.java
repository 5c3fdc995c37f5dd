/*
 * Wraps an MD5 digest of an address string as a value object that compares and hashes by the
 * digest bytes and prints them as Base64.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class ContactHash implements Serializable {
	
	private static final long serialVersionUID = -7946721629752578349L;

	private byte[] digest;

	public ContactHash(String phoneNumber) {
		this(addressToDigest(phoneNumber));
	}

	static byte[] addressToDigest(String phoneNumber) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so a given string yields the same digest
			// only where that charset is the same.
			return digest.digest(phoneNumber.getBytes());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public ContactHash(byte[] digest) {
		if (digest == null) {
			throw new NullPointerException();
		}
		// The array is kept as passed, and getDigest returns that same array, so equals and
		// hashCode follow its current contents.
		this.digest = digest;
	}
	
	public String toString() {
		return new Base64Encoder().encode(digest);
	}
	
	public boolean equals(Object o) {
		if (o != null && o instanceof ContactHash) {
			return Arrays.equals(((ContactHash) o).digest, digest);
		}
		return false;
	}
	
	public int hashCode() {
		return Arrays.hashCode(digest);
	}
	
	public byte[] getDigest() {
		return digest;
	}
}
