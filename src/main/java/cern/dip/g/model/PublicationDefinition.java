package cern.dip.g.model;

import cern.dip.g.model.contract.ContractVersion;

import java.util.List;

/**
 * Describes a publication by name, with its fields and the contract that names it.
 */
public interface PublicationDefinition<F extends PublicationField> {
	public String getName();

	public List<F> getFields();

	public ContractVersion getParentContract();
}
