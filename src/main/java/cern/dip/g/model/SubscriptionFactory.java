package cern.dip.g.model;

/**
 * Creates and removes the subscriptions of publication definitions.
 */
public interface SubscriptionFactory<S extends Subscription, D extends PublicationDefinition> {
	public S createSubscription(D publicationDefinition);

	public boolean removeSubscription(S subscription);
}
