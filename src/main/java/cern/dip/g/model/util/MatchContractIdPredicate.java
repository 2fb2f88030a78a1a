package cern.dip.g.model.util;

import cern.dip.g.model.contract.ContractVersion;

import org.apache.commons.collections.Predicate;

/**
 * Matches contracts by the contract id and (optionally) by version number.
 */
public class MatchContractIdPredicate implements Predicate {
	
	/**
	 * Must be non-null, since equals is called on it.
	 */
	String m_contractId;
	Integer m_version;
	
	/**
	 * Constructs a new predicate matching contract id and (optionally) version.
	 * @param contractId
	 * @param version or null - no version matching (any contract with the id will match);
	 * if version set, both id and version have to match
	 */
	public MatchContractIdPredicate(String contractId, Integer version) {
		m_contractId = contractId;
		m_version = version;	
	}

	/**
	 * Expects a ContractVersion; any other object raises ClassCastException.
	 */
	public boolean evaluate(Object object) {
		ContractVersion c = (ContractVersion)object;
		if (m_version == null)
			return m_contractId.equals(c.getContractId());
		else {
			// With a version set, id "A" and version 2 match only contracts "A" at version 2.
			if ((m_contractId.equals(c.getContractId()))
				&& m_version.equals(c.getVersionSequenceNumber()) ) {
					return true;
				}
			else
				return false;
		}			
	}
}
