package cern.dip.g.model.contract;

import cern.dip.g.model.violations.Violation;

import java.util.List;

/**
 * Told of the violations that a monitoring session finds.
 */
public interface ContractMonitoringEventListener {
	public void onViolationsFound(List<Violation> violations);
}
