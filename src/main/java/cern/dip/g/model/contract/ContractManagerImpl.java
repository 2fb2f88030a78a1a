/*
 * Starts and stops monitoring of contract versions. Each activated contract gets its own
 * monitoring session. The session is registered with the subscription manager for the contract's
 * publication definitions and stored in a two-way map from contract to session. Activation
 * attaches the given listeners to the session and schedules the contract's time-based constraints
 * on it. Deactivation unregisters the session, cancels its timer and removes the map entry. The
 * active contracts are read back from the map keys.
 */
package cern.dip.g.model.contract;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.constraints.TimeBasedConstraint;
import cern.dip.g.model.subscription.SubscriptionEventListener;
import cern.dip.g.model.subscription.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

public class ContractManagerImpl implements ContractManager {

    /**
     * A two-way map pairs each contract with one session; keys depend on the equals and hashCode
     * of the contract version.
     */
    BidiMap m_contractToSession = new DualHashBidiMap();
    MultiMap m_contractToListeners = new MultiHashMap();
    private SubscriptionManager m_subscriptionManager;

    public ContractManagerImpl(SubscriptionManager subscriptionManager) {
        m_subscriptionManager = subscriptionManager;
    }

    public void activateContractMonitoring( List<ContractVersion> contracts,
            List<ContractMonitoringEventListener> contractMonitoringEventlisteners,
            List<SubscriptionEventListener> subscriptionEventListeners) {
        // Contracts are activated in list order, and an empty list activates nothing.
        for (ContractVersion c : contracts) {
            activateContractMonitoring(c, contractMonitoringEventlisteners, subscriptionEventListeners);
        }

    }

    protected void activateContractMonitoring(ContractVersion contract, 
                                              List<ContractMonitoringEventListener> contractMonitoringEventlisteners, 
                                              List<SubscriptionEventListener> subscriptionEventListeners) {

        ContractMonitoringSessionImpl cs = new ContractMonitoringSessionImpl(this, contract);
        m_subscriptionManager.addSubscriptionEventListener(cs, contract.getPublicationDefinitions());
        m_contractToSession.put(contract, cs);

        // A null listener list simply leaves the session without listeners of that kind.
        if (contractMonitoringEventlisteners != null) {
            for (ContractMonitoringEventListener l: contractMonitoringEventlisteners) {
                cs.addContractMonitoringEventListener(l);
            }
        
        } 

        if (subscriptionEventListeners != null) {
            for (SubscriptionEventListener subscriptionEventListener: subscriptionEventListeners) {
                cs.addSubscriptionEventListener(subscriptionEventListener);
            }
        }

        // Only time-based constraints are scheduled here. Subscription-based ones are looked up by
        // the session on the first event for their publication.
        for (Constraint c : contract.getConstraints()) {
            if (c instanceof TimeBasedConstraint) {
                cs.addTimeBasedConstraint((TimeBasedConstraint) c);
            }
        }
    }

    /**
     * Returns null when the contract is not currently active.
     */
    public ContractMonitoringSessionImpl getSessionForContract(ContractVersion contract) {
        return (ContractMonitoringSessionImpl) m_contractToSession.get(contract);
    }

    public void deactivateContractMonitoring(ContractVersion contract) {
        // Expects an active contract, since the session would otherwise come back null.
        ContractMonitoringSessionImpl cs = getSessionForContract(contract);

        // The session is unregistered before it is destroyed, so no further subscription events
        // reach it once its timer is cancelled.
        m_subscriptionManager.removeSubscriptionEventListener(cs);

        cs.destroySession();
        m_contractToSession.remove(contract);
    }

    /**
     * Throws IllegalStateException when the subscription's publication is not part of the
     * contract. Otherwise it returns a new list of the subscription-based constraints bound to
     * that publication. For example, with constraints A on P, B on Q and C time-based only, a
     * subscription on P gives [A]. It gives an empty list when none match.
     */
    public static List<Constraint> lookupConstraintsForSubscription( ContractVersion contract, 
                                                                     Subscription sub ) {
        PublicationDefinition pubDef = sub.getPublicationDefinition();
        List<Constraint> result = new ArrayList<Constraint>();

        if (!contract.getPublicationDefinitions().contains(pubDef)) {
            throw new IllegalStateException("Contract " + contract.getContractId() + " does not contain publication "
                    + pubDef.getName());
        }

        for (Constraint c: contract.getConstraints()) {
            if (c instanceof SubscriptionBasedConstraint) {
                if (((SubscriptionBasedConstraint) c).getPublicationDefinition().equals(pubDef)) {
                    result.add(c);
                }
            }
        }

        return result;
    }

    /**
     * Passes straight through to the subscription manager.
     */
    public Subscription getSubscriptionForPublicationDefinition( PublicationDefinition publicationDefinition ) {
        return m_subscriptionManager.getSubscriptionForPublicationDefinition(publicationDefinition);
    }

    /**
     * Returns a copy, so changing the returned list does not change which contracts are active.
     */
    public List<ContractVersion> getActiveContracts() {
        return new ArrayList<ContractVersion>(m_contractToSession.keySet());
    }

}
