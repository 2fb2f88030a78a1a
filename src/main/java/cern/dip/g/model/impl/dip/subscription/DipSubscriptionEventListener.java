package cern.dip.g.model.impl.dip.subscription;

import cern.dip.g.model.subscription.SubscriptionEventListener;

/**
 * Subscription event listener that listens to the subscriptions events of DIP subscriptions.
 */
public interface DipSubscriptionEventListener extends SubscriptionEventListener<DipSubscriptionEvent>
{

}
