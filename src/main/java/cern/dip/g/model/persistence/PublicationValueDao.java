package cern.dip.g.model.persistence;

import java.util.Iterator;

/**
 * Keeps the values of publications.
 */
public interface PublicationValueDao<R extends PublicationValueRow> {
	public void logValues(Iterator<R> values);
}
