package cern.dip.g.model;

import cern.dip.g.model.subscription.SubscriptionEventListener;

/**
 * A subscription to one publication; its events go to the listeners added to it.
 */
public interface Subscription<L extends SubscriptionEventListener> {
	public PublicationDefinition getPublicationDefinition();

	public void addSubscriptionEventListener(L listener);

	public void removeSubscriptionEventListener(L listener);
}
