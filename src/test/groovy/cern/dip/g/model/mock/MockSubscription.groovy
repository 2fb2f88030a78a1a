/*
 * A subscription that no middleware backs: the test sets its publication definition and fires its
 * events by hand.
 */
package cern.dip.g.model.mock

import cern.dip.g.model.PublicationDefinition
import cern.dip.g.model.Subscription
import cern.dip.g.model.subscription.SubscriptionEventListener

class MockSubscription implements Subscription<SubscriptionEventListener> {
    PublicationDefinition publicationDefinition
    List<SubscriptionEventListener> listeners = []

    void addSubscriptionEventListener(SubscriptionEventListener listener) {
        listeners << listener
    }

    void removeSubscriptionEventListener(SubscriptionEventListener listener) {
        listeners.remove(listener)
    }
}
