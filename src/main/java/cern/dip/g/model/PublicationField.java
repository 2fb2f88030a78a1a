package cern.dip.g.model;

/**
 * One named field of a publication.
 */
public interface PublicationField {
	public String getName();
}
