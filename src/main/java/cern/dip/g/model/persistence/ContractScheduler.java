package cern.dip.g.model.persistence;

/**
 * Chooses the contracts to monitor and starts their monitoring.
 */
public interface ContractScheduler {
}
