/*
 * Hashes a password with BCrypt, generating a fresh salt at cost factor 12 on every call.
 */
package com.calvitra.password;

import org.springframework.security.crypto.bcrypt.BCrypt;

public class CryptUtil {

	public static String hashPassword(String userProvidedPassword) {
		String salt = BCrypt.gensalt(12);
		return BCrypt.hashpw(userProvidedPassword, salt);
	}
}
