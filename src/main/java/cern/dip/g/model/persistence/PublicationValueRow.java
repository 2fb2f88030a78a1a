package cern.dip.g.model.persistence;

import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.Map;

/**
 * One value of a publication, as an agent received it.
 */
public interface PublicationValueRow {
	public String getAgentName();

	public String getContractVersionId();

	public String getPublicationName();

	public Long getTimestamp();

	public SubscriptionStatusEnum getSubscriptionStatus();

	public Map<String, Object> getValues();
}
