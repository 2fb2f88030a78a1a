/*
 * A bean for one contract's row in a status query. The constructor can fill it in full, or it can
 * be made empty and filled through its setters.
 */
package cern.dip.g.model.persistence;

/**
 * The status of one contract: its number of current violations and a status colour.
 */
public class ContractStatusRow {
	String m_contractId;
	int m_currentViolationsCount;
	/**
	 * In the tests, the status is "red" for a contract with a current violation and "green" for
	 * one without.
	 */
	String m_status;

	public ContractStatusRow() {
	}

	public ContractStatusRow(String contractId, int currentViolationsCount, String status) {
		m_contractId = contractId;
		m_currentViolationsCount = currentViolationsCount;
		m_status = status;
	}

	public String getContractId() {
		return m_contractId;
	}

	public void setContractId(String contractId) {
		m_contractId = contractId;
	}

	public int getCurrentViolationsCount() {
		return m_currentViolationsCount;
	}

	public void setCurrentViolationsCount(int currentViolationsCount) {
		m_currentViolationsCount = currentViolationsCount;
	}

	public String getStatus() {
		return m_status;
	}

	public void setStatus(String status) {
		m_status = status;
	}
}
