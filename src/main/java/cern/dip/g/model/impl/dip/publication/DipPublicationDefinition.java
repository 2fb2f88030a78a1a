/*
 * Names a publication, lists its fields and points back to its contract; identity rests on the
 * name alone.
 */
package cern.dip.g.model.impl.dip.publication;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.contract.ContractVersion;

import java.util.List;

public class DipPublicationDefinition implements PublicationDefinition<DipPublicationField>{
	String m_name;
	List<DipPublicationField> m_fields;
	ContractVersion m_parentContract;
	
	public ContractVersion getParentContract() {
		return m_parentContract;
	}
	
	public void setParentContract(ContractVersion parentContract) {
		m_parentContract = parentContract;
	}
	
	public List<DipPublicationField> getFields() {
		return m_fields;
	}
	public void setFields(List<DipPublicationField> fields) {
		m_fields = fields;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	
	/**
	 * Two definitions with the same name are equal whatever their fields or contract; a null name
	 * on this object throws NullPointerException, as in hashCode, so the name must be set first.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof DipPublicationDefinition){
			return m_name.equals(((DipPublicationDefinition)obj).m_name);
		}
		
		return false;
	}

	public int hashCode() {
		return m_name.hashCode();
	}
}
