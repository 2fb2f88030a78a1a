package cern.dip.g.model.persistence;

import cern.dip.g.model.contract.ContractVersion;

/**
 * Keeps contract versions and their publication definitions.
 */
public interface ContractDao {
	public void saveContractVersion(ContractVersion contractVersion);

	public Integer getPublicationDefId(String contractVerId, String publicationName);
}
