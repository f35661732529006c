/*
 * Runs SQL queries written inside an XML block in the action's code text and stores each
 * single-value result as an engine variable. prepareSimpleExecuteCode reads the connection,
 * transaction and schema parameters, falling back to defaults when a lookup throws.
 * executeSimpleCode opens the JDBC connection, extracts the XML with a regex, parses it into a DOM
 * and hands it to parseAndExecute. For each parameter element, parseAndExecute runs each query
 * through executeSQLCode, which reads only the first column of the first row and converts it by
 * the declared type. When the transaction is autocommit, the connection is closed at the end.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.common.action.ActionConfiguration;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class sqlToParameters extends ActionCodeTypeI
{
	public static final String rootElement="sqlToParameters";
	/**
	 * Static, so it is shared by every instance; the first instance constructed fills it from the
	 * configuration overload, or from the fixed pattern below when no overload exists.
	 */
	private static String defaultDateTimeFormat = null;
	public sqlToParameters()
	{
		actionCodeName="Sql to parameters";
		actionClassName=this.getClass().getName();
		bNullCodeAllowed=false;	
		if (defaultDateTimeFormat == null)
			{
			defaultDateTimeFormat= ActionConfiguration.getOverloadValue(this.getClass().getName(), "defaultDateTimeFormat");
			if (defaultDateTimeFormat == null)
				defaultDateTimeFormat="yyyy/MM/dd HH:mm:ss.SSS";
			}
		
	}
	
	private String parseTxtForMetadata(String txt)
	{
		// The greedy match runs from the first opening tag to the last closing tag, and [^\\e]
		// excludes only the escape character, so the match spans newlines. Text such as "x
		// <sqlToParameters>...</sqlToParameters> y" yields only the tagged part; two separate
		// blocks come back as one match.
		String xmlDefPattern="(<"+rootElement+"[^\\e]*</"+rootElement+">)";
		String xmlPart=null;
		Pattern patt=Pattern.compile(xmlDefPattern);
		Matcher m1 = patt.matcher(txt);
		if (m1.find())
		{
			xmlPart=m1.group(1);
		}	
	// Returns null when no block is found, and executeSimpleCode then runs nothing.
	return xmlPart;		
	}

	/**
	 * Each lookup falls back when getStringParameter throws. An empty connection name makes
	 * executeSimpleCode skip all work, and the transaction defaults to name T1 and type
	 * AUTOCOMMIT.
	 */
	@Override
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		int ret =0 ;
		debugLog("=>prepareSimpleExecuteCode","Preparing parameters",3,"DEBUG");
		

		// Connection
		try
		{
		connectionName = getStringParameter(runtimeContext.VAR_PREFIXE+ actionName + runtimeContext.VARIABLE_PATH_SUFFIXE +"SQL_CONNECTION");
		}
		catch (EngineExceptionI e)
		{
		connectionName="";	
		}
		// ---- Transaction
		try
		{
		// Transaction Name
		sqlTransName = getStringParameter(runtimeContext.VAR_PREFIXE+ actionName + runtimeContext.VARIABLE_PATH_SUFFIXE +"SQL_TRANSACTION_NAME");
		}
		catch (EngineExceptionI e)
		{
		sqlTransName="T1";	
		}
		
		try
		{
		// Transaction Type
		sqlTransType = getStringParameter(runtimeContext.VAR_PREFIXE+ actionName + runtimeContext.VARIABLE_PATH_SUFFIXE +"SQL_TRANSACTION_TYPE");
		}
		catch (EngineExceptionI e)
		{
		sqlTransType="AUTOCOMMIT";	
		}
		// Transaction Status
		setTransactionAndCommit(sqlTransType, true);
		try
		{
			sqlSchemaName = getStringParameter(runtimeContext.VAR_PREFIXE+ actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + "SQL_SCHEMA_NAME");
			// A non-empty schema gets a trailing dot so it can prefix object names; "HR" becomes
			// "HR.".
			if (!sqlSchemaName.equals("")) sqlSchemaName=sqlSchemaName+".";
		}
		catch (EngineExceptionI e)
		{
			sqlSchemaName="";	
		}
		debugLog("=>prepareSimpleExecuteCode","Parameters Prepared",3,"DEBUG");
	return ret;
	}
	

	   public Document getDocumentFromXmlPart(String xmlDef)  throws EngineExceptionI
	   {
			try
			{
	        DocumentBuilderFactory docBuilderFactory =null;
			try
			{
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			}
			catch(FactoryConfigurationError err)
			{
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			}
			// Turns off external entities, so a DOCTYPE in the action code cannot pull in outside
			// content.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder=docBuilderFactory.newDocumentBuilder();
			
			//Use String reader
			return  docBuilder.parse(new ByteArrayInputStream(xmlDef.getBytes("UTF-8")));
			}
			catch( SAXException | IOException | ParserConfigurationException e)
			{
				throw new EngineExceptionI(e);
			}
	   }
	
	   /**
	    * Only column 1 of the first row is read, and extra rows are ignored. When no row is found
	    * and failsIfNoRecord is false, the method returns defaultValue, which may be null.
	    */
	   public String executeSQLCode(String SQL, String type, boolean failsIfNoRecord, String defaultValue, String dateTimeFormat) throws EngineExceptionI, SQLException
	   	{
		   String ret=null;
			Statement stmtSelect = null;
			ResultSet sourceRSet = null;
			try
			{
				stmtSelect = createResultSetStatement(jdbcConnection);
				sourceRSet=stmtSelect.executeQuery(SQL);
	            if (sourceRSet.next())
	            {
	              if (type.equals("String"))
	              {
	            	  // Formatting applies only to TIMESTAMP, DATE and TIME columns. Any exception
	            	  // here, such as a bad pattern or a null date reaching format, falls back to
	            	  // getString, so a null date column ends up null and then takes the default.
	            	  if ((dateTimeFormat != null) && (!dateTimeFormat.isEmpty()))
	            	  {
	            		  try
	            		  {
	            			  SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
	            			  
	            			  int currentType=sourceRSet.getMetaData().getColumnType(1);
	            			  
	            			  if (currentType == java.sql.Types.TIMESTAMP)
	            			  {
	            				  Timestamp ts =sourceRSet.getTimestamp(1);
	            				  ret=sdf.format(ts);
	            			  }
	            			  else if (currentType == java.sql.Types.DATE)
	            			  {
	            				  Date dt = sourceRSet.getDate(1);
	            				  ret=sdf.format(dt);
	            			  }
	            			  else if (currentType == java.sql.Types.TIME)
	            			  {
	            				  Time t =sourceRSet.getTime(1);
	            				  ret=sdf.format(t);
	            			  }
	            			  else
	            	              ret=sourceRSet.getString(1);            				  
	            		  } 
	            		  catch (Exception e)
	            		  {
	                          ret=sourceRSet.getString(1);
	            		  }
	            	  }
	            	  else
	                     // ?todo use here something more robust?
	                      ret=sourceRSet.getString(1);
	              }
	              else if ( type.equals("Integer")|| type.equals("Long")  )
	              {
	            	  // Integer and Long are both read as BigDecimal and returned as text, so a
	            	  // column value 12.50 comes out "12.50". A SQL NULL leaves ret null, so the
	            	  // default applies.
	            	  BigDecimal bd =sourceRSet.getBigDecimal(1);
	            	  if (bd != null)
	                    ret=sourceRSet.getBigDecimal(1).toString();
	              }
	              else if(type.equals("Boolean"))
	              {
	            	  // getBoolean returns false for SQL NULL, so wasNull is what tells a real
	            	  // false from a missing value.
	            	  boolean b=sourceRSet.getBoolean(1);
	            	  if (sourceRSet.wasNull() == false)
	            	  {
	            	    ret= Boolean.toString(b);
	            	  }
	            	  
	              }
	                else
	                 throw new EngineExceptionI(Messages.getString("sqlToParameters.0")+type+Messages.getString("sqlToParameters.1"));
	            }
	            else if (failsIfNoRecord)
	            { 
	              throw new EngineExceptionI(Messages.getString("sqlToParameters.2"));
	            }
			}
			finally
			{
				// The nested finally closes the statement even if closing the result set throws.
				try
				{
					if (sourceRSet != null) 	sourceRSet.close();
				}
				finally
				{
					if (stmtSelect != null) stmtSelect.close();
				}
			}
            // The default is applied after the resources are closed; it covers both a NULL column
            // and a missing row that is allowed.
            if (ret==null)
              ret = defaultValue;
            return ret;
	   	}
		   
	  
	
	   public  void  parseAndExecute(Document doc) throws EngineExceptionI
	   {
			try
			{
			// optional, but recommended
			doc.getDocumentElement ().normalize ();
			NodeList nl =null;
			Node nodeParameter=null;
			Node childOfParameter=null;
			Node attName = null;
			Node attType=null;
			NamedNodeMap attributes=null;
			String queryValue=null;
			
			// The extracted text starts with the root tag, so the first child is the root element
			// and not a comment or declaration.
			Node root = doc.getFirstChild();
			if (root != null) {
				NodeList nlParameters = root.getChildNodes();
				for(int i=0;i < nlParameters.getLength(); i++)
				{
				   nodeParameter = nlParameters.item(i);
				   // Children not named "parameter", such as whitespace text or comments, are
				   // skipped.
				   if (nodeParameter.getNodeName().equals("parameter"))
				   {
					   nl = nodeParameter.getChildNodes();
					   attributes=nodeParameter.getAttributes();
	                   attName = attributes.getNamedItem("name");
			           attType=attributes.getNamedItem("type");
			           Node attFailsIfNoRecord = attributes.getNamedItem("failsIfNoRecord");
			           // Defaults to true; only the exact value "false" turns it off, so
			           // failsIfNoRecord="FALSE" still fails on an empty result.
			           boolean failsIfNoRecord = ((attFailsIfNoRecord == null) || (attFailsIfNoRecord.getNodeValue() == null) || (!attFailsIfNoRecord.getNodeValue().equals("false")));
			           Node attDefaultValue = attributes.getNamedItem("defaultValue");
			           Node attDateFormat = attributes.getNamedItem("dateTimeFormat");
			           String dateFormat = null;
			           // The attribute overrides the global pattern, which the constructor always
			           // sets. An explicit dateTimeFormat="" therefore turns formatting off,
			           // because executeSQLCode skips an empty pattern.
			           if (defaultDateTimeFormat != null)
			        	   dateFormat = defaultDateTimeFormat;
			           if (attDateFormat != null)
			        	   dateFormat = attDateFormat.getNodeValue();
			           // An empty defaultValue attribute counts as no default.
			           String defaultValue = ((attDefaultValue == null) || (attDefaultValue.getNodeValue() == null) || (attDefaultValue.getNodeValue().isEmpty()))? null: attDefaultValue.getNodeValue();
                      if (attName != null)
                      {
                        if (attType != null)
                        {
      				     // Every non-blank text or CDATA child is run as its own query into the same
      				     // variable, so the last non-null result wins.
      				     for(int j =0;j < nl.getLength(); j++)
      				     {
      				       childOfParameter = nl.item(j);
      				      // Blank text such as indentation between tags is skipped, so it is never
      				      // sent as SQL.
      				      if ((childOfParameter.getNodeName().equals("#text") || (childOfParameter.getNodeName().equals("#cdata-section"))) && !childOfParameter.getNodeValue().trim().isEmpty()) 
   				          {
      				    	  
                            queryValue=executeSQLCode(childOfParameter.getNodeValue(),attType.getNodeValue(), failsIfNoRecord, defaultValue, dateFormat);
                            if (queryValue!=null)
                              addVariableWithULog(this.engineContext.resolveVariableName(attName.getNodeValue(),  actionName) , queryValue, attType.getNodeValue(), true);
	                      } 
      				     }	
                        }
                        else
                        	throw new EngineExceptionI(Messages.getString("sqlToParameters.3")+attName.getNodeValue()+Messages.getString("sqlToParameters.4")) ;
                      }
                      else
                    	  throw new EngineExceptionI(Messages.getString("sqlToParameters.5")) ;
				    }
				} // end of document loop
			}
			}
			catch (EngineExceptionI e) 
			{
				throw e;
			}
			catch (Exception e) 
			{
				throw new EngineExceptionI(e);
			}
	   }
	


		/**
		 * Does nothing unless a connection name was given, and always returns 0 when it completes.
		 * SQL errors are wrapped into EngineExceptionI.
		 */
		public int executeSimpleCode() throws EngineExceptionI 

		{
			
	          try
	          {
				if ((connectionName!= null) && (!connectionName.equals("")))
				{
					debugLog("executeSimpleCode", "Testing connection : "+connectionName, 3, "DEBUG");
					jdbcConnection=setConnection(connectionName, sqlTransName, sqlTransType);				
					// check transaction. Do we have to set autocommit on the connection?
					 setAutoCommit(jdbcConnection,isAutoCommit());
						    String xmlPart=parseTxtForMetadata(actionTxtCode);
						    if (xmlPart != null)
						    {
						     Document doc=getDocumentFromXmlPart(xmlPart);
						     parseAndExecute(doc);	
						    }
				} 	
	          }
	          catch (SQLException e)
	          {
	        	   throw new EngineExceptionI(e);  	
	          }
	          finally
	          {
	          // Runs even when parsing or a query fails, so autocommit connections are closed on
	          // every path; other transaction types keep theirs open.
	          if (isTransactionAutoCommit())
				   closeConnection(connectionName, sqlTransName, sqlTransType, true);	
	          }	
			return 0;	
		}

}
