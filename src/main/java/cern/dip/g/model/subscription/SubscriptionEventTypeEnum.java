/*
 * The kinds of event a subscription can report; the constraints shown act only on DATA_UPDATED.
 */
package cern.dip.g.model.subscription;

public enum SubscriptionEventTypeEnum {
	ACTIVATED, DISCONNECTED, DATA_UPDATED, QUALITY_CHANGE
}
