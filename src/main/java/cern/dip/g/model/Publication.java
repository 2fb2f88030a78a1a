package cern.dip.g.model;

/**
 * A publication that sends its payloads to the server.
 */
public interface Publication<T> {
	public void updateOnServer(T payload);
}
