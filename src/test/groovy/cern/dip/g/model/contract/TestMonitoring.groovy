/*
 * The monitoring jobs through the program's own classes: contracts from DipContractFactory,
 * monitored by ContractManagerImpl over InMemorySubscriptionManager and DipGSubscriptionFactory,
 * with publications sent through DipGPublicationFactory and the DIP stand-in.
 */
package cern.dip.g.model.contract

import cern.dip.g.model.impl.dip.DipContractFactory
import cern.dip.g.model.impl.dip.publication.DipGPublicationFactory
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition
import cern.dip.g.model.impl.dip.subscription.DipGSubscriptionFactory
import cern.dip.g.model.persistence.PublicationValueDao
import cern.dip.g.model.persistence.impl.jdbc.BufferedDipSubscriptionEventLogger
import cern.dip.g.model.subscription.InMemorySubscriptionManager
import cern.dip.g.model.subscription.SubscriptionEventListener
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum
import cern.dip.g.model.subscription.SubscriptionStatusEnum
import cern.dip.g.model.util.MatchContractIdPredicate

import junit.framework.TestCase

/**
 * Each test method gets a fresh instance under JUnit 3, so the factory, the contract manager over
 * its subscription manager, and the two collecting lists start empty in every test.
 */
class TestMonitoring extends TestCase {
    DipContractFactory m_factory = new DipContractFactory()
    InMemorySubscriptionManager m_subscriptions = new InMemorySubscriptionManager(new DipGSubscriptionFactory())
    ContractManagerImpl m_manager = new ContractManagerImpl(m_subscriptions)
    DipGPublicationFactory m_publications = new DipGPublicationFactory()
    /**
     * Filled by the violation listener that monitor registers, and read by the assertions. events
     * collects every subscription event from the same registration.
     */
    List violations = []
    List events = []

    /**
     * The constraints text goes in unescaped inside the publication element. An empty string gives
     * a contract whose publication has no constraints, as testBufferedLoggerKeepsNewest and
     * testMatchContractIdPredicate use.
     */
    static String contract(String id, String publication, String constraints) {
        """<contractCollection xmlns:c="http://cern.ch/dipg/ContractDefinition" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
             <c:contract id="$id"><c:publication name="$publication">$constraints</c:publication></c:contract>
           </contractCollection>"""
    }

    /**
     * Loads only the first contract of the XML and activates it with one violation listener and
     * one subscription event listener, both coerced from Groovy maps or closures. It returns the
     * contract so tests can look up or deactivate it.
     */
    ContractVersion monitor(String xml) {
        ContractVersion c = m_factory.loadContractsFromXmlText(xml)[0]
        m_manager.activateContractMonitoring([c], [[onViolationsFound: { violations.addAll(it) }] as ContractMonitoringEventListener],
                [{ events << it } as SubscriptionEventListener])
        c
    }

    /**
     * Quality is set to good before any update, which is why the first DATA_UPDATED event in
     * testPublicationReachesSession is expected to be GOOD.
     */
    def publication(String name) {
        def pub = m_publications.createPublication(new DipPublicationDefinition(name: name))
        pub.setQualityGood()
        pub
    }

    /**
     * Every map entry becomes one tag of the payload, so send(pub, [v: 1]) updates the publication
     * with a single tag v holding 1.
     */
    def send(publication, Map fields) {
        def data = m_publications.createDipData()
        fields.each { tag, value -> data.insert(tag, value) }
        publication.updateOnServer(data)
    }

    void testLoadFromStream() {
        def xml = """<contractCollection xmlns:c="http://cern.ch/dipg/ContractDefinition">
            <c:contract id="s1"><c:publication name="dip/s/1"/></c:contract>
            <c:contract id="s2"><c:publication name="dip/s/2"/></c:contract></contractCollection>"""
        def contracts = m_factory.loadContractsFromInputStream(new ByteArrayInputStream(xml.bytes))
        assertEquals(["s1", "s2"], contracts*.contractId)
        assertEquals("dip/s/2", contracts[1].publicationDefinitions[0].name)

        // A constraint type the factory does not know is expected to throw
        // UnsupportedOperationException, and fail() is reached only if loading succeeds.
        try {
            m_factory.loadContractsFromXmlText(contract("u", "dip/u", '<c:constraint type="noSuchType"/>'))
            fail()
        } catch (UnsupportedOperationException expected) {
        }
    }

    void testPublicationReachesSession() {
        monitor(contract("p", "dip/p/1", '<c:constraint type="heartBeat" rate="60000"/>'))
        def pub = publication("dip/p/1")
        send(pub, [v: 1])
        pub.setQualityBad("broken")
        send(pub, [v: 2])
        pub.setQualityUncertain("unsure")
        send(pub, [v: 3])
        def data = events.findAll { it.eventType == SubscriptionEventTypeEnum.DATA_UPDATED }
        // unique() collapses repeated qualities, so the three sends must yield qualities in the
        // order good, bad, uncertain, whatever the number of events for each.
        assertEquals([SubscriptionStatusEnum.GOOD, SubscriptionStatusEnum.BAD, SubscriptionStatusEnum.UNCERTAIN], data*.quality.unique())
        assertEquals(1, data[0].payload.extractInt("v"))

        m_publications.removePublication(pub)
        // Removing the publication must leave DISCONNECTED as the most recent event.
        assertEquals(SubscriptionEventTypeEnum.DISCONNECTED, events[-1].eventType)
    }

    void testSharedSubscription() {
        def first = monitor(contract("a", "dip/shared", '<c:constraint type="heartBeat" rate="60000"/>'))
        def second = monitor(contract("b", "dip/shared", '<c:constraint type="heartBeat" rate="60000"/>'))
        def subscription = m_manager.getSubscriptionForPublicationDefinition(first.publicationDefinitions[0])
        // Two contracts on the same publication name are expected to share one subscription
        // object.
        assertSame(subscription, m_manager.getSubscriptionForPublicationDefinition(second.publicationDefinitions[0]))

        // Both contracts fed the shared events list. After the first is deactivated, one send must
        // produce exactly one DATA_UPDATED event, and the second contract keeps the same
        // subscription.
        m_manager.deactivateContractMonitoring(first)
        events.clear()
        send(publication("dip/shared"), [v: 1])
        assertEquals(1, events.count { it.eventType == SubscriptionEventTypeEnum.DATA_UPDATED })
        assertSame(subscription, m_manager.getSubscriptionForPublicationDefinition(second.publicationDefinitions[0]))
    }

    void testHeartBeat() {
        // With a rate of 500 ms, the two quick sends raise nothing. The 600 ms pause exceeds the
        // rate, so the next send is expected to report exactly one violation.
        monitor(contract("h", "dip/h/1", '<c:constraint type="heartBeat" rate="500"/>'))
        def pub = publication("dip/h/1")
        send(pub, [v: 1])
        send(pub, [v: 2])
        assertTrue(violations.isEmpty())
        Thread.sleep(600)
        send(pub, [v: 3])
        assertEquals(1, violations.size())
        assertTrue(violations[0].message.startsWith("No data update of dip/h/1"))
    }

    void testDataType() {
        monitor(contract("d", "dip/d/1", '''<c:constraint type="dataType"><xsd:complexType><xsd:sequence>
              <xsd:element name="temp" type="xsd:double"/></xsd:sequence></xsd:complexType></c:constraint>'''))
        def pub = publication("dip/d/1")
        // 1.5d fits the xsd:double declared for temp; the string "warm" does not and gives one
        // violation.
        send(pub, [temp: 1.5d])
        assertTrue(violations.isEmpty())
        send(pub, [temp: "warm"])
        assertEquals(1, violations.size())
        assertTrue(violations[0].message.startsWith("Payload of dip/d/1 does not match its data type"))
    }

    void testActivateAndDeactivate() {
        // No publication is created, so the GOOD connectivity requirement fails. Checked every 50
        // ms, the 200 ms wait leaves room for about four checks, and at least one violation is
        // expected.
        def c = monitor(contract("c", "dip/c/1", '<c:constraint type="connectivity" requiredStatus="GOOD" refreshRate="50"/>'))
        assertEquals([c], m_manager.activeContracts)
        Thread.sleep(200)
        assertFalse(violations.isEmpty())

        m_manager.deactivateContractMonitoring(c)
        assertTrue(m_manager.activeContracts.isEmpty())
        // The 60 ms pause lets a check already under way finish before the list is cleared, so
        // that the next 200 ms must stay silent.
        Thread.sleep(60)
        violations.clear()
        Thread.sleep(200)
        assertTrue(violations.isEmpty())
    }

    void testBufferedLoggerKeepsNewest() {
        def logger = new BufferedDipSubscriptionEventLogger(agentName: "agent")
        List rows = []
        // The DAO is a map coerced to PublicationValueDao, and it records the values of each
        // logged entry.
        logger.publicationValueDao = [logValues: { Iterator it -> it.each { rows << it.values } }] as PublicationValueDao
        // handed to the monitoring session, as TrivialContractScheduler hands it on
        m_manager.activateContractMonitoring(m_factory.loadContractsFromXmlText(contract("l", "dip/l/1", "")), null, [logger])
        def pub = publication("dip/l/1")
        (1..3).each { send(pub, [v: it]) }
        logger.flushValuesToDao()
        // Three updates before one flush are expected to store only the newest value, [v: 3].
        assertEquals([[v: 3]], rows)

        // a write that fails once does not stop the later flushes
        int calls = 0
        // The first logValues call throws. After init, the test relies on flushes every 50 ms, so
        // v: 4 is lost with the failing call and a later flush still stores v: 5.
        logger.publicationValueDao = [logValues: { Iterator it -> if (calls++ == 0) throw new RuntimeException("down"); it.each { rows << it.values } }] as PublicationValueDao
        logger.flushInterval = 50L
        logger.init()
        send(pub, [v: 4])
        Thread.sleep(200)
        send(pub, [v: 5])
        Thread.sleep(200)
        assertEquals([v: 5], rows[-1])
    }

    void testMatchContractIdPredicate() {
        def c = m_factory.loadContractsFromXmlText(contract("m", "dip/m/1", ""))[0]
        c.versionSequenceNumber = 2
        // A null version matches any version of contract m. A given version must equal
        // versionSequenceNumber, so 2 matches and 1 does not, and a different id never matches.
        assertTrue(new MatchContractIdPredicate("m", null).evaluate(c))
        assertTrue(new MatchContractIdPredicate("m", 2).evaluate(c))
        assertFalse(new MatchContractIdPredicate("m", 1).evaluate(c))
        assertFalse(new MatchContractIdPredicate("n", null).evaluate(c))
    }
}
