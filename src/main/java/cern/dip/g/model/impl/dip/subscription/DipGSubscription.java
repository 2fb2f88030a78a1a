/*
 * Wraps one DIP subscription and relays its callbacks to SubscriptionEventListener objects as
 * DipSubscriptionEvent instances. The object is itself the DIP listener, so it is built first with
 * its publication definition, then registered with DIP, and then given the returned
 * DipSubscription handle. Message and exception callbacks check that handle by identity.
 * Connection, disconnection and data callbacks go to every listener in the order they were added,
 * and DIP exceptions go to an optional error handler.
 */
package cern.dip.g.model.impl.dip.subscription;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.impl.dip.DipErrorHandler;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.impl.dip.publication.DipPublicationField;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * A DIP subscription is a subscription for which the publication definition is
 * of type {@link DipPublicationDefinition}.
 */
public class DipGSubscription implements Subscription<SubscriptionEventListener>, DipSubscriptionListener {

	/**
	 * Handle returned by DIP for this wrapper; it is null until set, and message or exception
	 * callbacks carrying any other handle are rejected with IllegalStateException.
	 */
	DipSubscription m_dipSubscription;
	DipPublicationDefinition m_publicationDefinition;

  public DipSubscription getDipSubscription() {
		return m_dipSubscription;
	}

	public void setDipSubscription(DipSubscription dipSubscription) {
		this.m_dipSubscription = dipSubscription;
	}

	/**
	 * Listeners in the order added; a listener added twice is notified twice, and remove drops
	 * only its first occurrence.
	 */
	List<SubscriptionEventListener> m_listeners = new ArrayList<SubscriptionEventListener>();
	private DipErrorHandler m_errorHandler = null;

	public PublicationDefinition<DipPublicationField> getPublicationDefinition() {
		return m_publicationDefinition;
	}

	public DipGSubscription(DipPublicationDefinition publicationDef) {
		this.m_publicationDefinition = publicationDef;
	}

	public void setPublicationDefinition(PublicationDefinition publicationDef) {
		// A definition that is not a DipPublicationDefinition fails here with ClassCastException.
		this.m_publicationDefinition = ((DipPublicationDefinition) publicationDef);
	}

	public void addSubscriptionEventListener(SubscriptionEventListener sel) {
		m_listeners.add(sel);
	}

	public void removeSubscriptionEventListener(SubscriptionEventListener sel) {
		m_listeners.remove(sel);
	}

  public void connected(DipSubscription dipSubscription) {
    for (SubscriptionEventListener sel: m_listeners) {
      sel.onSubscriptionEvent(new DipSubscriptionEvent(SubscriptionEventTypeEnum.ACTIVATED, this));
    }
  }

	public void disconnected(DipSubscription dipSubscription, String reason) {
		for (SubscriptionEventListener sel : m_listeners) {
			// The reason string is not passed on, so listeners see only the DISCONNECTED type and
			// no payload.
			sel.onSubscriptionEvent(new DipSubscriptionEvent(
					SubscriptionEventTypeEnum.DISCONNECTED, this));
		}
	}

	public void handleException(DipSubscription dipSubscription, Exception exception) {
    if (dipSubscription != m_dipSubscription) {
      throw new IllegalStateException("DIPG : We are receiving events from another subscription !");
    }
    // Only DipException reaches the error handler, and it is dropped when no handler is set; any
    // other exception is rethrown wrapped in RuntimeException on the calling thread.
    if (exception instanceof DipException) {
      if (m_errorHandler != null) {
        m_errorHandler.handleException(this, exception);
      }
    }
    else {
      throw new RuntimeException(exception);
    }
	}

	public void handleMessage(DipSubscription dipSubscription, DipData dipData) {
    if (dipSubscription != m_dipSubscription) {
      throw new IllegalStateException("DIPG : We are receiving events from another subscription !");
    }
		for (SubscriptionEventListener sel : m_listeners) {
			// Data events carry the DipData payload, which DipSubscriptionEvent.getQuality reads.
			sel.onSubscriptionEvent(new DipSubscriptionEvent(
					SubscriptionEventTypeEnum.DATA_UPDATED, this, dipData));
		}
	}

	public void setErrorHandler(DipErrorHandler errorHandler) {
		this.m_errorHandler = errorHandler;
	}

}
