/*
 * Accepts a password only when it has at least eight characters and at least one digit anywhere.
 */
package com.calvitra.password.validator;

import java.util.regex.Pattern;

public class DocsPasswordValidator implements PasswordValidator {

	@Override
	public boolean verifyPassword(String password) {
		boolean isGreaterThan7Characters = password.length() > 7;
		boolean hasAtLeastOneNumber = Pattern.compile("\\d").matcher(password).find();

		return isGreaterThan7Characters && hasAtLeastOneNumber;
	}
}
