/*
 * Checks that a contract loaded from XML reports a violation once its monitored subscription
 * disconnects. The subscription manager and violation listener are Groovy maps coerced to
 * interfaces. The manager records each subscription event listener the contract manager registers
 * and returns the same mock subscription for any publication definition. The test then sends a
 * DISCONNECTED event through every recorded listener. It asserts that the violation caught by the
 * listener names that subscription and the contract's publication definition.
 */
package cern.dip.g.model.contract

import cern.dip.g.model.impl.dip.DipContractFactory
import cern.dip.g.model.mock.MockSubscription
import cern.dip.g.model.mock.MockSubscriptionEvent
import cern.dip.g.model.subscription.SubscriptionEventListener
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum
import cern.dip.g.model.subscription.SubscriptionManager
import cern.dip.g.model.violations.Violation

import junit.framework.TestCase

class TestContractManager extends TestCase{
     ContractFactory m_cf = new DipContractFactory()


    @Override
    void setUp() throws Exception {
    }



   void testConstraintEnforcement(){
       List contracts = m_cf.loadContractsFromXmlText(SIMPLE_CONTRACT)


       Violation violation = null

       List<SubscriptionEventListener> addedListeners = []

       def mockSubscription = new MockSubscription()
       // Links the mock subscription to the contract's only publication, so the violation's
       // publication definition can be compared with it later.
       mockSubscription.setPublicationDefinition(contracts[0].publicationDefinitions[0])

       // Map coercion turns each key into the interface method of that name; calling an interface
       // method with no key here throws UnsupportedOperationException.
       def mockSubscriptionManager = [
               addSubscriptionEventListener: {listener, pubDefinitions ->
                   addedListeners << listener
               },
               getSubscriptionForPublicationDefinition: {publicationDefinition ->
                   return mockSubscription
               }
       ] as SubscriptionManager

       def acceptedListener = [
               onViolationsFound: {violations ->
                   if(violations.size() > 0){
                    // Only the first violation is kept; the closure assigns to the test's local
                    // variable, which it captures by reference.
                    violation = violations[0]
                   }
                   return null
               }
       ] as ContractMonitoringEventListener

       def contractManager = new ContractManagerImpl(mockSubscriptionManager)

       contractManager.activateContractMonitoring(contracts[0], [acceptedListener], null)
       // Confirms activation created a session before any event is fired.
       assertNotNull(contractManager.getSessionForContract(contracts[0]))

       //fire a disconnection event on every registered listener
       addedListeners.each{
           it.onSubscriptionEvent(new MockSubscriptionEvent(SubscriptionEventTypeEnum.DISCONNECTED, mockSubscription, null))
       }

       //wait for the violation
        Thread.sleep(200)

       // If violation delivery takes longer than the 200 ms pause, violation is still null and
       // this fails.
       assertNotNull(violation)
       assertEquals(mockSubscription, violation.subscription)
       assertEquals(contracts[0].publicationDefinitions[0], violation.publicationDefinition)
   }


    /**
     * a contract with a single connectivity constraint on one publication
     */
    static String SIMPLE_CONTRACT = """
		<contractCollection xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
		    xmlns:fwe="http://cern.ch/jcop/FWExternalSystem"
		    xmlns:c="http://cern.ch/dipg/ContractDefinition"
		    xmlns:xsd="http://www.w3.org/2001/XMLSchema">
		  <c:contract id="cms-cooling-contract" ownerEmail="contract.owner@contracts.example" responsibleEmail="cooling-service@contracts.example" dnsNode="localhost" dnsPort="2506"
		  validityStart="2009-01-01T09:30:10+01:00" validityEnd="2009-12-31T20:30:10+01:00">

		        <c:publication name="dip/ts/TIM/EAU/PRIM/L05/FQSTR-00026_TT5302/TEMP">
                    <c:constraint type="connectivity" requiredStatus="GOOD" refreshRate="100"/>
		        </c:publication>

		   </c:contract>
		</contractCollection>
	"""



}
