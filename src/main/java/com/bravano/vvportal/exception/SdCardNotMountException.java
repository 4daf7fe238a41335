/*
 * Thrown by FileTool.getSubtitleFile when external storage is not mounted.
 */
package com.bravano.vvportal.exception;

public class SdCardNotMountException extends Exception {
}
