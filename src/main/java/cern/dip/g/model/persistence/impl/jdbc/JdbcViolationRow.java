/*
 * Holds one violation as a query reads it back. The id, constraint name, constraint type and time
 * are written through setters only, while the contract id and the message can also be read.
 */
package cern.dip.g.model.persistence.impl.jdbc;

/**
 * One row of violation_fact.
 */
public class JdbcViolationRow {
	long m_id;
	String m_constraintName;
	String m_constraintType;
	/**
	 * Milliseconds since the epoch; the tests match it to the violation_date column, time of day
	 * included.
	 */
	long m_timestamp;
	String m_contractId;
	String m_violationMessage;

	public void setId(long id) {
		m_id = id;
	}

	public void setConstraintName(String constraintName) {
		m_constraintName = constraintName;
	}

	public void setConstraintType(String constraintType) {
		m_constraintType = constraintType;
	}

	public void setTimestamp(long timestamp) {
		m_timestamp = timestamp;
	}

	public String getContractId() {
		return m_contractId;
	}

	public void setContractId(String contractId) {
		m_contractId = contractId;
	}

	public String getViolationMessage() {
		return m_violationMessage;
	}

	public void setViolationMessage(String violationMessage) {
		m_violationMessage = violationMessage;
	}
}
