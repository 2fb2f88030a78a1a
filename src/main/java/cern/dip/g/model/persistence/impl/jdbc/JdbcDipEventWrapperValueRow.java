/*
 * Adapts a DIP subscription event to the value-row shape used for persistence. The agent name is
 * stored on the row, while values, timestamp, quality, publication name and contract version are
 * read from the wrapped event on each call. getValues walks the payload's tags and uses
 * extractDipObjectValue to turn each field into a boxed value or an array. getSubscriptionStatus
 * maps the payload's numeric data quality onto SubscriptionStatusEnum.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.BadParameter;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.TypeMismatch;
import cern.dip.g.model.impl.dip.subscription.DipSubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionStatusEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for values described by DIP subscription events.
 *
 */
public class JdbcDipEventWrapperValueRow extends SimpleDipValueRow {
	/**
	 * Source of every value except the agent name; the getters re-read its payload on each call
	 * rather than caching results.
	 */
	DipSubscriptionEvent m_event;

	public JdbcDipEventWrapperValueRow(String agentName,
			DipSubscriptionEvent event) {
		// publication name and id not set !!
		super.setAgentName(agentName);
		m_event = event;
	}

	public Map<String, Object> getValues() {

		DipData dipData = m_event.getPayload();
		Map<String, Object> values = new HashMap<String, Object>();

		String[] dipFields = dipData.getTags();
		try {
			for (int i = 0; i < dipFields.length; i++) {
				// Keys are the payload tag names; a field whose type code is not handled by
				// extractDipObjectValue is stored with a null value.
				values.put(
						dipFields[i],
						extractDipObjectValue(dipData
								.getValueType(dipFields[i]), dipData,
								dipFields[i]));
			}
		} catch (DipException e) {
			// The first failing field ends the loop, so fields read before it are kept and this
			// single ERROR entry stands for all the rest.
			values.put("ERROR", "Remaining fields corrupted !");
		}

		return values;
	}

	public static Object extractDipObjectValue(int valueType, DipData dipData,
			String fieldName) throws TypeMismatch, BadParameter {
		Object value = null;
		switch (valueType) {
		case DipData.TYPE_BOOLEAN:
			value = dipData.extractBoolean(fieldName);
			break;
		case DipData.TYPE_BYTE:
			value = dipData.extractByte(fieldName);
			break;
		case DipData.TYPE_SHORT:
			value = dipData.extractShort(fieldName);
			break;
		case DipData.TYPE_INT:
			value = dipData.extractInt(fieldName);
			break;
		case DipData.TYPE_LONG:
			value = dipData.extractLong(fieldName);
			break;
		case DipData.TYPE_FLOAT:
			value = dipData.extractFloat(fieldName);
			break;
		case DipData.TYPE_DOUBLE:
			value = dipData.extractDouble(fieldName);
			break;
		case DipData.TYPE_STRING:
			value = dipData.extractString(fieldName);
			break;
		// Each literal array code selects the matching array extractor; any type code not listed
		// in this switch leaves the result null.
		case 10:
			value = dipData.extractBooleanArray(fieldName);
			break;
		case 20:
			value = dipData.extractByteArray(fieldName);
			break;
		case 30:
			value = dipData.extractShortArray(fieldName);
			break;
		case 40:
			value = dipData.extractIntArray(fieldName);
			break;
		case 50:
			value = dipData.extractLongArray(fieldName);
			break;
		case 60:
			value = dipData.extractFloatArray(fieldName);
			break;
		case 70:
			value = dipData.extractDoubleArray(fieldName);
			break;
		case 80:
			value = dipData.extractStringArray(fieldName);
			break;
		}
		return value;
	}

	public Long getTimestamp() {
		return m_event.getPayload().extractDipTime().getAsMillis();
	}

	public SubscriptionStatusEnum getSubscriptionStatus() {
		SubscriptionStatusEnum result = SubscriptionStatusEnum.GOOD;
		// Quality codes -1, 0 and 2 give INACTIVE, BAD and UNCERTAIN; code 1 and any other code
		// keep the GOOD default.
		switch (m_event.getPayload().extractDataQuality()) {
		case -1:
			result = SubscriptionStatusEnum.INACTIVE;
			break;
		case 0:
			result = SubscriptionStatusEnum.BAD;
			break;
		case 1:// good
			break;
		case 2:
			result = SubscriptionStatusEnum.UNCERTAIN;
			break;
		}

		return result;
	}

	public String getPublicationName() {
		return m_event.getPublicationDefinition().getName();
	}

	public String getContractVersionId() {
		return m_event.getPublicationDefinition().getParentContract()
				.getContractId();
	}

}
