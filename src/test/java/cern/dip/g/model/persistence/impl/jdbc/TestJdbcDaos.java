/*
 * Checks the JDBC DAOs against shared data. setUp gives each test a new in-memory database, loads
 * schema.sql, and saves contract A with publications dip/x/a1 and dip/x/a2 and contract B with
 * dip/x/b1. The tests then build the violation, value and status DAOs on the same data source, and
 * the first two read publication ids through the contract DAO. The helpers logViolation and
 * logValues put known rows in place before any query is checked.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.DipContractFactory;
import cern.dip.g.model.impl.dip.DipContractVersion;
import cern.dip.g.model.persistence.ContractStatusRow;
import cern.dip.g.model.persistence.PublicationValueRow;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;
import cern.dip.g.model.violations.Violation;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import oraclestandin.OracleStandInDataSource;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Each DAO job on H2 in Oracle mode, with the schema loaded as the program's context loads it.
 */
public class TestJdbcDaos extends TestCase {
	/**
	 * Increased by each setUp, so every test gets its own database name: dao0, dao1 and so on.
	 * DB_CLOSE_DELAY=-1 keeps an in-memory database alive after its connections close.
	 */
	static int s_databases = 0;
	SimpleJdbcTemplate m_sql;
	OracleStandInDataSource m_ds;
	JdbcContractDao m_contractDao = new JdbcContractDao();
	DipContractFactory m_factory = new DipContractFactory();
	ContractVersion m_contractA;
	ContractVersion m_contractB;

	/**
	 * Builds a collection with one contract, so contract("B", "dip/x/b1") gives contract B with
	 * one publication element named dip/x/b1.
	 */
	static String contract(String id, String... publications) {
		StringBuilder xml = new StringBuilder("<contractCollection xmlns:c=\"http://cern.ch/dipg/ContractDefinition\">"
				+ "<c:contract id=\"" + id + "\">");
		for (String p : publications) {
			xml.append("<c:publication name=\"" + p + "\"/>");
		}
		return xml.append("</c:contract></contractCollection>").toString();
	}

	@Override
	protected void setUp() {
		OracleStandInDataSource ds = m_ds = new OracleStandInDataSource("jdbc:h2:mem:dao" + (s_databases++) + ";DB_CLOSE_DELAY=-1");
		ResourceDatabasePopulator schema = new ResourceDatabasePopulator();
		schema.addScript(new ClassPathResource("schema.sql"));
		DatabasePopulatorUtils.execute(schema, ds);
		m_sql = new SimpleJdbcTemplate(ds);
		m_contractDao.setDataSource(ds);
		m_contractDao.setContractFactory(m_factory);
		// Each text holds one contract, so get(0) is that contract.
		m_contractA = m_factory.loadContractsFromXmlText(contract("A", "dip/x/a1", "dip/x/a2")).get(0);
		m_contractB = m_factory.loadContractsFromXmlText(contract("B", "dip/x/b1")).get(0);
		m_contractDao.saveContractVersion(m_contractA);
		m_contractDao.saveContractVersion(m_contractB);
	}

	public void testContractDao() {
		// dip, x, a1, a2, b1: the two contracts share dip and x
		assertEquals(5, m_sql.queryForInt("select count(*) from pub_def_tree"));
		// Only one row for A exists at this point, so this single-value query returns the first
		// version's row id.
		int firstRowId = m_sql.queryForInt("select id from contract_ver where contract_id = 'A'");
		Integer pubDefId = m_contractDao.getPublicationDefId("A", "dip/x/a1");

		// Saving A again adds version 2 and closes version 1 by setting its valid_to, while the
		// tree keeps its five nodes.
		m_contractDao.saveContractVersion(m_contractA);
		assertEquals(2, m_sql.queryForInt("select max(version_sequence) from contract_ver where contract_id = 'A'"));
		assertEquals(1, m_sql.queryForInt("select count(*) from contract_ver where contract_id = 'A' and valid_to is not null"));
		assertEquals(5, m_sql.queryForInt("select count(*) from pub_def_tree"));
		// saving a version drops the ids cached for the closed one
		Integer secondId = m_contractDao.getPublicationDefId("A", "dip/x/a1");
		assertFalse(pubDefId.equals(secondId));

		// a version that starts later leaves the current one the only valid version until then
		DipContractVersion later = (DipContractVersion) m_factory.loadContractsFromXmlText(contract("A", "dip/x/a1")).get(0);
		// 3600000 ms is one hour, so this version is not yet valid when it is saved.
		later.setValidityStartDate(new Date(System.currentTimeMillis() + 3600000L));
		m_contractDao.saveContractVersion(later);
		assertEquals(secondId, m_contractDao.getPublicationDefId("A", "dip/x/a1"));

		// A null version number and version 1 both lead to contract A.
		assertEquals("A", m_contractDao.getContractVersionById("A", null).getContractId());
		assertEquals("A", m_contractDao.getContractVersionById("A", 1).getContractId());
		// The first version's row still lists its publications in document order, so a2 comes
		// second.
		assertEquals("dip/x/a2", m_contractDao.getContractByPrimaryKey(firstRowId).getPublicationDefinitions().get(1).getName());
		List<ContractVersion> active = m_contractDao.getCurrentlyActiveContracts();
		// Only A and B are active, because the later version of A has not started.
		assertEquals(2, active.size());
	}

	void logViolation(ContractVersion contract) {
		JdbcViolationDao violationDao = new JdbcViolationDao();
		violationDao.setDataSource(m_ds);
		violationDao.setContractDao(m_contractDao);
		// Uses the contract's first constraint, with no subscription or event; for A it is tied to
		// dip/x/a1, as testViolationDao checks through publication_def_id.
		violationDao.logViolations(Collections.singletonList(new Violation(contract.getConstraints().get(0), null,
				"broken", null)));
	}

	public void testViolationDao() {
		logViolation(m_contractA);
		Map<String, Object> row = m_sql.queryForMap("select * from violation_fact");
		assertEquals("A", row.get("contract_id"));
		assertEquals("broken", row.get("message"));
		assertEquals(m_contractDao.getPublicationDefId("A", "dip/x/a1").longValue(), ((Number) row.get("publication_def_id")).longValue());
	}

	SimpleDipValueRow valueRow(String publication, long time, int value) {
		// For logging, only the publication, the time and the value map change; the contract is
		// always "A", whatever the publication.
		return new SimpleDipValueRow(0, "agent", "A", publication, SubscriptionStatusEnum.GOOD, time,
				Collections.<String, Object> singletonMap("v", value), 0, 0, null, 0, null, false);
	}

	JdbcPublicationValueDao logValues() {
		JdbcPublicationValueDao valueDao = new JdbcPublicationValueDao();
		valueDao.setDataSource(m_ds);
		valueDao.setContractDao(m_contractDao);
		long now = System.currentTimeMillis();
		// 3 * 86400000 ms is three days, so a1 gets an old value 1 and a current value 2, and a2
		// gets only an old value 3.
		valueDao.logValues(Arrays.asList(valueRow("dip/x/a1", now - 3 * 86400000L, 1), valueRow("dip/x/a1", now, 2),
				valueRow("dip/x/a2", now - 3 * 86400000L, 3)).iterator());
		return valueDao;
	}

	public void testPublicationValueDao() {
		JdbcPublicationValueDao valueDao = logValues();
		logViolation(m_contractA);
		int rowId = m_sql.queryForInt("select id from contract_ver where contract_id = 'A'");

		// A null parent id asks for the top nodes; both of A's publications start with "dip", so
		// there is one.
		List<PublicationValueRow> top = valueDao.loadChildPublicationsAndData(rowId, null, null, null);
		assertEquals(1, top.size());
		SimpleDipValueRow dip = (SimpleDipValueRow) top.get(0);
		assertEquals("dip", dip.getNodeName());
		assertTrue(dip.isHasChildren());
		// The violation on a1 is also counted at its ancestor "dip".
		assertEquals(1, dip.getViolationCount());

		// Walks down one level, from dip to x, whose children are the two publications.
		long x = ((SimpleDipValueRow) valueDao.loadChildPublicationsAndData(rowId, (int) dip.getTreeId(), null, null).get(0)).getTreeId();
		List<PublicationValueRow> leaves = valueDao.loadChildPublicationsAndData(rowId, (int) x, null, null);
		assertEquals(2, leaves.size());
		for (PublicationValueRow leaf : leaves) {
			SimpleDipValueRow row = (SimpleDipValueRow) leaf;
			// Each leaf shows its newest value, so a1 shows 2 and not the older 1.
			assertEquals(row.getNodeName().equals("a1") ? 2 : 3, row.getValues().get("v"));
			assertEquals(row.getNodeName().equals("a1") ? 1 : 0, row.getViolationCount());
		}
		// With both dates at the epoch, the tree ids of x and dip give two rows; with no tree ids,
		// the result is empty.
		assertEquals(2, valueDao.loadPublicationsUpdatedSince(rowId, Arrays.asList((int) x, (int) dip.getTreeId()),
				new Date(0), new Date(0)).size());
		assertTrue(valueDao.loadPublicationsUpdatedSince(rowId, Collections.<Integer> emptyList(), new Date(0), null).isEmpty());
	}

	public void testContractStatusDao() {
		logValues();
		logViolation(m_contractB);
		JdbcContractStatusDao statusDao = new JdbcContractStatusDao();
		statusDao.setDataSource(m_ds);
		statusDao.setViolationQueryDelay(60000);
		for (Map<String, Object> status : statusDao.getActiveContractsAndStatus()) {
			// Only B has a violation logged in this test, so B counts 1 and A counts 0.
			assertEquals("B".equals(status.get("contractVersionId")) ? 1 : 0, status.get("violationsCount"));
		}
		assertEquals(2, statusDao.getActiveContractsAndStatus().size());
		// The values logged at the start count as agent activity, so the last activity is less
		// than a minute old.
		assertTrue(System.currentTimeMillis() - statusDao.queryLastAgentActivityDate().getTime() < 60000);
		statusDao.archiveOlderValues();
		// the old value of a1 goes; the newest of each publication stays
		assertEquals(2, m_sql.queryForInt("select count(*) from pub_value_fact"));
	}

	public void testDeprecatedContractStatusDao() {
		logViolation(m_contractA);
		DeprecatedJdbcContractStatusDao statusDao = new DeprecatedJdbcContractStatusDao();
		statusDao.setDataSource(m_ds);
		// Only one violation is logged, so get(0) is that violation.
		JdbcViolationRow violation = statusDao.queryViolationRowsForContract("A", new Date(0), null).get(0);
		assertEquals("broken", violation.getViolationMessage());
		// the time of day is kept
		assertEquals(m_sql.queryForObject("select violation_date from violation_fact", Timestamp.class).getTime(), violation.m_timestamp);
		// B has no violation in this test, so its list is empty.
		assertTrue(statusDao.queryViolationRowsForContract("B", new Date(0), null).isEmpty());
		// The test expects rows in the order of the given ids: A is red with its one current
		// violation, and B is green.
		List<ContractStatusRow> rows = statusDao.queryContractsAndViolationStatus(Arrays.asList("A", "B"), new Date(0));
		assertEquals("A", rows.get(0).getContractId());
		assertEquals("red", rows.get(0).getStatus());
		assertEquals(1, rows.get(0).getCurrentViolationsCount());
		assertEquals("green", rows.get(1).getStatus());
	}
}
