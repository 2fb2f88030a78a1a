/*
 * Shares one subscription per publication definition among many listeners and forwards each
 * subscription event to the listeners of that subscription. Adding a listener reuses or creates,
 * through the factory, a subscription for each definition, registers this manager on new ones and
 * records the link in both directions. Removing a listener drops its links, and once a
 * subscription has no listeners left the manager detaches from it, hands it back to the factory
 * and forgets its definition. The three maps are shared state and are kept in step by these two
 * methods.
 */
package cern.dip.g.model.subscription;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.Subscription;
import cern.dip.g.model.SubscriptionFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.MultiHashMap;
import org.apache.commons.collections.bidimap.DualHashBidiMap;

/**
 * In memory implementation of the SubscriptionManager. 
 * 
 * Receives events from the underlying subscriptions
 * associated with this manager and forwards them to the listeners.
 * 
 */
public class InMemorySubscriptionManager implements SubscriptionManager, SubscriptionEventListener {
	
    SubscriptionFactory<Subscription, PublicationDefinition> m_subscriptionFactory;
    /**
     * Each subscription maps to a collection of its listeners; onSubscriptionEvent reads this to
     * forward events.
     */
    MultiHashMap m_subscriptionToListeners = new MultiHashMap();
        
    /**
     * Reverse index, listener to its subscriptions, so removal knows which subscriptions to
     * release.
     */
    MultiHashMap m_listenerToSubscriptions = new MultiHashMap();
    /**
     * Bidirectional so a subscription can later be removed by value without knowing its
     * definition.
     */
    BidiMap m_definitionToSubscription = new DualHashBidiMap();
    
    public InMemorySubscriptionManager(SubscriptionFactory<Subscription, PublicationDefinition> subscriptionFactory ) {
        m_subscriptionFactory = subscriptionFactory;
    }

    /** {@inheritDoc} */
    @Override
    public void addSubscriptionEventListener(SubscriptionEventListener listener, List<PublicationDefinition> pubDefinitions) {
    	List<Subscription> subscriptions = new ArrayList<Subscription>();
    	for (PublicationDefinition publicationDefinition: pubDefinitions) {
    		//try to reuse an existing subscription
    		if (m_definitionToSubscription.containsKey(publicationDefinition)) {
    			subscriptions.add((Subscription)m_definitionToSubscription.get(publicationDefinition));
    		} else {
    		    //create new subscription
    			Subscription newSubscription = m_subscriptionFactory.createSubscription(publicationDefinition);
    			// Recorded at once, so a later definition that equals this one reuses this
    			// subscription; two listeners on the same definition share one subscription.
    			m_definitionToSubscription.put(publicationDefinition, newSubscription);
    			
    			subscriptions.add(newSubscription);
    			// Registered only when the subscription is created, so the manager gets each event
    			// once and fans it out itself.
    			newSubscription.addSubscriptionEventListener(this);
    		}    				
    	}
    	
    	// putAll appends to any subscriptions already recorded for this listener from earlier
    	// calls.
    	m_listenerToSubscriptions.putAll(listener, subscriptions );    	
    	for (Subscription sub: subscriptions) {
    		m_subscriptionToListeners.put(sub, listener);
    	}    	
    }  
     

    /** {@inheritDoc} */
    @Override
    public void removeSubscriptionEventListener(SubscriptionEventListener listener) {
    	if (m_listenerToSubscriptions.containsKey(listener)) {
    		@SuppressWarnings(value = { "unchecked" })
			Collection<Subscription> subs = (Collection<Subscription>) m_listenerToSubscriptions.get(listener);
    		for (Subscription sub: subs) {
    			// MultiHashMap drops the key once its last listener is removed, so get then
    			// returns null.
    			m_subscriptionToListeners.remove(sub, listener);    			
    			//if that was the last reference to the subscription, remove it
    			if ((m_subscriptionToListeners.get(sub) == null) &&
    			    (m_subscriptionToListeners.get(sub) == null))
    			{
    				// Detach, release through the factory, then drop the definition, so a later
    				// add creates a fresh subscription.
    				sub.removeSubscriptionEventListener(this);
        			m_subscriptionFactory.removeSubscription(sub);
        			m_definitionToSubscription.removeValue(sub);
    			}
    		}
    		m_listenerToSubscriptions.remove(listener);
    	}
    }

	/** {@inheritDoc} */
	@Override
	public void onSubscriptionEvent(SubscriptionEvent subscriptionEvent) {
		// Only listeners attached to the event's subscription receive it.
		@SuppressWarnings(value = { "unchecked" })
		Collection<SubscriptionEventListener> listeners = (Collection<SubscriptionEventListener>) m_subscriptionToListeners.get(subscriptionEvent.getSubscription());
		for (SubscriptionEventListener sel: listeners) {
			sel.onSubscriptionEvent(subscriptionEvent);
		}		
	}

	@Override
	public Subscription getSubscriptionForPublicationDefinition(PublicationDefinition publicationDefinition) {		
		// Returns null when no listener currently holds a subscription for this definition.
		return (Subscription)m_definitionToSubscription.get(publicationDefinition);
	}

}
