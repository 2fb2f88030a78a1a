/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public class DipTimestamp {
	long m_millis = System.currentTimeMillis();

	public long getAsMillis() {
		return m_millis;
	}
}
