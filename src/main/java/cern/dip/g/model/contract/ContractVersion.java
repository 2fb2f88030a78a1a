package cern.dip.g.model.contract;

import cern.dip.g.model.Person;
import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.constraints.Constraint;

import java.util.Date;
import java.util.List;

/**
 * One version of a service contract: the publications it names and the constraints on them.
 */
public interface ContractVersion {
	public Integer getId();

	public Integer getVersionSequenceNumber();

	public String getContractId();

	public Date getValidityStartDate();

	public Date getValidityEndDate();

	public Person getOwner();

	public List<Person> getResponsiblePersons();

	public List<Constraint> getConstraints();

	public List<PublicationDefinition> getPublicationDefinitions();

	public String getXmlRepresentation();
}
