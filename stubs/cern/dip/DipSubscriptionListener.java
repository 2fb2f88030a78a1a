/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

public interface DipSubscriptionListener {
	public void connected(DipSubscription subscription);

	public void disconnected(DipSubscription subscription, String reason);

	public void handleException(DipSubscription subscription, Exception exception);

	public void handleMessage(DipSubscription subscription, DipData data);
}
