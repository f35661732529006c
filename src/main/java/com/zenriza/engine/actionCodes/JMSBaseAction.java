/*
 * Base for JMS action codes. prepare reads the action's bound parameters into connection
 * properties, an acknowledge mode, a session name and a destination name, and picks a class
 * loader. execute then runs the subclass's doExecute with that loader installed as the thread's
 * context class loader. Subclasses call setConnection to get a JMSConnection shared through a
 * connection manager named "JMS." plus the connection name, and then setSession to open the named
 * session. The connection is created lazily on first use from the properties of the action that
 * first registered it.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.actionCodes.jms.JMSConnection;
import com.zenriza.engine.actionCodes.jms.JMSConnectionProperties;
import com.zenriza.engine.actionCodes.jms.JMSRuntimeConnection;
import com.zenriza.engine.core.UtilsService;
import com.zenriza.engine.core.main.connections.ConnectionManagerI;
import com.zenriza.engine.core.main.connections.RuntimeDatasource;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import jakarta.jms.JMSException;

import java.sql.ResultSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class JMSBaseAction extends AbstractAction{

	/**
	 * JMS session acknowledge mode as mapped in prepare; the values 0 to 3 match
	 * jakarta.jms.Session's SESSION_TRANSACTED, AUTO_ACKNOWLEDGE, CLIENT_ACKNOWLEDGE and
	 * DUPS_OK_ACKNOWLEDGE constants.
	 */
	int acknowLedgePolicy;
	
	/**
	 * Built fresh by each prepare call and read later by the runtime datasource when it first
	 * connects.
	 */
	private JMSConnectionProperties properties; 
	String jmsSessionName;
	JMSConnection jmsConnection;
	String jmsDestinationName;

	protected JMSBaseAction(String actionCodeName, boolean bNullCodeAllowed) {
		super(actionCodeName, bNullCodeAllowed);
	}

	public static final Logger log = LogManager.getLogger("com.zenriza.engine.actionCodes");

	/**
	 * Class loader chosen in prepare and installed as the thread's context loader only for the
	 * duration of doExecute.
	 */
	ClassLoader cl;


	/**
	 * Holds the engine-wide connection lock while it looks up or registers the manager and its
	 * datasource, so concurrent actions sharing a connection name get one manager and one
	 * datasource; e.g. connection "Q1" uses manager "JMS.Q1". The lock is released before
	 * getConnection, so the connect itself happens outside it and is serialised instead by the
	 * datasource's synchronized getConnection.
	 */
	protected void setConnection() throws  Exception {
		String managerName = "JMS."+connectionName;
		final ReentrantLock lockObject = engineContext.getConnectionlock();
		lockObject.lockInterruptibly();
		try{
			final ConnectionManagerI connManager;
			if(! actionContext.existsConnectionManager(managerName) ){
				actionContext.addNewConnectionManager ( managerName, connectionName, "JMS" );
				connManager = actionContext.getConnectionManager(managerName);
			}
			else{
				connManager = actionContext.getConnectionManager(managerName);
			}
			// Create default RuntimeDatasource
			final RuntimeDatasource<JMSConnection> dataSource;
			if( ! connManager.hasRuntimeDataSource() ) {
				dataSource = createRuntimeConnectionJMS();
				connManager.setRuntimeDataSource(dataSource);
				// The engine lock is dropped before unlockAll on the manager, which is called only
				// when this call installed the datasource.
				lockObject.unlock();
				connManager.unlockAll();
			}
			else {
				dataSource = connManager.getRuntimeDataSource();
				lockObject.unlock();
			}
			jmsConnection = dataSource.getConnection(managerName).getUnderlyingConnection();
		}	    
		finally {
			// Covers exits by exception before either explicit unlock; the isHeldByCurrentThread
			// check prevents a second unlock, which would throw IllegalMonitorStateException.
			if ( lockObject.isHeldByCurrentThread() && lockObject.isLocked() ) {
				lockObject.unlock();	// release the lock if still held
			}
		}
	}
	
	/**
	 * The connection is opened on the first getConnection, using the properties of the action that
	 * created this datasource; later actions that find it in the manager reuse that same
	 * connection whatever their own properties. close does nothing if no connection was ever
	 * opened.
	 */
	RuntimeDatasource<JMSConnection> createRuntimeConnectionJMS() {
		return new RuntimeDatasource<JMSConnection>()
		{
			private JMSRuntimeConnection runtimeConnection = null;
			@Override
			public synchronized JMSRuntimeConnection getConnection(String name) throws EngineExceptionI
			{
				if ( runtimeConnection == null ) {
					final JMSConnection connection = new JMSConnection(properties);
					connection.connect(JMSBaseAction.this);
					runtimeConnection = new JMSRuntimeConnection(connection);
				}
				return runtimeConnection;
			}
			@Override
			public void close(boolean commit) throws EngineExceptionI
			{
				if ( runtimeConnection != null ) {
					runtimeConnection.close(commit);
				}
			}
		};
	}

	protected void setSession() throws JMSException  {
		jmsConnection.createSession(jmsSessionName, acknowLedgePolicy, false);
	}


	@Override
	public void prepare(ResultSet rSet) throws EngineExceptionI {
		connectionName = getLocalStringBindedParameter(rSet, "JMS_CONNECTION");
		// Defaults to SESSION_TRANSACTED; any text other than the four names below fails prepare.
		String acknowLedgeModeParameter = getLocalStringBindedParameter(rSet, "JMS_ACKNOWLEDGE_MODE", "SESSION_TRANSACTED");

		switch ( acknowLedgeModeParameter ){
		case "SESSION_TRANSACTED"  : this.acknowLedgePolicy = 0; break;
		case "AUTO_ACKNOWLEDGE"    : this.acknowLedgePolicy = 1; break;
		case "CLIENT_ACKNOWLEDGE"  : this.acknowLedgePolicy = 2; break;
		case "DUPS_OK_ACKNOWLEDGE" : this.acknowLedgePolicy = 3; break;
		default:
			throw new EngineExceptionI(Messages.getString("JMSBaseAction.0")+acknowLedgeModeParameter); //$NON-NLS-1$
		}

		properties = new JMSConnectionProperties();

		properties.setInitialContextFactory(getLocalStringBindedParameter(rSet, "JMS_INITIAL_CONTEXT_FACTORY")); //$NON-NLS-1$
		String moduleName = getLocalStringBindedParameter(rSet, "MODULE", null);
		// Must follow the creation of properties, because the fallback loader lookup reads the
		// initial context factory class name from it.
		getClassLoader(moduleName);
		properties.setJmsLogin(getLocalSecretBindedParameter(rSet, "JMS_LOGIN", null));
		// The secret JMS_PASSWORD wins; JMS_UNCRYPTED_PASSWORD serves only as its default.
		properties.setJmsPassword(getLocalSecretBindedParameter(rSet, "JMS_PASSWORD", getLocalStringBindedParameter(rSet, "JMS_UNCRYPTED_PASSWORD", null))); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setConnectionFactoryName(getLocalStringBindedParameter(rSet, "JMS_CONNECTION_FACTORY_NAME", "ConnectionFactory")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setJndiProviderUrl(getLocalStringBindedParameter(rSet, "JMS_PROVIDER_URL")); //$NON-NLS-1$
		properties.setJmsClientId(getLocalStringBindedParameter(rSet, "JMS_CLIENT_ID", null));
		jmsSessionName = getLocalStringBindedParameter(rSet, "JMS_SESSION_NAME", "T1");
		jmsDestinationName = getLocalStringBindedParameter(rSet, "JMS_DESTINATION_NAME", null);

		/* Retrieves list of JMS server properties */

		String jmsServerProperties = getLocalStringBindedParameter(rSet, "JMS_SERVER_PROPERTIES", null);
		
		if( jmsServerProperties != null ){

			Document doc=null;
			
			try {
				// The text is wrapped in a root element so several sibling property elements parse
				// as one document; e.g. <property name="a" value="1"/> becomes setProperty("a",
				// "1").
				doc = UtilsService.getXmlUtils().stringToDOMDocument("<root>"+jmsServerProperties+"</root>"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			} 
			
			Node root = doc.getFirstChild();
			NodeList list = root.getChildNodes();
			
			for( int i = 0 ; i < list.getLength() ; i ++ ){
				
				Node child = list.item(i);
				
				// Other nodes, such as whitespace text between elements, are skipped by this name
				// check.
				if( child.getNodeName().equals("property") ){ //$NON-NLS-1$

					Node name =  child.getAttributes().getNamedItem("name"); //$NON-NLS-1$
					Node value = child.getAttributes().getNamedItem("value"); //$NON-NLS-1$

					// A property element missing either attribute is ignored rather than rejected.
					if( name != null && value != null ) {
						properties.setProperty(name.getNodeValue(), value.getNodeValue());	
					}
				}
			}
		}
	}

	/**
	 * A named module's loader is used when found. Otherwise the default loader is tried, and if it
	 * cannot load the initial context factory class, the internal one is tried. A failure on the
	 * internal loader, or of the class loader service, becomes an EngineExceptionI.
	 */
	private void getClassLoader(String moduleName) throws EngineExceptionI {

		try {
			if(moduleName != null) {
				cl = ClassLoaderServiceProvider.instance().getClassLoader(moduleName);
			}

			if(cl == null) {
				try {
					cl = ClassLoaderServiceProvider.instance().getClassLoader("default");
					Class.forName((String) properties.getProperties().get("java.naming.factory.initial"), true, cl);
				}
				catch (ClassNotFoundException ex) {
					cl = ClassLoaderServiceProvider.instance().getClassLoader("internal");
					Class.forName((String) properties.getProperties().get("java.naming.factory.initial"), true, cl);
				}
			}
		} catch (ClassLoaderServiceProvider.ClassLoaderServiceException | ClassNotFoundException e) {
			throw new EngineExceptionI(e);
		}

	}

	@Override
    public void execute() throws Throwable {
        // The caller's context loader is restored even when doExecute throws, so the chosen loader
        // is visible only during the action.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(cl);

            doExecute();
        }
        finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }

	abstract void doExecute() throws Throwable;
}
