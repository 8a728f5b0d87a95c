/*
 * Holds the standard 64-character Base64 alphabet and its '=' pad character.
 */
package app.crypto;

public class Base64Constants {

	public static String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	public static char BASE64_PAD = '=';
}
