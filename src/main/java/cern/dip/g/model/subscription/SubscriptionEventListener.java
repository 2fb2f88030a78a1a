package cern.dip.g.model.subscription;

/**
 * Receives the events of subscriptions.
 */
public interface SubscriptionEventListener<E extends SubscriptionEvent> {
	public void onSubscriptionEvent(E subscriptionEvent);
}
