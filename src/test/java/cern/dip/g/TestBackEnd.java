package cern.dip.g;

import cern.dip.DipData;
import cern.dip.g.model.impl.dip.publication.DipGPublicationFactory;
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition;
import junit.framework.TestCase;
import oraclestandin.OracleStandInDataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

/**
 * The start as the README gives it: the example contract is loaded, saved and monitored, and its
 * violations and, once its topic is published in this JVM, its values reach the database.
 */
public class TestBackEnd extends TestCase {
	static final String DATABASE = "jdbc:h2:mem:backend;DB_CLOSE_DELAY=-1";

	public void testStart() throws Exception {
		System.setProperty("database.url", DATABASE);
		System.setProperty("flush.interval", "100");
		BackEnd.main(new String[0]);
		SimpleJdbcTemplate sql = new SimpleJdbcTemplate(new OracleStandInDataSource(DATABASE));
		assertEquals("example", sql.queryForObject("select contract_id from contract_ver", String.class));
		// nothing publishes the topic yet: the connectivity constraint breaks after its grace period
		waitForRows(sql, "violation_fact");

		DipPublicationDefinition definition = new DipPublicationDefinition();
		definition.setName("dip/example/pub1");
		DipGPublicationFactory publications = new DipGPublicationFactory();
		DipData data = publications.createDipData();
		data.insert("value", 1);
		publications.createPublication(definition).updateOnServer(data);
		waitForRows(sql, "pub_value_fact");
	}

	public void testMissingContractPathIsSkipped() {
		String database = "jdbc:h2:mem:missing;DB_CLOSE_DELAY=-1";
		System.setProperty("database.url", database);
		System.setProperty("contracts", "contracts/example-contract.xml,contracts/missing.xml");
		try {
			BackEnd.main(new String[0]);
		} finally {
			System.clearProperty("contracts");
		}
		SimpleJdbcTemplate sql = new SimpleJdbcTemplate(new OracleStandInDataSource(database));
		assertEquals("example", sql.queryForObject("select contract_id from contract_ver", String.class));
	}

	static void waitForRows(SimpleJdbcTemplate sql, String table) throws InterruptedException {
		String count = "select count(*) from " + table;
		for (int i = 0; i < 100 && sql.queryForInt(count) == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(table, sql.queryForInt(count) > 0);
	}
}
