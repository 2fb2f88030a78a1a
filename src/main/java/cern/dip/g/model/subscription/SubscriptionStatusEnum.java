/*
 * The quality of a subscription; the connectivity constraint's desired status defaults to GOOD.
 */
package cern.dip.g.model.subscription;

public enum SubscriptionStatusEnum {
	GOOD, BAD, UNCERTAIN, INACTIVE
}
