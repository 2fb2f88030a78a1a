/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

/**
 * One subscriber of a topic; the topic's data goes to its listener.
 */
public class DipSubscription {
	final String m_topicName;
	final DipSubscriptionListener m_listener;

	DipSubscription(String topicName, DipSubscriptionListener listener) {
		m_topicName = topicName;
		m_listener = listener;
	}
}
