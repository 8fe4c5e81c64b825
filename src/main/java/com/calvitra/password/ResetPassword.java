/*
 * Command-line tool that checks a password against the rules of a named app and prints its BCrypt
 * hash. The first argument selects a validator through the factory, and the second is the
 * password; an unknown app or a rejected password prints an error and exits with status 1.
 */
package com.calvitra.password;

import com.calvitra.password.validator.PasswordValidator;
import com.calvitra.password.validator.PasswordValidatorFactory;

public class ResetPassword {

	public static void main (String[] args) {
		// Both arguments must be present, or the array access throws.
		String app = args[0];
		String passedInPassword = args[1];
		PasswordValidator passwordValidator = getPasswordValidator(app);
		if (passwordValidator == null) {
			System.out.println("ERROR: The app provided did not match. It must be 'DOCS' or 'WRITER'");
			System.exit(1);
		} else if (passwordValidator.verifyPassword(passedInPassword)) {
			String hashedPassword = CryptUtil.hashPassword(passedInPassword);
			System.out.println(hashedPassword);
		} else {
			System.out.println("ERROR: The password provided must match the requirements for the given app");
			System.exit(1);
		}
	}

	private static PasswordValidator getPasswordValidator(String appName) {
		PasswordValidatorFactory passwordValidatorFactory = new PasswordValidatorFactory();
		return passwordValidatorFactory.getPasswordValidator(appName);
	}
}
