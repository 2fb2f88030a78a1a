/*
 * Holds the publication definition a subclass reports on and builds the constraint's name from the
 * class's simple name, so a ConstraintOnHeartBeat on "dip/x/a1" is named "ConstraintOnHeartBeat on
 * dip/x/a1".
 */
package cern.dip.g.model.constraints;

import cern.dip.g.model.PublicationDefinition;

/**
 * A constraint bound to one publication definition of its contract.
 */
public abstract class SubscriptionBasedConstraint<E> implements Constraint<E> {
	PublicationDefinition m_publicationDefinition;

	public PublicationDefinition getPublicationDefinition() {
		return m_publicationDefinition;
	}

	public void setPublicationDefinition(PublicationDefinition publicationDefinition) {
		m_publicationDefinition = publicationDefinition;
	}

	public String getName() {
		// This reads the definition, so it throws NullPointerException until
		// setPublicationDefinition has been called.
		return getClass().getSimpleName() + " on " + m_publicationDefinition.getName();
	}
}
