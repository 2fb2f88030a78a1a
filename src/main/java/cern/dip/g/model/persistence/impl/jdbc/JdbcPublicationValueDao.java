/*
 * Reads and writes publication values and their violation counts through Spring JDBC. logValues
 * turns each row into insert parameters, serializes its value map with Java object serialization,
 * and writes all rows to pub_value_fact in one batch. The two load methods run one query over the
 * publication definition tree and rebuild rows through a shared row mapper that deserializes the
 * same map. setDataSource must run before any load or log call, and logValues also needs
 * setContractDao to resolve publication definition ids.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.ContractDao;
import cern.dip.g.model.persistence.PublicationValueDao;
import cern.dip.g.model.persistence.PublicationValueRow;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.time.DateUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * JDBC implementation of a PublicationValueDao
 *
 */
public class JdbcPublicationValueDao implements
		PublicationValueDao<PublicationValueRow> {
	public static final String TABLE_PUB_VALUE_FACT = "pub_value_fact";

	private SimpleJdbcInsert m_insertValueRow;
	private SimpleJdbcTemplate m_template;
	private ContractDao m_contractDao;

	/**
	 * Returns every tree node that is an ancestor of a publication in the given contract. Each
	 * node is joined with its publication definition, its contract version, its latest value newer
	 * than :value_since, and the count and latest date of violations newer than :violation_since
	 * for publications the ancestors view lists under it. The outer joins keep nodes with no
	 * publication, value or violation, giving nulls and a zero count through nvl. has_children is
	 * 1 when any node names this one as parent. Callers append further and-conditions, so the text
	 * must keep ending inside its where clause.
	 */
	protected final String CONTRACT_DETAILS_QUERY = 
		"select "
			+"pdt.id tree_id, "
			+"pdt.parent_id parent_tree_id, "
			+"pdt.node_name, "
			+"pbd.id pub_def_id, "
			+"pv.value, "
			+"pv.update_time, "
			+"pv.quality, "
			+"pv.agent_name, "
			+"nvl(vf.violations_count,0) violation_count , "
			+"vf.violation_date, "
			+"pbd.contract_row_id, "
			+"cv.contract_version_id, "
			+"pv.id id, "
			+"pbd.publication_name , "
			+"nvl((select 1 from dual where exists(select 1 from pub_def_tree pdt1 where pdt1.parent_id = pdt.id)),0) has_children       " 
		+" from "
		+"         PUB_DEF_TREE pdt "
		+"        left outer join PUBLICATION_DEF pbd on pdt.id = pbd.pub_def_tree_id "
		+"        left outer join CONTRACT_VER cv on pbd.contract_row_id = cv.id "
		// latest value
		+"        left outer join ( "
		+"          select p1.id, p1.value, p1.update_time, p1.quality, p1.publication_def_id, p1.agent_name from "
		+"                 pub_value_fact_latest p1 where p1.update_time > :value_since "
		+"          ) pv on pbd.id = pv.publication_def_id "
		// aggregate nr of violations + max violation date  
		+"         left outer join ( "
		+"             select ancin.ancestor,count(vfin.id) violations_count, max(violation_date) violation_date "
		+"             from PUB_DEF_TREE_ANCESTORS_V ancin "
		+"               join VIOLATION_FACT vfin on vfin.publication_def_id = ancin.pub_def_id "
		+"               where vfin.violation_date > :violation_since "
		+"             group by ancin.ancestor "
		+"          ) vf on pdt.id = vf.ancestor "
		+"where pdt.id in (select ancestor from PUB_DEF_TREE_ANCESTORS_V where "
		+"                       contract_row_id = :contract_id)"; 

	/** how far back to query the violation_fact for the number of violations. Default is 5 minutes.*/
	private Integer m_violationQueryDelay = 300000; 

	/**
	 * Value is in milliseconds; only loadChildPublicationsAndData uses it.
	 */
	public void setViolationQueryDelay(Integer violationQueryDelay) {
		m_violationQueryDelay = violationQueryDelay;
	}
	public void setContractDao(ContractDao contractDao) {
		m_contractDao = contractDao;
	}

	/** transform the current row in the DB into a PublicationValueRow*/ 
	ParameterizedRowMapper<PublicationValueRow> m_dipEventValueRowMapper = new ParameterizedRowMapper<PublicationValueRow>() {
		@SuppressWarnings("unchecked")
		public PublicationValueRow mapRow(ResultSet rs, int index)
				throws SQLException {

			Map<String, Object> values = null;
			try {
				// The column holds the serialized value map written by logValues; a null column
				// leaves values null.
				InputStream valueIs = rs.getBinaryStream("value");
				if (valueIs != null) {
					ObjectInputStream ois = new ObjectInputStream(valueIs);
					values = (Map<String, Object>)ois.readObject();
					ois.close();
				}
			} catch (Exception ioe) {
				// Any read or cast failure becomes a one-entry map carrying the exception message,
				// so one bad row does not fail the whole query.
				values = new HashMap<String, Object>();
				values.put("Unmarshalling Exception", ioe.getMessage());
			}

			// Quality text is parsed with valueOf, so it must be an exact SubscriptionStatusEnum
			// constant name. The id and violation count read as 0 when the column is null, and
			// null timestamps become null millis.
			PublicationValueRow valueRow =
				new SimpleDipValueRow(rs.getInt("id"), rs.getString("agent_name"), rs.getString("contract_version_id"),
						rs.getString("publication_name"), rs.getString("quality") == null ? null : SubscriptionStatusEnum.valueOf(rs.getString("quality")),
						rs.getTimestamp("update_time") == null ? null: rs.getTimestamp("update_time").getTime(),	values, rs.getInt("violation_count"),
						0, // no children count yet
						rs.getTimestamp("violation_date") == null ? null: rs.getTimestamp("violation_date").getTime(),
						rs.getLong("tree_id"),rs.getString("node_name"), rs.getBoolean("has_children"));
			return valueRow;
		}
	};

	public void setDataSource(DataSource ds) {
		this.m_template = new SimpleJdbcTemplate(ds);
		// The generated id column is left out of the inserted values and filled by the database.
		m_insertValueRow = new SimpleJdbcInsert(ds).withTableName(
				TABLE_PUB_VALUE_FACT).usingGeneratedKeyColumns("id");
	}

	/**
	 * Logs a list of values to the database
	 * @param values an Iterator over a collection of values.
	 */
	public void logValues(Iterator values) {
	
		List<SqlParameterSource> rows = new ArrayList<SqlParameterSource>();
		while (values.hasNext()) {
			PublicationValueRow publicationValueRow = (PublicationValueRow) values
					.next();
			MapSqlParameterSource map = new MapSqlParameterSource();
			map.addValue("contract_id", publicationValueRow
					.getContractVersionId());
			// One definition id lookup per row, keyed by contract version and publication name.
			map.addValue("publication_def_id", m_contractDao.getPublicationDefId(
					publicationValueRow.getContractVersionId(),
					publicationValueRow.getPublicationName()));
			map.addValue("update_time", new Timestamp(publicationValueRow
					.getTimestamp()), Types.TIMESTAMP);
			// Assigns the row to a five-minute time bucket computed by JdbcUtil.
			map.addValue("time_dim_id", JdbcUtil
					.getTimeDimensionKey(publicationValueRow.getTimestamp()));
			map.addValue("quality", publicationValueRow
					.getSubscriptionStatus().toString(), Types.VARCHAR);
			map.addValue("agent_name", publicationValueRow.getAgentName());
			// With no value map, the value column is left out of the parameters; a serialization
			// failure stores an empty byte array instead.
			if (publicationValueRow.getValues() != null) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(baos);
					oos.writeObject(publicationValueRow.getValues());
					oos.flush();
					map.addValue("value", baos.toByteArray(), Types.VARBINARY);
					oos.close();
				} catch (IOException ioe) {
					map.addValue("value", new byte[0], Types.VARBINARY);
				}
			}
			rows.add(map);
		}
		// All rows go into one batch insert; an empty iterator yields an empty batch.
		m_insertValueRow.executeBatch(rows.toArray(new SqlParameterSource[] {}));
	}

	public List<PublicationValueRow> loadChildPublicationsAndData(
			Integer contractId, Integer parentPubDefTreeId, Date violationsSince, Date valuesSince) {

		Map<String, Object> params = new HashMap<String, Object>();

		// if not set, use the configured delay worth of violations
		params.put("violation_since", violationsSince == null ? DateUtils.addMilliseconds(new Date(),-m_violationQueryDelay): violationsSince );
		// if not set, use earliest possible time
		params.put("value_since", valuesSince == null ? new Date(0) : valuesSince);
		params.put("contract_id", contractId);
		// With no parent given, -1 is bound, so only nodes whose parent_id equals -1 are returned.
		if (parentPubDefTreeId != null) {
			params.put("parent_tree_id", parentPubDefTreeId);
		} else {
			params.put("parent_tree_id", -1);
		}

		// Restricts the ancestor set to direct children of the given parent node.
		String query = CONTRACT_DETAILS_QUERY + " and pdt.parent_id = :parent_tree_id";
		
		return m_template.query(query,
				m_dipEventValueRowMapper, params);
	}

	public List<PublicationValueRow> loadPublicationsUpdatedSince(
			Integer contractId, List<Integer> publicationIds,
			Date violationsSince, Date valuesSince) {

		Map<String, Object> params = new HashMap<String, Object>();

		// An empty id list or a missing violation date skips the query and returns an empty list;
		// valuesSince is bound as given, with no default.
		if (publicationIds.size() > 0 && violationsSince!= null) {
			String query = CONTRACT_DETAILS_QUERY;
			params.put("violation_since", violationsSince);
			params.put("value_since", valuesSince);
			params.put("contract_id", contractId);

			// larger id lists are not filtered by id
			if (publicationIds.size() < 250) {
				// For 250 ids or more no id filter is added, so every ancestor node of the
				// contract is returned.
				params.put("pub_ids_list", publicationIds);
				query += " and pdt.id in (:pub_ids_list)";
			}
			return m_template.query(query, m_dipEventValueRowMapper, params);
		}
		return new ArrayList<PublicationValueRow>();
	}
}
