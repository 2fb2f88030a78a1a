/*
 * Tests the DIP contract factory by parsing an inline XML contract, then checking the contract id,
 * its publication definition, its three constraints and the typed fields taken from the embedded
 * XSD. A second test loads contracts from two files on disk and checks how many come back and in
 * what order. JUnit's TestCase calls setUp before each test method, so every test gets a new
 * factory.
 */
package cern.dip.g.model.impl.dip

import cern.dip.DipData
import cern.dip.g.model.constraints.ConstraintOnHeartBeat
import cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus
import cern.dip.g.model.constraints.datatype.dip.ConstraintOnDataType
import cern.dip.g.model.contract.ContractFactory
import cern.dip.g.model.subscription.SubscriptionStatusEnum
import junit.framework.TestCase

class TestDipContractFactory extends TestCase {
	/**
	 * Replaced in setUp before every test, so no parsing state carries over between tests.
	 */
	ContractFactory m_cf
	
  /**
   * The assertions below depend on this text: one contract, one subscription, three constraint
   * elements, eight xsd:element entries, and c:unit set only on intField.
   */
  static String SIMPLE_CONTRACT = """
		<contractCollection xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
		    xmlns:fwe="http://cern.ch/jcop/FWExternalSystem"
		    xmlns:c="http://cern.ch/dipg/ContractDefinition"
		    xmlns:xsd="http://www.w3.org/2001/XMLSchema">
		  <c:contract id="cms-cooling-contract" 
ownerEmail="owner@contracts.example" 
responsibleEmail="cooling-service@contracts.example"
 dnsNode="localhost"
 dnsPort="2506"
		  validityStart="2009-01-01T09:30:10+01:00"
 validityEnd="2009-12-31T20:30:10+01:00">

		        <c:subscription name="dip/ts/TIM/EAU/PRIM/L05/FQSTR-00026_TT5302/TEMP">
		            <fwe:dpe>
		                <fwe:name>ExternalApps/Cooling/SF5/SUX5/EP</fwe:name>
		                <fwe:element>.ReturnTemperature</fwe:element>
		                <fwe:description>MESURE TEMPERATURE RETOUR SUX5</fwe:description>
		                <fwe:type>FwExternalAppsCoolingCircuit</fwe:type>
		                <fwe:tag>value</fwe:tag>
		                <fwe:unit>C</fwe:unit>
		            </fwe:dpe>
		            <fwe:overwrite>true</fwe:overwrite>
		            
		            <c:constraint type="heartBeat" rate="500"/>
		            <c:constraint type="dataType">
			            <xsd:complexType>
			              <xsd:all>
			                  <xsd:element name="stringField" type="xsd:string"/>
			                  <xsd:element name="boolField" type="xsd:boolean"/>
			                  <xsd:element name="byteField" type="xsd:byte"/>
			                  <xsd:element name="shortField" type="xsd:short"/>
			                  <xsd:element name="intField" type="xsd:int" c:unit="KWh"/>
			                  <xsd:element name="longField" type="xsd:long"/>
			                  <xsd:element name="floatField" type="xsd:float"/>
			                  <xsd:element name="doubleField" type="xsd:double"/>
			               </xsd:all>
			            </xsd:complexType>
                    </c:constraint>
                    <c:constraint type="connectivity" requiredStatus="BAD" refreshRate="5000"/>
		        </c:subscription>

		   </c:contract>
		</contractCollection>
	"""
	
	
	void setUp() {
		m_cf = new cern.dip.g.model.impl.dip.DipContractFactory()
	}
	  
	   
	   void testSimpleContractDefinition() {
	       List contracts = m_cf.loadContractsFromXmlText(SIMPLE_CONTRACT)
	       assertEquals(1, contracts.size())
	       assertEquals("cms-cooling-contract", contracts[0].contractId)
	       assertEquals(1, contracts[0].getPublicationDefinitions().size())
	       // Both checks are needed because an empty string would pass the null check but fail the
	       // length check.
	       assertNotNull(contracts[0].xmlRepresentation)
	       assertTrue(contracts[0].xmlRepresentation.length() > 0)
	       println(contracts[0].xmlRepresentation)
	       
	       // Tests for the constraints
	       assertEquals(3, contracts[0].getConstraints().size())
	       // Groovy's find returns the first element the closure accepts, or null if none does, so
	       // assertNotNull confirms the heartBeat constraint was built as this class.
	       assertNotNull(contracts[0].getConstraints().find() { it instanceof cern.dip.g.model.constraints.ConstraintOnHeartBeat }) 
	       ConstraintOnDataType codt = contracts[0].getConstraints().find() { it instanceof cern.dip.g.model.constraints.datatype.dip.ConstraintOnDataType } 
	       assertNotNull(codt)
	       // The data-type constraint must keep the xsd:complexType from the XML as its schema, or
	       // the field checks below would have nothing to work from.
	       assertNotNull(codt.getPublicationFormatSchema())
	       
	       ConstraintOnHeartBeat cohb = contracts[0].getConstraints().find() { it instanceof cern.dip.g.model.constraints.ConstraintOnHeartBeat }
	       assertNotNull(cohb)
	       assertNotNull(cohb.rate)
	       
	       TimerConstraintOnConnectivityStatus tcocs = contracts[0].getConstraints().find() { it instanceof cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus }
	       assertNotNull(tcocs)
	       // requiredStatus="BAD" in the XML is expected to map to the enum constant, and
	       // refreshRate="5000" to the number 5000.
	       assertEquals(SubscriptionStatusEnum.BAD, tcocs.desiredConnectivityStatus)
	       assertEquals(5000, tcocs.refreshRate)
	       		   
		   
		   // Tests of the publication
		   def pub = contracts[0].getPublicationDefinitions()[0]
		   // One field per xsd:element inside xsd:all, giving eight.
		   assertEquals(8, pub.getFields().size())
		   assertEquals(DipData.TYPE_STRING, pub.getFields().find() { it.name == "stringField"}.dipDataType)
		   // stringField has no c:unit attribute in the schema, so its unit stays null rather than
		   // becoming an empty string.
		   assertNull(pub.getFields().find() { it.name == "stringField"}.unit)
		   // The c:unit="KWh" attribute on intField is read from the contract namespace and kept
		   // on the field.
		   assertEquals("KWh", pub.getFields().find() { it.name == "intField"}.unit)
		   assertEquals(DipData.TYPE_BOOLEAN, pub.getFields().find() { it.name == "boolField"}.dipDataType)
		   		   
	   }
	
	void testLoadingFromPath() {
	  // The relative paths resolve against the working directory, so this test only finds the
	  // files when run from the project root.
	  List contracts = m_cf.loadContractsFromPath([new File("src/test/resources/contract1.xml"), new File("src/test/resources/contract2.xml")])
	  // Two files giving three contracts means one file holds two; index 2 being "contract2.2"
	  // shows results are kept in the order of the file list, then in document order.
	  assertEquals(3, contracts.size())
      assertEquals("contract1", contracts[0].contractId)
      assertEquals("contract2.2", contracts[2].contractId)
	}
}
