/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates publications and subscriptions on the topics of this JVM. A subscription is told that it
 * is connected while a publication of its topic exists, and disconnected when that is destroyed.
 */
public class DipFactory {
	static final Map<String, DipPublication> s_publications = new HashMap<String, DipPublication>();
	static final Map<String, List<DipSubscription>> s_subscriptions = new HashMap<String, List<DipSubscription>>();

	/**
	 * The node is ignored in this stub, whereas the real factory uses it to locate the name server
	 * through which publications are found.
	 */
	public void setDNSNode(String dnsNode) {
	}

	public DipData createDipData() {
		return new DipData();
	}

	/**
	 * The error handler is ignored here and never called, unlike the real factory, which reports
	 * publication errors to it.
	 */
	public DipPublication createDipPublication(String topicName, DipPublicationErrorHandler errorHandler)
			throws DipException {
		DipPublication publication = new DipPublication(topicName);
		synchronized (s_publications) {
			s_publications.put(topicName, publication);
		}
		for (DipSubscription subscription : subscriptionsOf(topicName)) {
			subscription.m_listener.connected(subscription);
		}
		return publication;
	}

	public void destroyDipPublication(DipPublication publication) throws DipException {
		synchronized (s_publications) {
			s_publications.remove(publication.m_topicName);
		}
		for (DipSubscription subscription : subscriptionsOf(publication.m_topicName)) {
			subscription.m_listener.disconnected(subscription, "Publication destroyed");
		}
	}

	public DipSubscription createDipSubscription(String topicName, DipSubscriptionListener listener)
			throws DipException {
		DipSubscription subscription = new DipSubscription(topicName, listener);
		boolean published;
		synchronized (s_publications) {
			if (!s_subscriptions.containsKey(topicName)) {
				s_subscriptions.put(topicName, new ArrayList<DipSubscription>());
			}
			s_subscriptions.get(topicName).add(subscription);
			published = s_publications.containsKey(topicName);
		}
		if (published) {
			listener.connected(subscription);
		}
		return subscription;
	}

	public void destroyDipSubscription(DipSubscription subscription) throws DipException {
		synchronized (s_publications) {
			s_subscriptions.get(subscription.m_topicName).remove(subscription);
		}
	}

	static List<DipSubscription> subscriptionsOf(String topicName) {
		synchronized (s_publications) {
			List<DipSubscription> subscriptions = s_subscriptions.get(topicName);
			return subscriptions == null ? new ArrayList<DipSubscription>() : new ArrayList<DipSubscription>(subscriptions);
		}
	}
}
