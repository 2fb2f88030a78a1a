package cern.dip.g.model.impl.dip.publication;

import cern.dip.Dip;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.g.model.PublicationFactory;
import cern.dip.g.model.impl.dip.DipErrorHandler;
import cern.dip.g.model.impl.dip.subscription.DipGSubscription;

import org.apache.commons.logging.LogFactory;

/**
 * Creates and destroys DIP publications through one DipFactory made for a named server, wrapping
 * each in a DipGPublication. Every created publication gets the error handler returned by the
 * current handler factory, passed both to DIP and to the wrapper; by default that handler logs
 * errors at debug level under the topic or definition name.
 */
public class DipGPublicationFactory implements PublicationFactory<DipGPublication, DipPublicationDefinition> {
	
	DipFactory m_df;
	DipErrorHandlerFactory m_errorHandlerFactory = new DipErrorHandlerFactory(){
		DipErrorHandler m_errorHandler = new DipErrorHandler(){
			@Override
			public void handleException(DipGSubscription subscription, Throwable t){
				LogFactory.getLog(DipGPublicationFactory.class).debug(subscription.getPublicationDefinition().getName(), t);
			}

			@Override
			public void handleException(DipPublication publication, DipException ex) {
				LogFactory.getLog(DipGPublicationFactory.class).debug(publication.getTopicName(), ex);
			}
		};
		
		public DipErrorHandler createInstance() {
			return m_errorHandler;
		};
	};
	DipPublicationErrorHandler m_dipPublicationErrorHandler;

	/***
	 * Specifies the factory of callbacks for DIP exceptions while creating publications.
	 * 
	 * @param publicationErrorHandlerFactory
	 */
	public void setPublicationErrorHandlerFactory(DipErrorHandlerFactory publicationErrorHandlerFactory) {
		// Only later createPublication calls use the new factory; publications made earlier keep
		// the handler they were given.
		this.m_errorHandlerFactory = publicationErrorHandlerFactory;
		this.m_dipPublicationErrorHandler = m_errorHandlerFactory.createInstance();
	}

	public DipGPublicationFactory(){
		this("localDipServer", "localhost");
	}
	
	public DipGPublicationFactory(String dipServerName){
		this(dipServerName, "localhost");
	}
	
	/**
	 * A null dnsNode leaves the DIP factory's DNS node unset; the shorter constructors pass
	 * "localhost".
	 */
	public DipGPublicationFactory(String dipServerName, String dnsNode){
		m_df = Dip.create(dipServerName);
		if (dnsNode != null){
			m_df.setDNSNode(dnsNode);
		}
	}
	public DipGPublication createPublication(DipPublicationDefinition publicationDef) {
		try{
			DipErrorHandler handler = m_errorHandlerFactory.createInstance();
			// The DIP topic name is the definition's name.
			DipGPublication publication = new DipGPublication(m_df.createDipPublication(publicationDef.getName(), handler));
			publication.setDipPublicationErrorHandler(handler);
			return publication;
		}
		catch(DipException de){
			throw new RuntimeException(de);
		}
	}

	public DipData createDipData() {
		return m_df.createDipData();
	}
	
	public boolean removePublication(DipGPublication publication) {
		try{
			// A wrapper built with the no-argument constructor has no DIP publication, so false is
			// returned without touching the DIP factory.
			if (publication.m_publication == null){
				return false;
			}
			
			m_df.destroyDipPublication(publication.m_publication);
			return true;
		}
		catch(DipException de){
			throw new RuntimeException(de);
		}
	}
}
