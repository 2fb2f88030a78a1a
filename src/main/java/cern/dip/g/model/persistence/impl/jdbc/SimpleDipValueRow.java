/*
 * Serves two roles. It is a value row handed to the value DAO to be logged, where only the agent,
 * contract, publication, status, time and values are used. It is also a row read back for one node
 * of the publication name tree, carrying the node's tree id, its name segment and whether it has
 * children.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.persistence.PublicationValueRow;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.Map;

/**
 * A publication value as read from the database, with the publication's node in the name tree
 * and the count of its recent violations.
 */
public class SimpleDipValueRow implements PublicationValueRow {
	int m_id;
	String m_agentName;
	/**
	 * In the tests this holds the contract id, such as "A", not a row id.
	 */
	String m_contractVersionId;
	String m_publicationName;
	SubscriptionStatusEnum m_subscriptionStatus;
	Long m_timestamp;
	Map<String, Object> m_values;
	/**
	 * In the tests, a node's count includes the violations of publications below it: one violation
	 * on "dip/x/a1" gives 1 on "dip" and on "a1", and 0 on "a2".
	 */
	int m_violationCount;
	int m_childrenCount;
	Long m_violationDate;
	/**
	 * The pub_def_tree id of this node; passing it back as the parent id lists the nodes below it.
	 */
	long m_treeId;
	/**
	 * One segment of the publication name, so "dip/x/a1" gives the nodes "dip", "x" and "a1".
	 */
	String m_nodeName;
	boolean m_hasChildren;

	public SimpleDipValueRow() {
	}

	/**
	 * The arguments follow the field order; rows made only for logging pass 0, null or false for
	 * the node and violation values.
	 */
	public SimpleDipValueRow(int id, String agentName, String contractVersionId, String publicationName,
			SubscriptionStatusEnum subscriptionStatus, Long timestamp, Map<String, Object> values, int violationCount,
			int childrenCount, Long violationDate, long treeId, String nodeName, boolean hasChildren) {
		m_id = id;
		m_agentName = agentName;
		m_contractVersionId = contractVersionId;
		m_publicationName = publicationName;
		m_subscriptionStatus = subscriptionStatus;
		m_timestamp = timestamp;
		m_values = values;
		m_violationCount = violationCount;
		m_childrenCount = childrenCount;
		m_violationDate = violationDate;
		m_treeId = treeId;
		m_nodeName = nodeName;
		m_hasChildren = hasChildren;
	}

	public String getAgentName() {
		return m_agentName;
	}

	public void setAgentName(String agentName) {
		m_agentName = agentName;
	}

	public String getContractVersionId() {
		return m_contractVersionId;
	}

	public String getPublicationName() {
		return m_publicationName;
	}

	public SubscriptionStatusEnum getSubscriptionStatus() {
		return m_subscriptionStatus;
	}

	public Long getTimestamp() {
		return m_timestamp;
	}

	public Map<String, Object> getValues() {
		return m_values;
	}

	public int getViolationCount() {
		return m_violationCount;
	}

	public long getTreeId() {
		return m_treeId;
	}

	public String getNodeName() {
		return m_nodeName;
	}

	public boolean isHasChildren() {
		return m_hasChildren;
	}
}
