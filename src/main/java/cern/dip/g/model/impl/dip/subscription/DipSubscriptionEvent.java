/*
 * Binds the generic subscription event to DIP payloads, and maps the quality code of the DipData
 * payload to a SubscriptionStatusEnum.
 */
package cern.dip.g.model.impl.dip.subscription;

import cern.dip.DipData;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.publication.DipPublicationField;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

/**
 * Subscription event for DIP subscriptions.
 */
public class DipSubscriptionEvent
  extends SubscriptionEvent<DipData, DipGSubscription, DipPublicationField, DipPublicationDefinition>
{

  public DipSubscriptionEvent(SubscriptionEventTypeEnum eventType, DipGSubscription subscription,
      DipData payload)
  {
    super(eventType, subscription, payload);
  }

  public DipSubscriptionEvent(SubscriptionEventTypeEnum eventType, DipGSubscription subscription)
  {
    // Status events such as ACTIVATED and DISCONNECTED carry no payload, so getQuality is meant
    // only for events built with DipData.
    super(eventType, subscription, null);
  }

  public SubscriptionStatusEnum getQuality()
  {
    int dipQuality = getPayload().extractDataQuality();
    // Codes map -1 to INACTIVE, 0 to BAD and 1 to GOOD; 2 and any other value, say 5, give
    // UNCERTAIN.
    switch (dipQuality)
    {
      case -1:
        return SubscriptionStatusEnum.INACTIVE;
      case 0:
        return SubscriptionStatusEnum.BAD;
      case 1:
        return SubscriptionStatusEnum.GOOD;
      case 2:
        return SubscriptionStatusEnum.UNCERTAIN;
      default:
        return SubscriptionStatusEnum.UNCERTAIN;
    }
  }

}
