/*
 * Carries an event's type, its subscription and its payload. The publication definition is read
 * through the subscription, and the subclass supplies the quality. The constraints shown act only
 * on DATA_UPDATED events.
 */
package cern.dip.g.model.subscription;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.PublicationField;
import cern.dip.g.model.Subscription;

/**
 * An event of a subscription, with its payload P; the quality is given by the subclass.
 */
public abstract class SubscriptionEvent<P, S extends Subscription, F extends PublicationField, D extends PublicationDefinition<F>> {
	SubscriptionEventTypeEnum m_eventType;
	S m_subscription;
	P m_payload;

	public SubscriptionEvent(SubscriptionEventTypeEnum eventType, S subscription, P payload) {
		m_eventType = eventType;
		m_subscription = subscription;
		m_payload = payload;
	}

	public SubscriptionEventTypeEnum getEventType() {
		return m_eventType;
	}

	public S getSubscription() {
		return m_subscription;
	}

	public P getPayload() {
		return m_payload;
	}

	@SuppressWarnings("unchecked")
	public D getPublicationDefinition() {
		// The cast to D is unchecked, so a definition of another type fails only where the caller
		// uses it as D. A null subscription throws NullPointerException here.
		return (D) m_subscription.getPublicationDefinition();
	}

	public abstract SubscriptionStatusEnum getQuality();
}
