/*
 * Turns buffered subscription events into JDBC rows for the base class's flush.
 * createEventWrapperIterator returns an iterator that converts lazily: each next() call wraps one
 * event, together with the logger's agent name, in a JdbcDipEventWrapperValueRow.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.persistence.AbstractBufferedSubscriptionEventLogger;
import cern.dip.g.model.subscription.SubscriptionEvent;

import java.util.Collection;
import java.util.Iterator;

public class BufferedDipSubscriptionEventLogger extends AbstractBufferedSubscriptionEventLogger<JdbcDipEventWrapperValueRow>
{

  /**
   * Reads straight through the given collection's own iterator, so rows are built one at a time as
   * the flush consumes them.
   */
  public class DipEventWrapperValueIterator implements Iterator<JdbcDipEventWrapperValueRow>
  {
    Iterator<SubscriptionEvent> m_delegate;

    public DipEventWrapperValueIterator(Collection<SubscriptionEvent> valuesToFlush)
    {
      m_delegate = valuesToFlush.iterator();
    }

    public boolean hasNext()
    {
      return m_delegate.hasNext();
    }

    public JdbcDipEventWrapperValueRow next()
    {
      // Each event in the collection must be a DipSubscriptionEvent; any other type throws
      // ClassCastException when it is reached.
      return new JdbcDipEventWrapperValueRow(getAgentName(),(DipSubscriptionEvent)m_delegate.next());
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

  }
  @Override
  protected Iterator<JdbcDipEventWrapperValueRow> createEventWrapperIterator(Collection<SubscriptionEvent> events)
  {
    return new DipEventWrapperValueIterator(events);
  }



}
