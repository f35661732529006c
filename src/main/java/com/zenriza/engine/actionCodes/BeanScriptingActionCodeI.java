package com.zenriza.engine.actionCodes;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.IScriptContext;
import com.zenriza.engine.core.IScriptingEngineProvider;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.module.classloader.ClassLoaderServiceProvider;
import com.zenriza.engine.resolver.manager.secure.ICertifiable;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.bsf.BSFException;
import org.apache.bsf.BSFManager;

/**
 * This class is created in order to handle any BSF compatible language<BR>
 * 
 */
public class BeanScriptingActionCodeI extends ActionCodeTypeI  implements
		ICertifiable {
	/**
	 * A bsf Manager
	 */
	BSFManager bsfManager;

	/**
	 * the name of the scripting connection
	 */
	String connectionName = "";

	/**
	 * The language
	 */
	String language = "";

	@Override
	/**
	 * Overriding of standard stopAction method
	 * In order to stop Action step and stop it properly
	 */
	public void stopAction(Thread th) {

		// The stop is logged first, then the running script is torn down.
		write(sessionName,
				Messages.getString("BeanScriptingActionCodeI.0"),
				actionName
						+ Messages.getString("BeanScriptingActionCodeI.1"), 1,
				actionLevel, "ERROR");

		setStoppingAction(true);
		if (bsfManager != null) {
			// Terminating the engines first means the interrupt below reaches a thread whose
			// script is already ended or is about to check Thread.interrupted.
			bsfManager.terminate();
		}

		// interrupt the running thread

		if (th != null) {
			th.interrupt();
		}

	}

	/**
	 * Standard Constructor
	 * 
	 */
	public BeanScriptingActionCodeI() {
		actionCodeName = "BSF Class";
		actionClassName = "BeanScriptingActionCodeI";
	}

	/**
	 * Execute this code step by step
	 * 
	 * @return
	 * @throws EngineExceptionI
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet,
			ResultSetMetaData sourceRSMD) throws EngineExceptionI {
		return executeCodewithRSet(sourceRSet);
	}

	public int setConnection(ResultSet sourceRSet, ClassLoader cl) throws EngineExceptionI {

		// first check the connection name
		try {
			// A missing SCRIPTING_CONNECTION is not an error; it falls back to
			// "DEFAULT_CONNECTION".
			connectionName = (String) this.getLocalStringBindedParameter(
					sourceRSet, "SCRIPTING_CONNECTION");
		} catch (EngineExceptionI e) {
			// if no connection name has been set
			// define the default ones
			connectionName = "DEFAULT_CONNECTION";

		}
        
        
            // Uses the language field, so language must be set beforehand, as executeCodewithRSet
            // does. The runtime is BEANSHELL whatever the language.
            bsfManager = (BSFManager) engineContext
					.getScriptingProvider()
					.createScriptingEngine(IScriptingEngineProvider.EngineRuntime.BEANSHELL,
							language, connectionName, this,cl).getScriptingEngine();
            return 0;
	}

	public int executeCodewithRSet(ResultSet sourceRSet) throws EngineExceptionI {
		int ret = 0;

		// Get the language name
		language = (String) this.getLocalStringBindedParameter(sourceRSet,
				"SCRIPTING_LANGUAGE").toLowerCase();
		
		String library = (String) this.getLocalStringBindedParameter(sourceRSet,
				"MODULE",null);
		
		// The language is lower-cased, so "JavaScript" matches. A MODULE is accepted only for
		// beanshell and javascript.
		if (!language.equals("beanshell") && !language.equals("javascript") && library!=null)
			throw new EngineExceptionI(Messages.getString("BeanScriptingActionCodeI.2")+language+Messages.getString("BeanScriptingActionCodeI.3"));
		
			ClassLoader bindedClassLoader = null;
			try {
				// creating the language engine
				this.setConnection(sourceRSet,null);

				ClassLoader clExecution = null;
				
				if (library!=null)
				{
					 clExecution = ClassLoaderServiceProvider.instance().getClassLoader(library);
				}else
				{
					// fall back to the default classloader
				     clExecution = ClassLoaderServiceProvider.instance().getClassLoader("default");
				} 
				
				// The first run on an engine binds its loader under "__cl__" and later runs reuse
				// it. A module resolving to a different loader is refused. Without a module, the
				// bound loader wins silently.
				bindedClassLoader = (ClassLoader)bsfManager.lookupBean("__cl__");
				if (bindedClassLoader!=null) 
				{
					// a module classloader must match the one already bound to the engine
					if (bindedClassLoader!=clExecution && library!=null)
					{
						throw new EngineExceptionI(Messages.getString("BeanScriptingActionCodeI.4"));
					}
					
					clExecution = bindedClassLoader;
				}else
				{
		            //bind the classloader for all the language
		            bsfManager.registerBean("__cl__",clExecution);
				}
				
				final ISecretValue strFinalActionCode = getLocalFinalSecretBindedCode(
						 sourceRSet,actionTxtCode);

				// execute the code
				if (Thread.interrupted()) {
					throw new InterruptedException();
				}

				// The context kind depends on isEncrypted.
				IScriptContext ctx = actionContext.createScriptContext(isEncrypted() ? "s" : "e");
				boolean beanAdded = false;
				// Declaring "__ctx__" is best effort; on failure the script runs without the
				// context object.
				try
				{
					bsfManager.declareBean("__ctx__",ctx,IScriptContext.class);
					beanAdded=true;
				}
				catch(Exception ex)
				{
					//skip exception as the behavior will work as before but without the object's context in environement
					logger.debug("unexpected",ex);
				}
				
				ClassLoader previousClassLoader=null;
				try
				{
				 // The script runs with the module loader as context loader. finally restores the
				 // previous one even when the script throws.
				 if (clExecution!=null) 
				 {
					 previousClassLoader = Thread.currentThread().getContextClassLoader();
					 Thread.currentThread().setContextClassLoader(clExecution);
				 }
				 // When certified, the code text is read with the secret context inside the secret
				 // statement; otherwise it is read with a null context.
				 if (this.isCertified()) {
					secret(new ISecretStatement<Object>() {

						@Override
						public Object execute(ISecretContext context) throws Throwable {
							bsfManager.exec(language, "String",-1, -1,
										strFinalActionCode.getString(context));
							return null;
						}
					});
				} else {
					bsfManager.exec(language,"String",-1, -1,
							strFinalActionCode.getString(null));
				}
				}finally
				{
					if (previousClassLoader!=null)
					  Thread.currentThread().setContextClassLoader(previousClassLoader);
					// "__ctx__" is removed only if it was declared above, and the context is closed
					// once the script has ended, even when it throws.
					try {
						if (beanAdded) bsfManager.undeclareBean("__ctx__");
					} finally {
						ctx.close();
					}
				}

			} catch (BSFException e) {
				// if an exception occurs
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						"BSFException : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
				// if an exception occures send it
				this.debugLog("executeSimpleCode", "BSFException : "  //$NON-NLS-1$ //$NON-NLS-2$
						+ e.getMessage(), 1, "ERROR"); //$NON-NLS-1$
				ret = -1;
				// A javascript failure naming "__ctx__" on an engine with a bound loader gets its
				// own message instead of the raw BSF error.
				if (language.equals("javascript") && bindedClassLoader!=null && e.getMessage().contains("__ctx__"))
				{
					throw new EngineExceptionI(Messages.getString("BeanScriptingActionCodeI.5"));
				}
				else
				 throw new EngineExceptionI(e);
			} catch (EngineExceptionI e) {
				// if an exception occurs
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						"EngineExceptionI : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
				// if an exception occures send it
				this.debugLog("executeSimpleCode", //$NON-NLS-1$
						Messages.getString("BeanScriptingActionCodeI.6")+ e.getMessage(), //$NON-NLS-1$
						1, "ERROR"); //$NON-NLS-1$
				ret = -1;
				throw e;
			} catch (InterruptedException e) {
				// Restores the interrupt flag cleared by Thread.interrupted so callers still see
				// the stop.
				Thread.currentThread().interrupt();
				// if an exception occurs
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						"Killed by Engine, " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
				// if an exception occures send it
				this.debugLog("executeSimpleCode", //$NON-NLS-1$
						Messages.getString("BeanScriptingActionCodeI.7")+ e.getMessage(), //$NON-NLS-1$
						1, "ERROR"); //$NON-NLS-1$
				throw new EngineExceptionI(Messages.getString("BeanScriptingActionCodeI.8"),e);//$NON-NLS-1$
			} catch (Exception e) {
				// if an exception occurs
				this.publishVariable(VariableType.CORE_RET_MESS.getName(),
						"Exception : " + e.getMessage(), "String", false); //$NON-NLS-1$ //$NON-NLS-2$
				// if an exception occures send it
				this.debugLog("executeSimpleCode", //$NON-NLS-1$
						Messages.getString("BeanScriptingActionCodeI.9")+ e.getMessage(), //$NON-NLS-1$
						1, "ERROR"); //$NON-NLS-1$
				ret = -1;
				throw new EngineExceptionI(e);
			}

		return ret;
	}

	public int executeSimpleCode() throws EngineExceptionI {
		return executeCodewithRSet(null);

	}

	/**
	 * Uncertified by default, so scripts run outside the secret statement until
	 * setCertified(true).
	 */
	private boolean certified = false;

	public boolean isCertified() {
		return certified;
	}

	/**
	 * Change the current certified status
	 * 
	 * @param certified
	 *            {@link Boolean}
	 */
	public void setCertified(boolean certified) {
		this.certified = certified;
	}
}
