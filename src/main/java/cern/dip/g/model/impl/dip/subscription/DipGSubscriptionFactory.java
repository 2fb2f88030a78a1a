/*
 * Creates DipGSubscription wrappers bound to one DIP factory, and destroys their DIP subscriptions
 * on request. The DIP factory is created for a server name and DNS node when this factory is
 * constructed. Every wrapper gets the same error handler, which only logs at debug level.
 * DipException from DIP is rethrown as RuntimeException.
 */
package cern.dip.g.model.impl.dip.subscription;

import cern.dip.Dip;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipSubscription;
import cern.dip.g.model.SubscriptionFactory;
import cern.dip.g.model.impl.dip.DipErrorHandler;
import cern.dip.g.model.impl.dip.publication.DipErrorHandlerFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;

import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link SubscriptionFactory} for DIP subscriptions.
 */
public class DipGSubscriptionFactory implements
		SubscriptionFactory<DipGSubscription, DipPublicationDefinition> {

	DipFactory m_df;

	/**
	 * createInstance returns one shared handler rather than a new one per call.
	 */
	DipErrorHandlerFactory m_errorHandlerFactory = new DipErrorHandlerFactory() {

		DipErrorHandler m_errorHandler = new DipErrorHandler() {

			public void handleException(DipGSubscription subscription,
					Throwable t) {
				LogFactory.getLog(DipGSubscriptionFactory.class).debug(
						subscription.getPublicationDefinition().getName(), t);
			}

			public void handleException(DipPublication publication,
					DipException ex) {
				LogFactory.getLog(DipGSubscriptionFactory.class).debug(
						publication.getTopicName(), ex);
			}

		};

		public DipErrorHandler createInstance() {
			return m_errorHandler;
		}
	};

	public DipGSubscriptionFactory() {
		// Defaults are server name localDipServer and DNS node localhost.
		this("localDipServer", "localhost");
	}

	public DipGSubscriptionFactory(String dipServerName) {
		this(dipServerName, "localhost");
	}

	public DipGSubscriptionFactory(String dipServerName, String dnsNode) {
		this.m_df = Dip.create(dipServerName);
		this.m_df.setDNSNode(dnsNode);
	}

  public DipGSubscription createSubscription(DipPublicationDefinition publicationDef) {

    try {
      DipGSubscription dipGSub = new DipGSubscription(publicationDef);
      dipGSub.setErrorHandler(m_errorHandlerFactory.createInstance());
      // The wrapper is registered as the DIP listener under the publication name, and only
      // afterwards receives the returned handle.
      DipSubscription dipSub = m_df.createDipSubscription(publicationDef.getName(), dipGSub);
      dipGSub.setDipSubscription(dipSub);
      return dipGSub;
    } catch (DipException de) {
      throw new RuntimeException(de);
    }

  }

	public boolean removeSubscription(DipGSubscription subscription) {

    try {
      // A null handle means nothing was registered, so false is returned without calling DIP.
      if (subscription.m_dipSubscription == null) {
        return false;
      } else {
        m_df.destroyDipSubscription(subscription.m_dipSubscription);
        return true;
      }
    } catch (DipException de) {
      throw new RuntimeException(de);
    }

  }
}
