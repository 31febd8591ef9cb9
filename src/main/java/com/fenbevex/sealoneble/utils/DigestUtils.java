package com.fenbevex.sealoneble.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
	private final byte[] serial = new byte[8];
	private String code;

	public DigestUtils(byte[] serial) {
		System.arraycopy(serial, 0, this.serial, 0, 8);
	}

	/**
	 * Create a code for visual verification
	 *
	 * @param serial 8 bytes
	 * @return a nice looking code used for graphical verification
	 * @throws NoSuchAlgorithmException if the algorithm for hashing can not be created
	 */
	public static String computeCode(byte[] serial) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] hash = md.digest(serial);

		// 8 bytes of the serial followed by the first 2 bytes of its hash
		byte[] codeBytes = new byte[10];
		codeBytes[0] = serial[0];
		codeBytes[1] = serial[1];
		codeBytes[2] = serial[2];
		codeBytes[3] = serial[3];
		codeBytes[4] = serial[4];
		codeBytes[5] = serial[5];
		codeBytes[6] = serial[6];
		codeBytes[7] = serial[7];
		codeBytes[8] = hash[0];
		codeBytes[9] = hash[1];

		StringBuilder code = new StringBuilder();
		// change base to base32 using [0-9 A-Z] but skipping I,M,O,W;
		// each byte is XORed with its index first
		int currentValue = 0;
		int bitsInCurrentValue = 0;
		int currentByte = 0;
		for (int i = 0; i < 17; i++) {
			if (bitsInCurrentValue < 5) {
				currentValue |= (codeBytes[currentByte] & 0xff ^ currentByte) << bitsInCurrentValue;
				currentByte++;
				bitsInCurrentValue += 8;
			}
			code.append("0123456789ABCDEFGHJKLNPQRSTUVXYZ".charAt(currentValue & 31));
			currentValue >>= 5;
			bitsInCurrentValue -= 5;
			if (4 == i || 10 == i) {
				code.append("-");
				i++;
			}
		}

		return code.toString();
	}

	public String getCode() throws NoSuchAlgorithmException {
		if (code == null) {
			code = computeCode(serial);
		}

		return code;
	}
}
