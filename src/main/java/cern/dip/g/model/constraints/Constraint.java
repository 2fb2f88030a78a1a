package cern.dip.g.model.constraints;

import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.violations.Violation;

import java.util.List;

/**
 * A rule of a contract, applied within a monitoring session to an event of type E. Returns the
 * violations found, or null or an empty list when the rule is kept.
 */
public interface Constraint<E> {
	public String getName();

	public List<Violation> applyConstraint(ContractMonitoringSession session, E event);
}
