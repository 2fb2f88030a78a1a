/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public class BadParameter extends DipException {
	public BadParameter(String message) {
		super(message);
	}
}
