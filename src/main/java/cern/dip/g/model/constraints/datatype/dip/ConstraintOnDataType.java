/*
 * Turns each DATA_UPDATED payload into an XML document and checks it against the schema; any other
 * event type returns null at once. The root name comes from the schema document and the check from
 * the compiled Schema, so both setters must be given matching content before the first event. A
 * failure to read the payload, or a failed check, becomes one violation. Any other failure is
 * thrown again, unchecked.
 */
package cern.dip.g.model.constraints.datatype.dip;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.g.model.constraints.SubscriptionBasedConstraint;
import cern.dip.g.model.contract.ContractMonitoringSession;
import cern.dip.g.model.persistence.impl.jdbc.JdbcDipEventWrapperValueRow;
import cern.dip.g.model.subscription.SubscriptionEvent;
import cern.dip.g.model.subscription.SubscriptionEventTypeEnum;
import cern.dip.g.model.violations.Violation;

import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Validates the payload of each data update against the publication format schema: the payload
 * becomes an element named as the schema's first element, with one child element a tag. A payload
 * that does not match is reported with the validation message.
 */
public class ConstraintOnDataType extends SubscriptionBasedConstraint<SubscriptionEvent> {
	Schema m_publicationFormatSchema;
	Document m_schemaDocument;

	public Schema getPublicationFormatSchema() {
		return m_publicationFormatSchema;
	}

	public void setPublicationFormatSchema(Schema publicationFormatSchema) {
		m_publicationFormatSchema = publicationFormatSchema;
	}

	public Document getSchemaDocument() {
		return m_schemaDocument;
	}

	public void setSchemaDocument(Document schemaDocument) {
		m_schemaDocument = schemaDocument;
	}

	public List<Violation> applyConstraint(ContractMonitoringSession session, SubscriptionEvent event) {
		if (!SubscriptionEventTypeEnum.DATA_UPDATED.equals(event.getEventType())) {
			return null;
		}
		try {
			DipData payload = (DipData) event.getPayload();
			// A new builder and document are made for each event, so nothing carries over from one
			// update to the next.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// The root takes the name attribute of the first xs:element in the schema document. If
			// the schema has no such element, item(0) is null, reading its attribute throws
			// NullPointerException, and the last catch throws it again as IllegalStateException.
			Element root = doc.createElement(((Element) m_schemaDocument.getElementsByTagNameNS(
					XMLConstants.W3C_XML_SCHEMA_NS_URI, "element").item(0)).getAttribute("name"));
			doc.appendChild(root);
			// Fields follow the order that getTags returns. For a schema whose first element is
			// named "pub" and a payload whose tag "value" holds 1, the document is
			// <pub><value>1</value></pub>.
			for (String tag : payload.getTags()) {
				Element field = doc.createElement(tag);
				// The value is read by its DIP value type and written as text, which the schema
				// then checks against the type declared for that field.
				field.setTextContent(String.valueOf(JdbcDipEventWrapperValueRow.extractDipObjectValue(
						payload.getValueType(tag), payload, tag)));
				root.appendChild(field);
			}
			m_publicationFormatSchema.newValidator().validate(new DOMSource(doc));
			return null;
		}
		catch (DipException e) {
			// A DipException while reading tags or values counts as a mismatch, not as an error.
			return violation(event, e.getMessage());
		}
		catch (org.xml.sax.SAXException e) {
			// The validator reports a mismatch by throwing SAXException, and its message goes into
			// the violation text.
			return violation(event, e.getMessage());
		}
		catch (Exception e) {
			// Any other failure, such as a parser that cannot be configured, ends the handling of
			// this event with an unchecked exception instead of a violation.
			throw new IllegalStateException(e);
		}
	}

	private List<Violation> violation(SubscriptionEvent event, String message) {
		return Collections.singletonList(new Violation(this, event.getSubscription(), "Payload of "
				+ getPublicationDefinition().getName() + " does not match its data type: " + message, event));
	}
}
