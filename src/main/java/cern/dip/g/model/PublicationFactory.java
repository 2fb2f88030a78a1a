package cern.dip.g.model;

/**
 * Creates and removes the publications of publication definitions.
 */
public interface PublicationFactory<P extends Publication, D extends PublicationDefinition> {
	public P createPublication(D publicationDefinition);

	public boolean removePublication(P publication);
}
