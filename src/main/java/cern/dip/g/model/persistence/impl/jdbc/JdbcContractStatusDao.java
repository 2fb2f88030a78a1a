/*
 * Reports which contract versions are currently active, with their recent violation counts. It
 * also purges old fact rows and finds the time of the latest agent activity, all through the
 * SimpleJdbcTemplate created in setDataSource. The active-contract query left-joins
 * violation_fact, so contracts without recent violations still appear with a count of zero. Each
 * row is mapped to a map keyed contractId, violationsCount and contractVersionId.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractStatusDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class JdbcContractStatusDao implements ContractStatusDao
{
  private SimpleJdbcTemplate m_template;

  /**
   * Milliseconds subtracted from now to set the start of the violation window; it must be set
   * before getActiveContractsAndStatus, because unboxing null throws.
   */
  private Integer m_violationQueryDelay;
  private Integer m_valueQueryDelay;

  public void setDataSource(DataSource ds)

  {
    m_template = new SimpleJdbcTemplate(ds);
  }

  ParameterizedRowMapper<Map<String,Object>> m_mapper = new ParameterizedRowMapper<Map<String,Object>>()
  {
    public Map<String,Object> mapRow(ResultSet rs, int rowNum) throws SQLException
    {
      Map<String,Object> row = new HashMap<String,Object>();
      // contractId holds CONTRACT_VER's numeric row id; the textual contract id goes under
      // contractVersionId.
      row.put("contractId", rs.getInt("id"));
      row.put("violationsCount",rs.getInt("violations_count"));
      row.put("contractVersionId",rs.getString("contract_version_id"));
      
      return row;
    }
  };

  /**
   * The since condition sits in the join rather than in WHERE, so old violations are left out
   * without dropping their contracts, and count(v.id) counts only matched violations. Null
   * validity bounds count as open.
   */
  protected final String ACTIVE_CONTRACT_AND_STATUS_QUERY = "select c.id, c.contract_version_id, count(v.id) violations_count from "
      + "contract_ver c  left outer join violation_fact v on c.contract_version_id = v.contract_id and v.violation_date > :since "
          
      + "where sysdate between nvl(c.valid_from, sysdate) and nvl(c.valid_to, to_date('31124712','DDMMYYYY')) "
      + "group by c.id, c.contract_version_id";

  public void setViolationQueryDelay(Integer violationQueryDelay)
  {
    m_violationQueryDelay = violationQueryDelay;
  }

  public void setValueQueryDelay(Integer valueQueryDelay)
  {
    m_valueQueryDelay = valueQueryDelay;
  }
  
  public List<Map<String,Object>> getActiveContractsAndStatus()
  {
    Map<String,Object> params = new HashMap<String,Object>();    
    // Example: a delay of 60000 counts only the violations from the last minute.
    params.put("since", new Date (System.currentTimeMillis() - m_violationQueryDelay));
     return m_template.query(ACTIVE_CONTRACT_AND_STATUS_QUERY, m_mapper, params);
  }

  public void archiveOlderValues()
  {
    
    // TODO create archive tables and backup older values to those tables.
    
    // delete values older than 2 days for which a more recent value exists for the 
    // same publication. 
    
    // delete violations older than 2 days for which a more recent violation exists
    // for the same publication.
    
    m_template.update("delete from pub_value_fact f where update_time < sysdate -2 and "
        + "exists(select 1 from pub_value_fact f2 where f2.publication_def_id = f.publication_def_id and "
        + "f2.update_time> f.update_time)");

    
    // Like the value purge above, this keeps every row that has no newer row for the same
    // publication definition, so each publication's latest violation survives; sysdate -2 means
    // two days before the database's current time.
    m_template.update("delete from violation_fact f where violation_date < sysdate -2 and "
              +"exists(select 1 from violation_fact f2 "
              +" where f2.publication_def_id = f.publication_def_id and f2.violation_date> f.violation_date)");
  }

  /**return the most recent agent activity date
   * 
   * @return the latest value update or recent violation date
   */
  public Date queryLastAgentActivityDate()
  {
         
    // Takes the latest time in pub_value_fact_latest and the latest violation from the last tenth
    // of a day (about 2.4 hours), and returns the later of the two. max skips the null from an
    // empty branch, so the result is null only when both branches are empty.
    String query = "select max(dat) "
       +"       from (select max(update_time) dat from pub_value_fact_latest "
       +"             union select max(violation_date) dat from violation_fact "
       +"                         where violation_date > sysdate -0.1 "
       +")";

    return m_template.queryForObject(query, Date.class); 
  }
  
  
}
