package cern.dip.g.model.constraints;

import cern.dip.g.model.contract.ContractMonitoringSession;

/**
 * A constraint applied by the session's timer: first after the grace period, then every refresh
 * rate, both in milliseconds.
 */
public interface TimeBasedConstraint extends Constraint<ContractMonitoringSession> {
	public long getGracePeriod();

	public long getRefreshRate();
}
