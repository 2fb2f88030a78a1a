package cern.dip.g.model.impl.dip;

import cern.dip.DipPublicationErrorHandler;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;

/**
 * One callback object receives errors from both publications and subscriptions.
 */
public interface DipErrorHandler extends DipPublicationErrorHandler{

	/***
	 * Informs about an error that occurred for the given subscription.
	 */
	public void handleException(DipGSubscription subscription, Throwable t);
}
