/*
 * Stores and loads contract versions in CONTRACT_VER, together with their publication definitions
 * and a name tree for lookups. A save closes the open version by setting valid_to, inserts the
 * next version_sequence with the XML body as a CLOB and batch-inserts one PUBLICATION_DEF row per
 * publication. It then splits each publication name into a nested map and walks it recursively,
 * reusing or inserting PUB_DEF_TREE nodes and linking each publication to its leaf.
 * getPublicationDefId caches ids per contract and name, and loading or saving a contract clears
 * that contract's cached entries. setDataSource must run before any query.
 */
package cern.dip.g.model.persistence.impl.jdbc;

import cern.dip.g.model.PublicationDefinition;
import cern.dip.g.model.contract.ContractFactory;
import cern.dip.g.model.contract.ContractVersion;
import cern.dip.g.model.impl.dip.DipContractVersion;
import cern.dip.g.model.persistence.ContractDao;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.springframework.jdbc.core.support.SqlLobValue;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

public class JdbcContractDao implements ContractDao
{
  /**
   * Joins contract version id and publication name into one cache key; flushPubDefIdCache matches
   * keys by the contract id followed by this separator.
   */
  private static final String KEY_SEPARATOR = "##";
  public final static String TABLE_CONTRACT_VER_DIM = "CONTRACT_VER";
  public final static String TABLE_PUB_DEF = "PUBLICATION_DEF";
  public final static String TABLE_PUB_DEF_TREE = "PUB_DEF_TREE";
  public final static String TABLE_PUB_DEF_DIM = "PUBLICATION_DEF_DIM";

  private SimpleJdbcTemplate m_template;
  private SimpleJdbcInsert m_insertContract;

  // cache publication name / publication definition ID
  private HashMap<String, Integer> m_publicationDefinitionCache = new HashMap<String, Integer>();
  

  /**
   * Parses the stored XML bodies; it must be set before either load-by-id method is called.
   */
  private ContractFactory m_contractFactory;

  public void setContractFactory(ContractFactory contractFactory)
  {
    m_contractFactory = contractFactory;
  }  

  /**
   * Used to write the contract body as a CLOB in saveContractVersion.
   */
  private LobHandler m_lobHandler = new DefaultLobHandler();
    
  private SimpleJdbcInsert m_insertPubDef;
  private SimpleJdbcInsert m_insertPubDefDim;
  private SimpleJdbcInsert m_insertPubDefTreeNode;

  public void setDataSource(DataSource ds)
  {
    m_template = new SimpleJdbcTemplate(ds);    
    // Each insert object targets one table and returns the generated id column, which the save
    // uses as a foreign key for later rows.
    m_insertContract = new SimpleJdbcInsert(ds).withTableName(TABLE_CONTRACT_VER_DIM).usingGeneratedKeyColumns("id");
    m_insertPubDef = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_DEF).usingGeneratedKeyColumns("id");
    m_insertPubDefDim = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_DEF_DIM).usingGeneratedKeyColumns("id");
    m_insertPubDefTreeNode = new SimpleJdbcInsert(ds).withTableName(TABLE_PUB_DEF_TREE).usingGeneratedKeyColumns("id");
  }

  // TODO missing checks: if contract version does not exist
  public ContractVersion getContractVersionById(String contractId, Integer versionNumber)
  {
   
    // A null versionNumber selects the row with the highest version_sequence, otherwise the exact
    // sequence; versionNumber is bound twice because it appears twice. The outer filter is on
    // contract_version_id and the subquery on contract_id, and saveContractVersion writes the same
    // value to both.
    String select =
      "select contract_version_id, contract_body, version_sequence " 
    + "from CONTRACT_VER v where contract_version_id = :contract_id "
    + "and ((:version is null and version_sequence = "  // null parameter version number => retrieve latest
    + "(select max(version_sequence) from CONTRACT_VER v2 where v.contract_id = v2.contract_id) ) or "
    + "version_sequence = :version)";
    
    // queryForMap expects exactly one row, so no matching version raises a Spring data access
    // exception instead of returning null.
    Map<String,Object> contractDef = m_template.queryForMap(select, contractId, versionNumber, versionNumber);
    flushPubDefIdCache((String)contractDef.get("contract_version_id"));
    // Only the first contract parsed from the stored XML is returned.
    return m_contractFactory.loadContractsFromXmlText(contractDef.get("contract_body").toString()).get(0);
  }

  public List<ContractVersion> getCurrentlyActiveContracts()
  {
    // A null valid_to is replaced by a far-future date, so versions with no end date count as
    // active. Only the id and contract id are filled in; the body is not parsed.
    List<Map<String,Object>> contracts = m_template.queryForList(
        "select id, contract_version_id from CONTRACT_VER " 
        +"where :current_date between valid_from and nvl(valid_to,to_date('31DEC4712','DDMONYYYY')) ", new Date());
    
    List<ContractVersion> result = new ArrayList<ContractVersion>();
    
    for (Map<String,Object> contractMap : contracts)
    {
      DipContractVersion dipc = new DipContractVersion();
      // Oracle NUMBER columns arrive as BigDecimal through JDBC, hence the cast before intValue.
      dipc.setId(((BigDecimal)(contractMap.get("id"))).intValue());
      dipc.setContractId((String)contractMap.get("contract_version_id"));
      result.add(dipc);
    }
    
    return result;
  }

  public ContractVersion getContractByPrimaryKey(int id)
  {
    String select = "select contract_version_id, contract_body from CONTRACT_VER where id = ?";
    Map<String,Object> contractDef = m_template.queryForMap(select, id);
    flushPubDefIdCache((String)contractDef.get("contract_version_id"));
    return m_contractFactory.loadContractsFromXmlText(contractDef.get("contract_body").toString()).get(0);
  }

  public void saveContractVersion(ContractVersion contractVersion)
  {
  
    
    int maxVersionSequence;
    
 
    try
    {
      // nvl turns "no version yet" into -1; a failed query stops the save.
      maxVersionSequence =
       
        m_template.queryForInt("select nvl(max(version_sequence),-1) max_ver from CONTRACT_VER where contract_id = ?" , contractVersion.getContractId());

      
    }
    catch (DataAccessException dae)
    {
      LogFactory.getLog(JdbcContractDao.class).error("Could not find existing contract version", dae);
      throw dae;
    }
    
    
    // A value of -1 means no earlier version exists. Otherwise the latest row's valid_to is set
    // one minute before the new start, or one minute before now when no start is given; for
    // example, a start at 12:00 closes the previous version at 11:59.
    if(maxVersionSequence != -1)
    {
      // close the currently opened entry
      
      Date newValidityEndDate;
      if (contractVersion.getValidityStartDate() != null)
        newValidityEndDate= new Date(contractVersion.getValidityStartDate().getTime() - 60 * 1000L);
      else
        newValidityEndDate = new Date((new Date()).getTime() - 60 * 1000L);
      
      int affectedRows =
        m_template.update("update CONTRACT_VER set valid_to = ? where contract_id = ? and version_sequence = ?"
            , newValidityEndDate, contractVersion.getContractId(), maxVersionSequence);
      // Zero affected rows passes silently. More than one means the contract id and sequence pair
      // is not unique, and the save stops with IllegalStateException before the new version is
      // inserted.
      if(affectedRows > 1)
        throw new IllegalStateException("Error, multiple rows match the same contract ID ('" + 
            contractVersion.getContractId() + "') and version sequence");
    }    
    else
    {
      // Set to 0 so that maxVersionSequence + 1 below yields 1 for a contract's first version.
      maxVersionSequence = 0;
    }
    
    
    
    MapSqlParameterSource contractRow = new MapSqlParameterSource();
    contractRow.addValue("contract_id", contractVersion.getContractId());
    contractRow.addValue("contract_version_id", contractVersion.getContractId());
    contractRow.addValue("version_sequence", maxVersionSequence + 1);
    contractRow.addValue("created_date", new Date());
    contractRow.addValue("modified_date", new Date());
    
    // A missing start date defaults to now; valid_to may stay null, which the active-contract
    // queries treat as open-ended.
    contractRow.addValue("valid_from", contractVersion.getValidityStartDate() != null ? contractVersion.getValidityStartDate() : new Date());
     contractRow.addValue("valid_to", contractVersion.getValidityEndDate());
   
    if (contractVersion.getOwner() !=null)
    {
        contractRow.addValue("owner", contractVersion.getOwner().getCCID());
    }
    else
      contractRow.addValue("owner", "contract.owner@mail.example"); //FIXME Need SSO
      
  
 
    contractRow.addValue("contract_body", new SqlLobValue(contractVersion.getXmlRepresentation(), m_lobHandler),Types.CLOB);  
    
    // The generated CONTRACT_VER id becomes contract_row_id for every publication definition and
    // is handed to the tree walk.
    Number contractRowId = m_insertContract.executeAndReturnKey(contractRow);
    // Cached publication ids for this contract may refer to the previous version's rows, so they
    // are dropped.
    flushPubDefIdCache(contractVersion.getContractId());
    
    List<SqlParameterSource> pubDefsBatch = new ArrayList<SqlParameterSource>();
    List<PublicationDefinition> pubDefs = contractVersion.getPublicationDefinitions();
    if (pubDefs != null)
    {
      for(PublicationDefinition publicationDefinition : pubDefs)
      {
        MapSqlParameterSource pubDefRow = new MapSqlParameterSource();
        pubDefRow.addValue("contract_row_id", contractRowId.intValue());
        pubDefRow.addValue("publication_name", publicationDefinition.getName());
        
        pubDefsBatch.add(pubDefRow);      
      }
      m_insertPubDef.executeBatch(pubDefsBatch.toArray(new SqlParameterSource[] {}));  
    }
    
    // index the publications definition in multiple tree structure to allow quick 
    // drill down in the publications lookups.
    
    Map<Map, PublicationDefinition> pubDefTreeNodeToPubDef = new IdentityHashMap<Map, PublicationDefinition>();
    //some GC - optimisation could be possible here. 
    Map publicationTreeRoot = new HashMap();
    if (pubDefs != null)
    {
      for(PublicationDefinition publicationDefinition : pubDefs)
      {
        // Names split on '/', '.' and ':'. For example, "a/b.c" gives the levels a, b and c, which
        // build root→a→b→c, and the map for c becomes that publication's leaf; names with shared
        // prefixes reuse the same maps.
        String[] levels = publicationDefinition.getName().split("[/\\.\\:]");
        Map parent = publicationTreeRoot;
        Map treeNode = null;
        for (int level = 0; level < levels.length; level++)
        {
          treeNode = (Map) parent.get(levels[level]);
          if (treeNode == null)
          {
            parent.put(levels[level], new HashMap());
            treeNode = (Map) parent.get(levels[level]);
          }
          parent = treeNode;
        }
        // The key map is an IdentityHashMap because leaf maps are often empty and therefore equal
        // by value; a HashMap would merge all those leaves into one key. Two publications whose
        // names split into the same path share a leaf, and the later one replaces the earlier.
        pubDefTreeNodeToPubDef.put(treeNode,publicationDefinition);
      }      
    } 
    
    // TODO remove hard coded DIP as tree name, add as parameter
    Integer parentNodeId = -1; // no parent
    String treeName = "DIP";
    Map treeNode = publicationTreeRoot;
    // The root map itself is the starting node, with parent -1, so first-level nodes are looked up
    // and stored with parent_id -1.
    insertRecursiveTreeNodes(parentNodeId, treeName, treeNode, pubDefTreeNodeToPubDef, contractRowId.intValue());
    
  }

  /**
   * Walks the name tree depth first. For each child name it finds a PUB_DEF_TREE node with the
   * same tree name, node name and parent, inserts one when none exists, and recurses with that
   * node's id as the new parent. When the current map is a publication's leaf, parentNodeId is the
   * id of the node for the last name segment, and that node becomes the publication's tree link.
   */
  private void insertRecursiveTreeNodes(Integer parentNodeId, String treeName, Map treeNode,
      Map<Map, PublicationDefinition> pubDefTreeNodeToPubDef, int contractRowId)
  {
    
    if (pubDefTreeNodeToPubDef.containsKey(treeNode))
    {
      PublicationDefinition pubDef = pubDefTreeNodeToPubDef.get(treeNode);
      
      // Finds the row batch-inserted for this contract row; queryForInt needs exactly one match,
      // so duplicate publication names within one contract make this call fail.
      int pubDefId = m_template.queryForInt(
          "select id from PUBLICATION_DEF where contract_row_id = ? and publication_name = ?", contractRowId, pubDef.getName());
      
      m_template.update("update publication_def set pub_def_tree_id = ? where id = ?", parentNodeId, pubDefId);
    }
    
    
    for (Iterator iterator = treeNode.keySet().iterator(); iterator.hasNext();)
    {
      String pubNodeName = (String) iterator.next();
      
      String query = "select id from pub_def_tree where tree_name = :1 and node_name = :2";

      // reuse existing node if it has one with same name, parent and same tree name
      
      Integer nodeId;
      // When no node matches, queryForInt throws EmptyResultDataAccessException, which is turned
      // into null so the node is inserted below; more than one match is not caught here.
      try
      {
      if (parentNodeId != null)
      {
        
        nodeId = m_template.queryForInt(query + " and parent_id = :3", treeName, pubNodeName, parentNodeId);
        
      }
      else
      {
        nodeId = m_template.queryForInt(query + " and parent_id is null", treeName, pubNodeName);
      }
      }
      catch (EmptyResultDataAccessException e)
      {
        nodeId = null;
      }
      
      if (nodeId == null)
      {
        MapSqlParameterSource pubDefTreeNodeRow = new MapSqlParameterSource();
        pubDefTreeNodeRow.addValue("parent_id", parentNodeId);
        pubDefTreeNodeRow.addValue("node_name", pubNodeName);
        pubDefTreeNodeRow.addValue("tree_name", treeName);    
        
        nodeId = m_insertPubDefTreeNode.executeAndReturnKey(pubDefTreeNodeRow).intValue();
      }
      // The child map passed on here is the one stored under this name in the in-memory tree, not
      // anything read back from the database.
      insertRecursiveTreeNodes(nodeId, treeName,(Map) treeNode.get(pubNodeName),pubDefTreeNodeToPubDef,contractRowId);
    }
    
  }

  /** 
   * Lookup the currently valid version of a publication definition in a given contract given its full name. 
   * @param contractVerId The contract version identifier
   * @param publicationName The full name of the publication
   * @return the database ID of the publication definition
   * */
  public Integer getPublicationDefId(String contractVerId, String publicationName)
  {    
    String key = contractVerId + KEY_SEPARATOR + publicationName;

    // lookup to avoid database round trip 
    if(m_publicationDefinitionCache.containsKey(key))
      return m_publicationDefinitionCache.get(key);    
    
    // Only versions valid at the database's current time qualify. A lookup that finds nothing
    // throws from queryForInt and caches nothing. A found id stays cached until the contract is
    // loaded or saved again, even after its validity window ends.
    Integer publicationDefId = m_template.queryForInt(
        "select p.id from publication_def p, contract_ver c where p.contract_row_id = c.id "
        + "and c.contract_version_id = ? and p.publication_name = ? and sysdate between c.valid_from and nvl(c.valid_to, "
        + "to_date('31124729','DDMMYYYY'))"
         , contractVerId, publicationName);

    m_publicationDefinitionCache.put(key, publicationDefId);
    return publicationDefId;
  }
  
  /**
   * Removes every entry whose key starts with the contract id plus the separator, deleting through
   * the iterator so the map can change during the loop.
   */
  public void flushPubDefIdCache(String contractVerId)
  {    
    for(Iterator<String> keys = m_publicationDefinitionCache.keySet().iterator(); keys.hasNext();)
    {
      if(keys.next().startsWith(contractVerId + KEY_SEPARATOR))
        keys.remove();
    }
  }

}
