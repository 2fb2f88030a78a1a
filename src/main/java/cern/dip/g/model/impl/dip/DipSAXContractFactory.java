/*
 * Builds contract versions from XML through a SAX handler whose callbacks keep their state in the
 * factory's fields. startDocument creates the result list, each contract element starts a
 * DipContractVersion, and each subscription or publication element inside it adds a
 * DipPublicationDefinition linked back to that contract. Constraint elements are checked against a
 * table of known types, and a subscription or publication that closes without any constraint gets
 * a default connectivity and heartbeat constraint. Because this state is shared, two parses
 * running on one instance would overwrite each other's current contract.
 */
package cern.dip.g.model.impl.dip;

import cern.dip.g.model.constraints.ConstraintOnHeartBeat;
import cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus;
import cern.dip.g.model.constraints.datatype.dip.ConstraintOnDataType;
import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import groovy.xml.DOMBuilder;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DipSAXContractFactory implements ContractFactory{

	/**
	 * Maps the type attribute of a constraint element to a constraint class; the handler only
	 * tests its keys, so an unknown type stops the parse.
	 */
	protected static final Map CONSTRAINT_TYPE_TO_CONSTRUCTOR = new HashMap();
	static {
		CONSTRAINT_TYPE_TO_CONSTRUCTOR.put("heartBeat", ConstraintOnHeartBeat.class);
		CONSTRAINT_TYPE_TO_CONSTRUCTOR.put("dataType", ConstraintOnDataType.class);
		CONSTRAINT_TYPE_TO_CONSTRUCTOR.put("connectivity", TimerConstraintOnConnectivityStatus.class);
	}
	
	public List<ContractVersion> loadContractsFromInputStream(InputStream inStream) {
		return null;
	}

	public List<ContractVersion> loadContractsFromPath(List<File> filePaths) {
		return null;
	}

	public List<ContractVersion> loadContractsFromXmlText(String xmlString) {
		return null;
	}

	/**
	 * Nested elements attach to the current contract and definition; a subscription or publication
	 * that appears before any contract element would find the contract still null.
	 */
	DipContractVersion m_currentContract;
	DipPublicationDefinition m_currentPubDefinition;
	
	List<ContractVersion> m_currentContractList;
	DefaultHandler m_defaultHandler = new DefaultHandler(){
		// Reset when a subscription or publication starts and set by any supported constraint
		// element before it ends, which decides whether the defaults are added.
		private boolean m_foundConstraints;

		@Override
		public void startDocument() throws SAXException {
			m_currentContractList = new ArrayList<ContractVersion>();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			if ("contract".equals(localName)){
				// create new data, add it to the list and fill it with data from the attributes
				m_currentContract = new DipContractVersion();
				m_currentContractList.add(m_currentContract);
				
				m_currentContract.setContractId(attributes.getValue("id"));
						
			}
			if ("subscription".equals(localName) || "publication".equals(localName)){
				m_currentPubDefinition = new DipPublicationDefinition();
				m_currentPubDefinition.setParentContract(m_currentContract);
				m_currentContract.getPublicationDefinitions().add(m_currentPubDefinition);
				m_currentPubDefinition.setName(attributes.getValue("name"));
				
				// by default, when a pub def is found, initialize it with a rate control constraint and one for checking the heart beat
				m_foundConstraints = false;
			}
			if ("constraint".equals(localName)){
				String constraintType = attributes.getValue("type");
				// A missing type attribute gives null, which is not a key either, so it is
				// rejected here too; the exception leaves the SAX callback without being wrapped.
				if (!CONSTRAINT_TYPE_TO_CONSTRUCTOR.containsKey(constraintType)){
					throw new UnsupportedOperationException("Contract constraint " + constraintType + " is not supported.");
				}
				
				m_foundConstraints = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
				// Example: a publication named p with no constraint child ends with the flag
				// false, so the contract gains a connectivity timer wanting GOOD with a 30000 ms
				// refresh and a heartbeat constraint at 20000 ms, both pointing at p. These go on
				// the contract's constraint list, not on the definition.
				if (("subscription".equals(localName) || "publication".equals(localName))
						&& !m_foundConstraints){	
					TimerConstraintOnConnectivityStatus tcocs = new TimerConstraintOnConnectivityStatus();
					tcocs.setDesiredConnectivityStatus(SubscriptionStatusEnum.GOOD);
					tcocs.setRefreshRate(30 * 1000L);
					tcocs.setPublicationDefinition(m_currentPubDefinition);
					m_currentContract.getConstraints().add(tcocs);
					
					ConstraintOnHeartBeat cohb = new ConstraintOnHeartBeat();
					cohb.setRate(20 * 1000L);
					cohb.setPublicationDefinition(m_currentPubDefinition);
					m_currentContract.getConstraints().add(cohb);
				}

				if (("contract".equals(localName))){
					StringReader xmlReader = new StringReader(CONTRACT_SET_FRAGMENT);
					
					try{
						Document contractDoc = DOMBuilder.parse(xmlReader);
						contractDoc.getDocumentElement();
					}
					catch(Exception e){
						throw new SAXException(e);
					}
				}
		}
		
	};

	static String HOST_XSD_FRAGMENT = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"+
    "<xsd:element name=\"publication\"/>"+
    "</xsd:schema>";
	static String CONTRACT_SET_FRAGMENT = "<contractCollection xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:fwe=\"http://cern.ch/jcop/FWExternalSysteml\" xmlns:c=\"http://cern.ch/dipg/ContractDefinition\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>";
	
}
