/*
 * A subscription event built by a test, always of GOOD quality.
 */
package cern.dip.g.model.mock

import cern.dip.g.model.subscription.SubscriptionEvent
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum
import cern.dip.g.model.subscription.SubscriptionStatusEnum

class MockSubscriptionEvent extends SubscriptionEvent {
    MockSubscriptionEvent(SubscriptionEventTypeEnum eventType, MockSubscription subscription, Object payload) {
        super(eventType, subscription, payload)
    }

    SubscriptionStatusEnum getQuality() {
        SubscriptionStatusEnum.GOOD
    }
}
