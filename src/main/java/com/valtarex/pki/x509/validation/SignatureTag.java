/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valtarex.pki.x509.validation;

class SignatureTag
{}
