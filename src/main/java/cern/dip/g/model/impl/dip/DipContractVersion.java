/*
 * Holds one version of a contract as a mutable bean: identifiers, validity dates, owner,
 * responsible persons, its constraints, its publication definitions and an XML text. Getters
 * return the stored objects themselves, so the two lists that start out empty can be filled in
 * place, as the SAX contract handler does with constraints and publication definitions. Each
 * setter stores the given reference, replacing the earlier one.
 */
package cern.dip.g.model.impl.dip;

import cern.dip.g.model.Person;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.constraints.Constraint;
import cern.dip.g.model.contract.ContractVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DipContractVersion implements ContractVersion {
	/**
	 * Starts empty rather than null, so getConstraints().add works on a freshly built instance.
	 */
	ArrayList<Constraint> m_constraints = new ArrayList<Constraint>();
	String m_contractId;
	Integer m_id;
	Date m_validityStartDate;
	Date m_validityEndDate;
	Person m_owner;
	List<Person> m_responsiblePersons;
	String m_xmlRepresentation;
	Integer m_versionSequenceNumber;

	@Override
	public Integer getId() {
		return m_id;
	}
	
	public void setId(Integer id) {
		m_id = id;
	}

	@Override
	public Integer getVersionSequenceNumber() {
		return m_versionSequenceNumber;
	}
	
	public void setVersionSequenceNumber(Integer versionSequenceNumber) {
		m_versionSequenceNumber = versionSequenceNumber;
	}

	@Override
	public String getContractId() {
		return m_contractId;
	}
	
	public void setContractId(String contractId) {
		m_contractId = contractId;
	}
	
	@Override
	public Date getValidityStartDate() {
		return m_validityStartDate;
	}
	
	public void setValidityStartDate(Date validityStartDate){
		m_validityStartDate = validityStartDate;
	}
	
	@Override
	public Date getValidityEndDate() {
		return m_validityEndDate;
	}
	
	public void setValidityEndDate(Date validityEndDate){
		m_validityEndDate = validityEndDate;
	}

	@Override
	public Person getOwner() {
		return m_owner;
	}
	
	public void setOwner(Person owner) {
		m_owner = owner;
	}

	@Override
	public List<Person> getResponsiblePersons() {
		return m_responsiblePersons;
	}
	
	public void setResponsiblePersons(List<Person> responsiblePersons) {
		m_responsiblePersons = responsiblePersons;
	}
	
	/**
	 * Assigns the same field as setPublications, so either setter replaces the list that
	 * getPublicationDefinitions returns.
	 */
	public void setPublicationDefinitions(ArrayList<PublicationDefinition> publicationDefinitions){
		m_publicationDefinitions = publicationDefinitions;
	}
	
	@Override
	public ArrayList<Constraint> getConstraints() {
		return m_constraints;
	}
	
	public void setConstraints(ArrayList<Constraint> constraints) {
		m_constraints = constraints;
	}
	
	/**
	 * Its initializer still runs at construction even though it is declared after the methods, so
	 * a new instance returns an empty list here until a setter passes another.
	 */
	ArrayList<PublicationDefinition> m_publicationDefinitions = new ArrayList<PublicationDefinition>();

	@Override
	public ArrayList<PublicationDefinition> getPublicationDefinitions() {
		return m_publicationDefinitions;
	}
	
	public void setPublications(ArrayList<PublicationDefinition> publicationDefinitions) {
		m_publicationDefinitions = publicationDefinitions;
	}

	@Override
	public String getXmlRepresentation() {
		return m_xmlRepresentation;
	}
	
	public void setXmlRepresentation(String xmlRepresentation) {
		m_xmlRepresentation = xmlRepresentation;
	}

}
