package cern.dip.g.model.persistence;

/**
 * Reads the status of the contracts being monitored.
 */
public interface ContractStatusDao {
}
