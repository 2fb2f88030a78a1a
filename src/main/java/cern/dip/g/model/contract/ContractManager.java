package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.subscription.SubscriptionEventListener;

import java.util.List;

/**
 * Starts the monitoring of contracts and gives the subscriptions of their publications.
 */
public interface ContractManager {
	public void activateContractMonitoring(List<ContractVersion> contracts,
			List<ContractMonitoringEventListener> contractMonitoringEventlisteners,
			List<SubscriptionEventListener> subscriptionEventListeners);

	public Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition);
}
