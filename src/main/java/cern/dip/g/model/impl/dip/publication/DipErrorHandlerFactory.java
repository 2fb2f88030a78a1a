package cern.dip.g.model.impl.dip.publication;

import cern.dip.g.model.impl.dip.DipErrorHandler;

/**
 * Lets callers choose which handler each new DIP publication receives.
 */
public interface DipErrorHandlerFactory
{
	/***
	 * Returns the error handler to be passed to newly created DIP publications.
	 */
	public DipErrorHandler createInstance();
}
