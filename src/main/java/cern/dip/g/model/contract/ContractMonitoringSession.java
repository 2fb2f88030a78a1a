/*
 * Constraints use this to see the running monitoring: the current status and the subscription of
 * each of the contract's publications. It also stores values for each constraint under a name,
 * such as the last update time that ConstraintOnHeartBeat keeps between events.
 */
package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

/**
 * The monitoring of one contract, as its constraints see it.
 */
public interface ContractMonitoringSession {
	public SubscriptionStatusEnum getSubscriptionStatus(PublicationDefinition def);

	public void setConstraintAttribute(Constraint c, String attributeName, Object value);

	public Object getConstraintAttribute(Constraint c, String attributeName);

	public Subscription getSubscription(PublicationDefinition publicationDefinition);
}
