/*
 * Writes constraint violations to violation_fact, with one single-row insert per violation in list
 * order. Each row records the message, the constraint name and the constraint's class name, and
 * the violation date with its five-minute time dimension key. It also records the contract id and
 * the publication definition id that ContractDao resolves from the contract and publication name.
 * setDataSource and setContractDao must both be called before logViolations.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractDao;
import cern.dip.g.model.persistence.ViolationDao;
import cern.dip.g.model.violations.Violation;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

public class JdbcViolationDao implements ViolationDao<JdbcViolationRow> {
	public static final String VIOLATION_FACT = "violation_fact";
	private SimpleJdbcInsert m_insertViolationRow;
	
	ContractDao m_contractDao;
	
	public void setContractDao(ContractDao contractDao) {
		m_contractDao = contractDao;
	}

	public void setDataSource(DataSource ds) {
		m_insertViolationRow = new SimpleJdbcInsert(ds).withTableName(
				VIOLATION_FACT).usingGeneratedKeyColumns("id");
	}
	
	public void logViolations(List<Violation> violations) {
		for (Violation v : violations) {
			insertViolation(v);
		}
	}
	
	private void insertViolation(Violation violation) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("message", violation.getMessage());
		parameters.put("constraint_name", violation.getConstraint().getName());
		// The fully qualified class name of the constraint serves as its type.
		parameters.put("constraint_type", violation.getConstraint().getClass().getName());
		parameters.put("violation_date", new Date(violation.getTimestamp()));
		parameters.put("time_dim_id", JdbcUtil
				.getTimeDimensionKey(violation.getTimestamp()));
		parameters.put("publication_def_id", m_contractDao.getPublicationDefId(violation.getPublicationDefinition().getParentContract().getContractId(), violation.getPublicationDefinition().getName()));
		parameters.put("contract_id", violation.getPublicationDefinition().getParentContract().getContractId());
		// Each violation is its own insert rather than part of a batch; an exception here stops
		// the loop and leaves later violations unwritten.
		m_insertViolationRow.execute(parameters);
	}
}
