/*
 * Declares an empty public class that has no fields or methods.
 */
package jp.co.bramefen.talkspace;

public class SIPControllerJNI {
}
