/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public interface DipPublicationErrorHandler {
	public void handleException(DipPublication publication, DipException ex);
}
