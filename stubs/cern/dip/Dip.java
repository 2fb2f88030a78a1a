/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public class Dip {
	public static DipFactory create(String name) {
		return new DipFactory();
	}
}
