/*
 * Reads violation history and per-contract status from violation_fact through a
 * SimpleJdbcTemplate, which setDataSource must create before either query runs. Two row mappers
 * turn result rows into JdbcViolationRow and ContractStatusRow objects. The status query marks
 * each contract that has recent violations as red. A predicate then finds the requested contracts
 * missing from that result, and they are added as green with zero violations.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractStatusRow;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class DeprecatedJdbcContractStatusDao
{
  private SimpleJdbcTemplate m_template;

  public void setDataSource(DataSource ds)
  {
    m_template = new SimpleJdbcTemplate(ds);
  }

  ParameterizedRowMapper<JdbcViolationRow> m_violationRowMapper = new ParameterizedRowMapper<JdbcViolationRow>()
  {

    public JdbcViolationRow mapRow(ResultSet rs, int rowNum) throws SQLException
    {
      JdbcViolationRow row = new JdbcViolationRow();
      row.setId(rs.getLong("id"));
      row.setConstraintName(rs.getString("constraint_name"));
      row.setConstraintType(rs.getString("constraint_type"));     
      row.setTimestamp(rs.getTimestamp("violation_date").getTime());
      row.setContractId(rs.getString("contract_id"));
      row.setViolationMessage(rs.getString("message"));
      return row;
    }
  };

  ParameterizedRowMapper<ContractStatusRow> m_contractStatusRowMapper = new ParameterizedRowMapper<ContractStatusRow>()
  {

    public ContractStatusRow mapRow(ResultSet rs, int rowNum) throws SQLException
    {
      ContractStatusRow row = new ContractStatusRow();      
      row.setContractId(rs.getString("contract_id"));
      row.setCurrentViolationsCount(rs.getInt("violations_count"));
      row.setStatus(rs.getString("status"));
      return row;
    }
  };

  private static final String SQL_QUERY_VIOLATION = "select id, constraint_name, constraint_type, violation_date,"
      + "time_dim_id, publication_def_id, contract_id, message from violation_fact ";

  public List<JdbcViolationRow> queryViolationRowsForContract(String contractId, Date startDate, Date endDate)
  {

    // Each missing bound defaults on its own: a null end becomes now, and a null start becomes 30
    // seconds (30 * 1000 ms) before now, so two nulls give the last half minute.
    if (endDate == null)
    {
      endDate = new Date();
    }
    if (startDate == null)
    {
      startDate = new Date((new Date()).getTime() - 30 * 1000);
    }

    // The three values bind in order as contract id, start and end; BETWEEN includes both ends of
    // the window.
    return m_template.query(SQL_QUERY_VIOLATION + "where contract_id = :contract_id "
        + "and violation_date between :start_date and :end_date", m_violationRowMapper, contractId, startDate,
        endDate);
  }

  public List<ContractStatusRow> queryContractsAndViolationStatus(List<String> contractVersionIds, Date since)
  {


    // A null or empty list returns a new empty list without querying, which also avoids sending an
    // empty IN () clause.
    if (contractVersionIds == null || contractVersionIds.size() < 1)
      return new ArrayList<ContractStatusRow>();

    Map<String,Object> params = new HashMap<String,Object>();
    params.put("contractList",contractVersionIds);
    params.put("since", since);    

    // Rows come back only for contracts with at least one violation after since, each with its
    // count and the constant status red.
    List<ContractStatusRow>  queryResult =
        m_template
            .query(
                  "select contract_id, count(id) violations_count, 'red' status from violation_fact "
                 +"where contract_id in (:contractList) "
                 +"and violation_date > :since group by contract_id", m_contractStatusRowMapper, params);

    // Example: asked for A and B when only A has violations, the result holds A as red with its
    // count, and B is then appended as green with 0. Each id is a linear search of the result.
    for (String contractId : contractVersionIds)
    {
      if ((CollectionUtils.find(queryResult, new CompareContractStatusRowPredicate(contractId)))==null)
      {
        queryResult.add(new ContractStatusRow(contractId,0,"green"));
      }
    }
    return queryResult;
  }


  /**
   * Matches a ContractStatusRow whose contract id equals the given one; every candidate is cast,
   * so it suits only collections of ContractStatusRow.
   */
  public class CompareContractStatusRowPredicate implements Predicate
  {
    String m_contractId;

    public CompareContractStatusRowPredicate(String contractId)
    {
      m_contractId = contractId;
    }

    public boolean evaluate(Object object)
    {
      ContractStatusRow csr = (ContractStatusRow) object;
      return m_contractId.equals(csr.getContractId());
    }
  }


}
