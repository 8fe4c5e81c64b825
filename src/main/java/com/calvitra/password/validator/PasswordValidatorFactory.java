/*
 * Maps an app name, ignoring case, to a new validator; names other than DOCS and WRITER, including
 * null, yield null.
 */
package com.calvitra.password.validator;

public class PasswordValidatorFactory {

	public PasswordValidator getPasswordValidator (String app) {
		if ("DOCS".equalsIgnoreCase(app)) {
			return new DocsPasswordValidator();
		}
		return "WRITER".equalsIgnoreCase(app) ? new WriterPasswordValidator() : null;
	}
}
