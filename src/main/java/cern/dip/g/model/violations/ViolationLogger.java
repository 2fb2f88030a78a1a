/*
 * Receives the violations a monitoring session finds and passes each list to the DAO given to
 * setViolationDao, which must be called before the first list arrives.
 */
package cern.dip.g.model.violations;

import cern.dip.g.model.contract.ContractMonitoringEventListener;
import cern.dip.g.model.persistence.ViolationDao;

import java.util.List;

/**
 * Hands each list of violations found to its ViolationDao.
 */
public class ViolationLogger implements ContractMonitoringEventListener {
	ViolationDao m_violationDao;

	public void setViolationDao(ViolationDao violationDao) {
		m_violationDao = violationDao;
	}

	public void onViolationsFound(List<Violation> violations) {
		// The list is passed on as received, with no check for null or empty.
		m_violationDao.logViolations(violations);
	}
}
