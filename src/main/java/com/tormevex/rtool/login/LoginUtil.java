/*
 * Declares an empty class with no fields or methods.
 */
package com.tormevex.rtool.login;

public class LoginUtil {
}
