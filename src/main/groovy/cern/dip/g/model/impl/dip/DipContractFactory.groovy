/*
 * Turns contract XML text into DipContractVersion objects, each holding subscription-based
 * publication definitions and the constraints attached to them. loadContractsFromXmlText parses
 * the text, walks each contract and its subscriptions, and builds constraints through the
 * type-keyed closures in CONSTRAINT_TYPE_TO_CONSTRUCTOR. A dataType constraint also yields the
 * expected publication fields, whose XSD types are mapped through XSD_TO_DIP_DATATYPE. Each
 * contract keeps a serialized copy of its own XML, wrapped in a contractCollection root element.
 * loadContractsFromPath reads each file and runs it through the same path.
 */
package cern.dip.g.model.impl.dip

import cern.dip.DipData
import cern.dip.g.model.constraints.ConstraintOnHeartBeat
import cern.dip.g.model.constraints.SubscriptionBasedConstraint
import cern.dip.g.model.constraints.TimerConstraintOnConnectivityStatus
import cern.dip.g.model.constraints.datatype.dip.ConstraintOnDataType
import cern.dip.g.model.contract.ContractFactory
import cern.dip.g.model.contract.ContractVersion
import cern.dip.g.model.impl.dip.publication.DipPublicationDefinition
import cern.dip.g.model.impl.dip.publication.DipPublicationField
import cern.dip.g.model.subscription.SubscriptionStatusEnum
import groovy.xml.DOMBuilder
import groovy.xml.dom.DOMCategory
import groovy.xml.XmlUtil
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.validation.Schema
import javax.xml.validation.SchemaFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

class DipContractFactory implements ContractFactory {

  /**
   * Shared by every dataType constraint built by this instance to compile its schema document.
   */
  SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
  /**
   * Loaded once from the classpath; each dataType constraint parses its own fresh copy so inserted
   * types never pile up in one document.
   */
  static String HOST_XSD_FRAGMENT = DipContractFactory.
                                getClassLoader().getResource("cern/dip/g/model/constraints/datatype/dip/schemaTemplate.xsd").getText()

  /**
   * Declares the same namespace prefixes as the input, so an imported contract node keeps its c:
   * and xsd: names when serialized.
   */
  static String CONTRACT_SET_FRAGMENT =  """
       <contractCollection xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:fwe="http://cern.ch/jcop/FWExternalSysteml" xmlns:c="http://cern.ch/dipg/ContractDefinition" xmlns:xsd="http://www.w3.org/2001/XMLSchema"/>
    """

  /**
   * Keys are the values of a constraint element's type attribute. A closure may return null, and
   * the caller then records no constraint.
   */
  private Map CONSTRAINT_TYPE_TO_CONSTRUCTOR = [
          "heartBeat": { Element constraintNode ->
              use (DOMCategory){
                  // The rate is read as base-10, so rate="5000" gives a heartbeat rate of 5000.
                  if (constraintNode.'@rate' != null) {
                      def constraint = new ConstraintOnHeartBeat()
                      constraint.setRate( Integer.parseInt(constraintNode.'@rate',10))
                      return constraint
                  }
                  return null
              }
          },
          "dataType": { Element constraintNode ->
              use (DOMCategory){
                  // Only the first xsd:complexType child is used as the publication's data type.
                  if (constraintNode."xsd:complexType"[0] != null) {
                      def xsdReader = new StringReader(HOST_XSD_FRAGMENT)

                      Document xsdDoc = DOMBuilder.parse(xsdReader)
                      def typeRoot = xsdDoc.documentElement."xsd:element"[0]

                      def constraint = new ConstraintOnDataType()
                      // The node has to be imported into the template document before it can be
                      // appended there.
                      def importedTypeNode = xsdDoc.importNode(constraintNode."xsd:complexType"[0],true)
                      typeRoot.appendChild(importedTypeNode)

                      // Compiles the template together with the inserted type into a Schema that
                      // the constraint keeps beside its DOM form.
                      Schema schema = schemaFactory.newSchema(new DOMSource(xsdDoc))

                      constraint.setPublicationFormatSchema(schema)
                      constraint.setSchemaDocument(xsdDoc)
                      return constraint
                  }
                  return null
              }
          },
          "connectivity": { Element constraintNode ->
            use (DOMCategory) {
              def constraint = new TimerConstraintOnConnectivityStatus()
              if (constraintNode.'@requiredStatus' != null) {
                  // The attribute text must match an enum constant name exactly, or valueOf
                  // throws.
                  SubscriptionStatusEnum requiredStatus = SubscriptionStatusEnum.valueOf( SubscriptionStatusEnum, constraintNode.'@requiredStatus')
                  constraint.setDesiredConnectivityStatus(requiredStatus)
              }
              constraint.setRefreshRate(Long.parseLong(constraintNode.'@refreshRate',10))
              return constraint
            }
          }
  ]

  /**
   * XSD type names that a field's type attribute may carry; other names map to null.
   */
  protected Map XSD_TO_DIP_DATATYPE = [
        "xsd:string": DipData.TYPE_STRING,
        "xsd:boolean": DipData.TYPE_BOOLEAN,
        "xsd:byte": DipData.TYPE_BYTE,
        "xsd:short": DipData.TYPE_SHORT,
        "xsd:int": DipData.TYPE_INT,
        "xsd:long": DipData.TYPE_LONG,
        "xsd:float": DipData.TYPE_FLOAT,
        "xsd:double": DipData.TYPE_DOUBLE
  ]

  List<ContractVersion> loadContractsFromXmlText(String xmlText) {
    List<DipContractVersion> dipContractList = new ArrayList<DipContractVersion>()

    def reader = new StringReader(xmlText)
    def doc = parseContractXml(reader)

    def contractCollection = doc.documentElement

    // Maps each contract to its wrapper document; serialization waits until every contract has
    // been read.
    def contractToXmlDef = [:]

    use (groovy.xml.dom.DOMCategory) {

      contractCollection."c:contract".each { contractNode ->

        DipContractVersion contract = new DipContractVersion()
        contract.contractId = contractNode.'@id'
        dipContractList.add(contract)


        (contractNode."c:subscription".list() + contractNode."c:publication".list()).each { publicationNode ->

            def publicationDef = new DipPublicationDefinition()
            publicationDef.setParentContract(contract)
            contract.publicationDefinitions.add(publicationDef)

            publicationDef.name = publicationNode.'@name'

            // Set by any recognized constraint type, even one whose closure returns null, so such
            // a subscription gets none of the defaults below.
            Boolean foundConstraints = false
            publicationNode."c:constraint".each { constraintNode ->
                String constraintType = new String(constraintNode.'@type')

                if (!CONSTRAINT_TYPE_TO_CONSTRUCTOR.containsKey(constraintType)) {
                    // One unknown type stops the whole load, so no partial list is returned.
                    throw new UnsupportedOperationException("Contract constraint " + constraintType + " is not supported.")
                }

                foundConstraints = true
                SubscriptionBasedConstraint constraint = CONSTRAINT_TYPE_TO_CONSTRUCTOR[constraintType].call(constraintNode)
                if (constraint != null) {
                    constraint.publicationDefinition = publicationDef
                    contract.constraints.add(constraint)
                }
            }

            // A subscription with no constraint elements gets two defaults: a GOOD connectivity
            // check every 30000 and a heartbeat of 20000.
            if (!foundConstraints) {
                //Apply implicit GOOD subscription status requirement
                def timerConstraintOnConnectivityStatus = new TimerConstraintOnConnectivityStatus()
                timerConstraintOnConnectivityStatus.setDesiredConnectivityStatus( SubscriptionStatusEnum.GOOD )
                timerConstraintOnConnectivityStatus.setRefreshRate( 30000 )
                timerConstraintOnConnectivityStatus.setPublicationDefinition(publicationDef)
                contract.constraints.add(timerConstraintOnConnectivityStatus)

                //Apply implicit hearbeat requirement
                def heartBeatConstraint = new ConstraintOnHeartBeat()
                heartBeatConstraint.setRate(20_000)
                heartBeatConstraint.setPublicationDefinition(publicationDef)
                contract.constraints.add(heartBeatConstraint)
            }

            //Define expected publication fields if applicable
            ConstraintOnDataType dataTypeConstraint = contract.constraints.find{ constraint -> constraint instanceof ConstraintOnDataType && constraint.publicationDefinition == publicationDef}
            // The lookup is limited to this publication, so a data type declared on another
            // subscription of the same contract is never used here.
            if (dataTypeConstraint != null && dataTypeConstraint.getPublicationFormatSchema() != null) { // We have user-defined fields

                Document schema = dataTypeConstraint.getSchemaDocument()
                // Walks from the first xsd:element to its complexType, through any child such as a
                // sequence, to the xsd:element field declarations.
                def fieldElements = schema."xsd:element"[0]."xsd:complexType"[0]."*"."xsd:element"
                assert fieldElements.size()>0
                List<DipPublicationField> fields = new ArrayList<DipPublicationField>()
                fieldElements.each {
                    DipPublicationField publicationField = new DipPublicationField()
                    publicationField.name = it.'@name'
                    // The unit is optional; without it the field's unit stays unset.
                    if (it.'@c:unit') {
                        publicationField.unit = it.'@c:unit'
                    }
                    // For example, type="xsd:double" gives DipData.TYPE_DOUBLE, while an unlisted
                    // type leaves dipDataType null.
                    publicationField.dipDataType = XSD_TO_DIP_DATATYPE.get(it.'@type')
                    fields.add(publicationField)
                }
                publicationDef.setFields(fields)
            }


            // The wrapper is rebuilt for each subscription, so a contract with no subscription
            // elements gets no entry and no xmlRepresentation.
            def xmlReader = new StringReader(CONTRACT_SET_FRAGMENT)
            Document contractDoc = DOMBuilder.parse(xmlReader)
            def contractRoot = contractDoc.documentElement

            def importedContractNode = contractDoc.importNode(contractNode,true)
            contractRoot.appendChild(importedContractNode)

            // Later subscriptions of the same contract overwrite the entry with an identical
            // wrapper.
            contractToXmlDef[contract] = contractDoc
        }
      }

    }

    contractToXmlDef.each { contract, contractDoc ->
        contract.xmlRepresentation = XmlUtil.serialize(contractDoc.documentElement)
    }

    return dipContractList
  }

  /**
   * Contracts from all files are concatenated in list order; a failure in one file stops the whole
   * call.
   */
  List<ContractVersion> loadContractsFromPath(List<File> paths) {
      List<ContractVersion> result = new ArrayList()
      paths.each { path ->
          def content = path.getText()
          result.addAll(loadContractsFromXmlText(content))
      }

      return result
  }

  List<ContractVersion> loadContractsFromInputStream(InputStream is) {
      return loadContractsFromXmlText(is.getText())
  }

  /**
   * Namespace awareness is needed for the prefixed c: and xsd: lookups; DTD loading and external
   * entities are switched off.
   */
  private static Document parseContractXml(Reader reader) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance()
      factory.setNamespaceAware(true)
      factory.setValidating(false)
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      factory.setXIncludeAware(false)
      return factory.newDocumentBuilder().parse(new InputSource(reader))
  }
}
