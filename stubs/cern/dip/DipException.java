/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public class DipException extends Exception {
	public DipException(String message) {
		super(message);
	}
}
