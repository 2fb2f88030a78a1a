/*
 * Declares three ways to build a list of contract versions: from a string of XML text, from a list
 * of directories, or from an input stream.
 */
package cern.dip.g.model.contract;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface ContractFactory
{
    public List<ContractVersion> loadContractsFromXmlText( String contractsText );
    
    public List<ContractVersion> loadContractsFromPath( List<File> contractDirs );
    
    public List<ContractVersion> loadContractsFromInputStream( InputStream in );
}
