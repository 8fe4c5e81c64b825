/*
 * Contract for app-specific password rules, where true means acceptable.
 */
package com.calvitra.password.validator;

public interface PasswordValidator {
	boolean verifyPassword(String password);
}
