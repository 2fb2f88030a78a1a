package cern.dip.g.model.persistence;

import cern.dip.g.model.violations.Violation;

import java.util.List;

/**
 * Keeps violations, read back as rows of type R.
 */
public interface ViolationDao<R> {
	public void logViolations(List<Violation> violations);
}
