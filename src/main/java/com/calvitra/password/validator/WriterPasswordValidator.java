package com.calvitra.password.validator;

/**
 * WRITER has no rule of its own, so it applies the DOCS rule.
 */
public class WriterPasswordValidator extends DocsPasswordValidator {
}
