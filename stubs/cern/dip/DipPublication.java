/*
 * Stand-in for the DIP middleware, which no registry serves: topics live in this JVM only.
 */
package cern.dip;

/**
 * Sends each value to every subscription of its topic, synchronously, with the quality set last;
 * setting the quality sends the last value again with that quality.
 */
public class DipPublication {
	final String m_topicName;
	DipData m_lastData;

	DipPublication(String topicName) {
		m_topicName = topicName;
	}

	public String getTopicName() {
		return m_topicName;
	}

	public void send(DipData data, DipTimestamp time) throws DipException {
		publish(data.copy(DipData.QUALITY_GOOD, time));
	}

	public void setQualityBad(String reason) throws DipException {
		if (m_lastData != null) {
			publish(m_lastData.copy(DipData.QUALITY_BAD, m_lastData.m_time));
		}
	}

	public void setQualityUncertain(String reason) throws DipException {
		if (m_lastData != null) {
			publish(m_lastData.copy(DipData.QUALITY_UNCERTAIN, m_lastData.m_time));
		}
	}

	private synchronized void publish(DipData data) {
		m_lastData = data;
		for (DipSubscription subscription : DipFactory.subscriptionsOf(m_topicName)) {
			subscription.m_listener.handleMessage(subscription, data);
		}
	}
}
