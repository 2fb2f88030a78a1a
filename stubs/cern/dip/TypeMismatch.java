/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public class TypeMismatch extends DipException {
	public TypeMismatch(String message) {
		super(message);
	}
}
