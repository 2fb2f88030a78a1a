/*
 * Monitors one contract version. It receives subscription events, forwards them to its own extra
 * listeners, and records each publication's latest status. It then applies the contract's
 * constraints that are not time-based for that publication and reports the resulting violations to
 * the contract monitoring listeners. Time-based constraints run as repeating tasks on one timer,
 * created on first use, and report violations the same way. Constraints keep per-constraint state
 * in the attribute map. The manager unregisters the session from event delivery before calling
 * destroySession.
 */
package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimeBasedConstraint;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;
import cern.dip.g.model.violations.Violation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.LogFactory;

public class ContractMonitoringSessionImpl implements SubscriptionEventListener, ContractMonitoringSession {

    ContractManager m_contractManagerImpl;
    ContractVersion m_contractVersion;
    List<ContractMonitoringEventListener> m_contractMonitoringEventListeners = new ArrayList<ContractMonitoringEventListener>();
    List<SubscriptionEventListener> m_subscriptionEventListeners = new ArrayList<SubscriptionEventListener>();
    /**
     * Counts runs of time-based constraints that threw. It is written only from the timer thread.
     */
    int m_failedTimeBasedConstraintsCount = 0;
    /**
     * Null until the first time-based constraint is added. A java.util.Timer runs all its tasks on
     * one thread, so a slow constraint delays the others.
     */
    Timer m_monitoringTimer;
    /**
     * Maps each constraint to its own name-to-value map of attributes.
     */
    HashMap<Constraint, HashMap<String, Object>> m_constraintAttributes = new HashMap<Constraint, HashMap<String, Object>>();
    /**
     * Latest status per publication. It is written on events and read by getSubscriptionStatus,
     * and both paths are synchronized.
     */
    private HashMap<PublicationDefinition, SubscriptionStatusEnum> m_publicationDefToStatus = new HashMap<PublicationDefinition, SubscriptionStatusEnum>();
    /**
     * Caches the constraint lookup per publication. Empty lists are cached too, so the lookup runs
     * once for each publication.
     */
    private HashMap<PublicationDefinition, List<Constraint>> m_publicationDefToConstraints = new HashMap<PublicationDefinition, List<Constraint>>();

    //////////////////////////////////////////////////////////////////////
    /////                 From ContractMonitoringSession               //
    //////////////////////////////////////////////////////////////////////

    public boolean addSubscriptionEventListener(SubscriptionEventListener e) {
        // Duplicates are allowed, so a listener added twice receives each event twice.
        return m_subscriptionEventListeners.add(e);
    }

    public boolean removeSubscriptionEventListener(Object o) {
        // Removes only the first occurrence of the listener.
        return m_subscriptionEventListeners.remove(o);
    }

    /**
     * Returns null for a publication that has not yet had a status-changing event.
     */
    public synchronized SubscriptionStatusEnum getSubscriptionStatus(PublicationDefinition def) {
        return m_publicationDefToStatus.get(def);
    }

    /**
     * Only stores its arguments. Listeners and constraints are attached afterwards by the manager.
     */
    public ContractMonitoringSessionImpl(ContractManager contractManagerImpl, ContractVersion contractVersion) {
        m_contractManagerImpl = contractManagerImpl;
        m_contractVersion = contractVersion;
    }

    public boolean addContractMonitoringEventListener(ContractMonitoringEventListener e) {
        return m_contractMonitoringEventListeners.add(e);
    }

    public boolean removeContractMonitoringEventListener(ContractMonitoringEventListener o) {
        return m_contractMonitoringEventListeners.remove(o);
    }

    /**
     * A constraint's attribute map is created on its first write. Writing an existing name
     * overwrites the old value. Synchronized, as the timer and event threads both use it.
     */
    public synchronized void setConstraintAttribute(Constraint c, String attributeName, Object value) {
        if (!m_constraintAttributes.containsKey(c)) {
            m_constraintAttributes.put(c, new HashMap<String, Object>());
        }
        m_constraintAttributes.get(c).put(attributeName, value);
    }

    /**
     * Returns null both when the constraint has no attributes and when the name is unset.
     */
    public synchronized Object getConstraintAttribute(Constraint c, String attributeName) {
        if (m_constraintAttributes.containsKey(c)) {
            return m_constraintAttributes.get(c).get(attributeName);
        }
        else {
            return null;
        }
    }

    /**
     * Forwards the subscription events to the additional listeners and applies
     * the contract constraints that are not time-based
     */
    public void onSubscriptionEvent(SubscriptionEvent subscriptionEvent) {
        List<Violation> result;

        //must first forward the events to additional listeners...
        try {
            // An exception from one listener skips the remaining listeners, but it is caught, so
            // status tracking and constraint checks still run.
            for (SubscriptionEventListener listener: m_subscriptionEventListeners) {
                listener.onSubscriptionEvent(subscriptionEvent);
            }
        }
        catch (Exception e) {
            LogFactory.getLog(getClass()).error("Error while forwarding subscription events to monitoring session listeners", 
                            e);
        }

        //... then apply the contract constraints (directly triggered by subscription events)
        keepTrackOfSubscriptionStatus(subscriptionEvent);
        //check if we have constraints for this subscription : avoid constraints lookup if possible 
        PublicationDefinition pubDef = subscriptionEvent.getSubscription().getPublicationDefinition();
        // For a publication outside the contract, the lookup throws IllegalStateException out of
        // this method after the status has already been recorded.
        List<Constraint> constraints = m_publicationDefToConstraints.get(pubDef);
        if (constraints == null) {
            constraints = ContractManagerImpl.lookupConstraintsForSubscription(m_contractVersion,
                            subscriptionEvent.getSubscription());
            m_publicationDefToConstraints.put(pubDef, constraints);
        }
        result = new ArrayList<Violation>();

        if (constraints != null) {
            for (Constraint c: constraints) {
                if (!(c instanceof TimeBasedConstraint)) {
                    // time-based constraints are applied by the monitoring timer instead
                    List<Violation> violations = c.applyConstraint(this, subscriptionEvent);
                    // A constraint may return null to mean no violations.
                    if (violations != null) {
                        result.addAll(violations);
                    }
                }
            }
        }
        // Listeners are notified even when the list is empty, unlike the timer path, which fires
        // only for non-empty results.
        fireViolationsFoundEvent(result);
    }

    private synchronized void keepTrackOfSubscriptionStatus(SubscriptionEvent subscriptionEvent) {
        // For example, ACTIVATED sets GOOD, a later QUALITY_CHANGE sets the event's quality, and
        // DISCONNECTED sets INACTIVE. Other event types leave the status unchanged.
        switch (subscriptionEvent.getEventType()) {
        case ACTIVATED:
            m_publicationDefToStatus.put(subscriptionEvent.getSubscription().getPublicationDefinition(),
                            SubscriptionStatusEnum.GOOD);
            break;
        case DISCONNECTED:
            m_publicationDefToStatus.put(subscriptionEvent.getSubscription().getPublicationDefinition(),
                            SubscriptionStatusEnum.INACTIVE);
            break;

        case DATA_UPDATED:
        case QUALITY_CHANGE:
            m_publicationDefToStatus.put(subscriptionEvent.getSubscription().getPublicationDefinition(),
                            subscriptionEvent.getQuality());
            break;
        }
    }

    /**
     * A listener exception propagates to the caller, which is the event source on the event path
     * and is caught on the timer path.
     */
    private void fireViolationsFoundEvent(List<Violation> result) {
        if (result != null) {
            for (ContractMonitoringEventListener l: m_contractMonitoringEventListeners) {
                l.onViolationsFound(result);
            }
        }
    }

    /**
     * A non-static inner class, so it can update the outer failure counter and fire through the
     * outer session's listeners.
     */
    protected final class ConstraintTimerTask extends TimerTask {

        TimeBasedConstraint m_constraint;
        ContractMonitoringSession m_session;

        public ConstraintTimerTask(TimeBasedConstraint constraint, ContractMonitoringSession session) {
            m_constraint = constraint;
            m_session = session;
        }

        public void run() {
            List<Violation> violations = null;
            try {
                // The session is passed in both argument positions, since no subscription event
                // triggers a timed run.
                violations = m_constraint.applyConstraint(m_session, m_session);
            }
            catch (Throwable t) {
                m_failedTimeBasedConstraintsCount++;
                LogFactory.getLog(getClass()).error(
                        m_constraint.getName() + " could not be applied as an exception occurred", t);
                try {
                    // Only constraints tied to a publication get a violation describing the
                    // failure. Other failures are only logged.
                    if (m_constraint instanceof SubscriptionBasedConstraint) {
                        PublicationDefinition p = ((SubscriptionBasedConstraint) m_constraint).getPublicationDefinition();
                        violations = Arrays.asList(new Violation[] { new Violation(m_constraint,
                                m_session.getSubscription(p), m_constraint.getName()
                                        + " could not be applied as an exception occurred : " + t.getMessage(),
                                null) });
                    }
                }
                catch (Throwable t2) {
                    // Building that violation needs the subscription lookup, which may itself
                    // fail, so this second catch keeps the task from throwing.
                    LogFactory.getLog(getClass()).error(
                            m_constraint.getName() + " failed but could not forward violation for persistent logging",
                            t2);
                }

            }
            finally {
                try {
                    // Runs after both success and failure, and skips firing for null or empty
                    // results.
                    if (violations != null && violations.size() > 0) {
                        fireViolationsFoundEvent(violations);
                    }
                }
                catch (Throwable t) {
                    LogFactory.getLog(getClass()).error(m_constraint.getName() + " violations could not be logged", t);
                }
            }
        }

    }

    public void addTimeBasedConstraint(TimeBasedConstraint c) {
        // Every time-based constraint of this session shares this single timer.
        if (m_monitoringTimer == null) {
            m_monitoringTimer = new Timer();
        }
        // Times are in milliseconds. For example, a grace period of 5000 and a refresh rate of
        // 60000 give a first run 5 s from now, then a run every 60 s, each measured from when the
        // previous run actually started. A refresh rate of zero or below makes schedule throw
        // IllegalArgumentException.
        m_monitoringTimer.schedule(new ConstraintTimerTask(c, this),
                new Date(new Date().getTime() + c.getGracePeriod()), c.getRefreshRate());
    }

    public void destroySession() {
        if (m_monitoringTimer != null) {
            // Cancelling discards the scheduled tasks but lets a running task finish. The field
            // stays set, so a later addTimeBasedConstraint throws IllegalStateException.
            m_monitoringTimer.cancel();
        }

    }

    /**
     * Delegates through the manager to the subscription manager. The timer task uses it to attach
     * the subscription to a failure violation.
     */
    public Subscription getSubscription(PublicationDefinition publicationDefinition) {
        return m_contractManagerImpl.getSubscriptionForPublicationDefinition(publicationDefinition);
    }

}
