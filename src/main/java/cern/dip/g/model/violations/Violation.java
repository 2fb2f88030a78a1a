package cern.dip.g.model.violations;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.subscription.SubscriptionEvent;

/**
 * A broken constraint, stamped with the time it was found, and the event that broke it, if any.
 */
public class Violation {
	Constraint m_constraint;
	Subscription m_subscription;
	String m_message;
	SubscriptionEvent m_event;
	long m_timestamp = System.currentTimeMillis();

	public Violation(Constraint constraint, Subscription subscription, String message, SubscriptionEvent event) {
		m_constraint = constraint;
		m_subscription = subscription;
		m_message = message;
		m_event = event;
	}

	public Constraint getConstraint() {
		return m_constraint;
	}

	public Subscription getSubscription() {
		return m_subscription;
	}

	public String getMessage() {
		return m_message;
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	/**
	 * The publication of a subscription-based constraint, null for any other.
	 */
	public PublicationDefinition getPublicationDefinition() {
		if (m_constraint instanceof SubscriptionBasedConstraint) {
			return ((SubscriptionBasedConstraint) m_constraint).getPublicationDefinition();
		}
		return null;
	}
}
