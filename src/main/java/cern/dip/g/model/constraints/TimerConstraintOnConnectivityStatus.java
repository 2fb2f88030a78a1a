/*
 * Checked by the session's timer, not by subscription events. Each run reads the session's status
 * of the bound publication and compares it with the desired status, which is GOOD unless set
 * otherwise. The timer is set up through getGracePeriod and getRefreshRate, and both return the
 * refresh rate.
 */
package cern.dip.g.model.constraints;

import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;
import cern.dip.g.model.violations.Violation;

import java.util.Collections;
import java.util.List;

/**
 * On each timer run, reports a violation when the session's status of the publication is not the
 * desired one. The first run waits one refresh rate.
 */
public class TimerConstraintOnConnectivityStatus extends SubscriptionBasedConstraint<ContractMonitoringSession>
		implements TimeBasedConstraint {
	SubscriptionStatusEnum m_desiredConnectivityStatus = SubscriptionStatusEnum.GOOD;
	long m_refreshRate;

	public SubscriptionStatusEnum getDesiredConnectivityStatus() {
		return m_desiredConnectivityStatus;
	}

	public void setDesiredConnectivityStatus(SubscriptionStatusEnum desiredConnectivityStatus) {
		m_desiredConnectivityStatus = desiredConnectivityStatus;
	}

	public long getRefreshRate() {
		return m_refreshRate;
	}

	public void setRefreshRate(long refreshRate) {
		m_refreshRate = refreshRate;
	}

	public long getGracePeriod() {
		// With a refresh rate of 5000 ms, the first check runs 5000 ms after the start and then
		// every 5000 ms.
		return m_refreshRate;
	}

	public List<Violation> applyConstraint(ContractMonitoringSession session, ContractMonitoringSession context) {
		SubscriptionStatusEnum status = session.getSubscriptionStatus(getPublicationDefinition());
		// Because equals is called on the desired status, a null status from the session leads to
		// a violation whose message reads "is null".
		if (m_desiredConnectivityStatus.equals(status)) {
			return null;
		}
		// The violation carries the session's subscription of the publication and no event,
		// because the check ran on the timer and no subscription event started it.
		return Collections.singletonList(new Violation(this, session.getSubscription(getPublicationDefinition()),
				"Status of " + getPublicationDefinition().getName() + " is " + status + ", required "
						+ m_desiredConnectivityStatus, null));
	}
}
