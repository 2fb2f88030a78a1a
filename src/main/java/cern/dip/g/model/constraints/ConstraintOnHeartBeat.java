package cern.dip.g.model.constraints;

import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.violations.Violation;

import java.util.Collections;
import java.util.List;

/**
 * Reports a violation when two data updates of the publication come further apart than the rate,
 * in milliseconds. The time of the last update is kept as a constraint attribute of the session.
 */
public class ConstraintOnHeartBeat extends SubscriptionBasedConstraint<SubscriptionEvent> {
	static final String LAST_UPDATE = "lastUpdate";
	long m_rate;

	public long getRate() {
		return m_rate;
	}

	public void setRate(long rate) {
		m_rate = rate;
	}

	public List<Violation> applyConstraint(ContractMonitoringSession session, SubscriptionEvent event) {
		if (!SubscriptionEventTypeEnum.DATA_UPDATED.equals(event.getEventType())) {
			return null;
		}
		long now = System.currentTimeMillis();
		Long lastUpdate = (Long) session.getConstraintAttribute(this, LAST_UPDATE);
		session.setConstraintAttribute(this, LAST_UPDATE, now);
		if (lastUpdate == null || now - lastUpdate <= m_rate) {
			return null;
		}
		return Collections.singletonList(new Violation(this, event.getSubscription(), "No data update of "
				+ getPublicationDefinition().getName() + " for " + (now - lastUpdate) + " ms, the rate is " + m_rate
				+ " ms", event));
	}
}
