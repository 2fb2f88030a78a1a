/*
 * Buffers subscription data updates in memory and writes them in batches to a PublicationValueDao
 * from a timer thread. Between flushes, only the newest DATA_UPDATED event per publication
 * definition is kept. As a result, several updates of one publication inside one interval become a
 * single value. Subclasses turn the buffered events into rows of type R for the dao, and the dao
 * and interval must be set before init starts the timer.
 */
package cern.dip.g.model.persistence;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.LogFactory;

public abstract class AbstractBufferedSubscriptionEventLogger<R extends PublicationValueRow> implements
		SubscriptionEventListener {

	PublicationValueDao m_publicationValueDao;

  String m_agentName;

  public String getAgentName() {
    return m_agentName;
  }

  public void setAgentName(String agentName) {
    this.m_agentName = agentName;
  }

  public void setPublicationValueDao(PublicationValueDao publicationValueDao) {
		this.m_publicationValueDao = publicationValueDao;
	}

	Map<PublicationDefinition, SubscriptionEvent> m_valuesBuffer = new HashMap<PublicationDefinition, SubscriptionEvent>();
	Timer m_timer = new Timer();
	/**
	 * Milliseconds between flushes and also the delay before the first one; it is read only when
	 * init schedules the task, so later changes have no effect.
	 */
	Long m_flushInterval = 2000L;

	public void setFlushInterval(Long flushInterval) {
		this.m_flushInterval = flushInterval;
	}

	public void init() {
		m_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A failed write is logged, so the timer thread lives on for the next flush.
				try {
					flushValuesToDao();
				} catch (Throwable t) {
					LogFactory.getLog(getClass()).error("Publication values could not be logged", t);
				}
			}
		}, m_flushInterval, m_flushInterval);
	}

	public void onSubscriptionEvent(SubscriptionEvent subscriptionEvent) {
		// Status events such as ACTIVATED or DISCONNECTED are not buffered.
		if (SubscriptionEventTypeEnum.DATA_UPDATED.equals(subscriptionEvent
				.getEventType())) {
			PublicationDefinition pubDef = subscriptionEvent
					.getPublicationDefinition();
			// Put an event in the buffer.
			synchronized (m_valuesBuffer) {
				m_valuesBuffer.put(pubDef, subscriptionEvent);
			}
		}
	}

	public void flushValuesToDao() {
		if (m_valuesBuffer.size() > 0) {
			Collection<SubscriptionEvent> valuesToFlush = null;
			synchronized (m_valuesBuffer) {
        // The copy and clear happen under the lock, while the dao write runs outside it, so new
        // events keep buffering during a write and land in the next flush.
        valuesToFlush = new ArrayList<SubscriptionEvent>(m_valuesBuffer.values());
        m_valuesBuffer.clear();
			}
			m_publicationValueDao
					.logValues(createEventWrapperIterator(valuesToFlush));
		}
	}

	protected abstract Iterator<R> createEventWrapperIterator(
			Collection<SubscriptionEvent> events);

}
