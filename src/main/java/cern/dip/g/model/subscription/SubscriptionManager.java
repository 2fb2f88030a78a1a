package cern.dip.g.model.subscription;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;

import java.util.List;

/**
 * Hands the events of the subscriptions of publication definitions to their listeners.
 */
public interface SubscriptionManager {
	public void addSubscriptionEventListener(SubscriptionEventListener listener, List<PublicationDefinition> pubDefinitions);

	public void removeSubscriptionEventListener(SubscriptionEventListener listener);

	public Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition);
}
