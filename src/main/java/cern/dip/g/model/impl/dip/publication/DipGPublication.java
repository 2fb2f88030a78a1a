package cern.dip.g.model.impl.dip.publication;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipTimestamp;
import cern.dip.g.model.Publication;
import cern.dip.g.model.PublicationDefinition;

/**
 * Wraps a DIP publication and remembers a quality flag with its reason, applying them only when
 * data is sent. updateOnServer sends the payload with a fresh timestamp, then marks the
 * publication bad or uncertain if so flagged, and hands any DipException to the error handler set
 * on it.
 */
public class DipGPublication implements Publication<DipData>{
	DipPublication m_publication;
	// 0 = bad, 1 = good, 2 = uncertain
	int m_publicationQuality;
	String m_qualityReason;
	
	DipPublicationErrorHandler m_dipPublicationErrorHandler;

	/***
	 * Sets a callback for DIP exceptions raised while updating the publication on the server.
	 */
	public void setDipPublicationErrorHandler(DipPublicationErrorHandler dipPublicationErrorHandler) {
		this.m_dipPublicationErrorHandler = dipPublicationErrorHandler;
	}
	
	/**
	 * Only records the state; nothing reaches DIP until the next updateOnServer.
	 */
	public void setQualityBad(String reason) throws DipException{
		m_publicationQuality = 0;
		m_qualityReason = reason;
	}

	public void setQualityUncertain(String reason) throws DipException{
		m_publicationQuality = 2;
		m_qualityReason = reason;
	}

	public void setQualityGood() throws DipException{
		m_publicationQuality = 1;
		m_qualityReason = "";
	}

	/**
	 * Leaves m_publication null, so updateOnServer needs the constructor that takes a
	 * DipPublication.
	 */
	public DipGPublication(){};
	
	public DipPublicationDefinition getPublicationDefinition()
	{
		return m_publicationDefinition;
	}

	public void setPublicationDefinition(PublicationDefinition publicationDefinition)
	{
		// Throws ClassCastException for any definition that is not a DipPublicationDefinition.
		this.m_publicationDefinition = (DipPublicationDefinition) publicationDefinition;
	}

	DipPublicationDefinition m_publicationDefinition;
	
	public DipGPublication(DipPublication publication){
		m_publication = publication;
	}
	public void updateOnServer(DipData payload){
		try{
			m_publication.send(payload, new DipTimestamp());
			
			// Good (1) has no case, so no quality call follows the send; with no handler set, a
			// DipException from here is dropped.
			switch (m_publicationQuality) {
			case 0:
				m_publication.setQualityBad(m_qualityReason);
				break;
			case 2:
				m_publication.setQualityUncertain(m_qualityReason);
				break;
			}
		}
		catch(DipException de){
			if (m_dipPublicationErrorHandler != null){
				m_dipPublicationErrorHandler.handleException(m_publication, de);
			}
		}
	};
}
