package cern.dip.g.model;

/**
 * A person named by a contract, known by the CCID.
 */
public interface Person {
	public String getCCID();
}
