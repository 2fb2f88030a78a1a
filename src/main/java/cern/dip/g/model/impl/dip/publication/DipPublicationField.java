/*
 * Plain holder for one field of a publication: its name, DIP data type code and unit, all set and
 * read without checks.
 */
package cern.dip.g.model.impl.dip.publication;

import cern.dip.g.model.PublicationField;

public class DipPublicationField implements PublicationField{
	String m_name;
	int m_dipDataType;
	String m_unit;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public int getDipDataType() {
		return m_dipDataType;
	}

	public void setDipDataType(int dipDataType) {
		this.m_dipDataType = dipDataType;
	}

	public String getUnit() {
		return m_unit;
	}

	public void setUnit(String unit) {
		this.m_unit = unit;
	}
}
