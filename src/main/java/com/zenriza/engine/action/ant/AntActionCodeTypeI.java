package com.zenriza.engine.action.ant;

import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.core.ISessionContext;
import com.zenriza.engine.core.manager.IActionContext;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import org.apache.tools.ant.Project;

/**
 * Mother Class for Ant Actions.<br>
 * <br>
 * It holds a {@link com.zenriza.engine.action.ant.AntProject} object.<br>
 */
public class AntActionCodeTypeI extends ActionCodeTypeI {
	
	/**
	 * Builds a wrapper to the ant project
	 */
	protected AntActionCodeTypeI() {
		super();
		actionCodeName = "Ant operation";
		// The project is built here, so it already exists when setContexts passes the log settings
		// to it, and getProject never returns null after construction unless a subclass replaces
		// the field.
		project = new AntProject(this);
		project.setLogClassAndMethod("Ant Action"); 
	}
	
	/**
	 * Get the @link com.zenriza.engine.action.ant.AntProject
	 * @return the ant project of this action
	 */
	public AntProject getProject() {
		return project;
	}
	
	protected AntProject project;
	
	/**
	 * Sets the contexts and passes the log settings to the ant project.
	 *
	 * @param aName the a name
	 * @param aActionContext the a action context
	 * @param aSessionContext the a session context
	 * @throws EngineExceptionI the engine exception i
	 */
	public void setContexts(String aName, IActionContext aActionContext, ISessionContext aSessionContext)
			throws EngineExceptionI {
		// Runs first so that actionLevel, sessionName and actionName are read only after the
		// parent has handled the contexts.
		super.setContexts(aName, aActionContext, aSessionContext);
		setLogActionLevel(this.actionLevel);
		setSessionName(sessionName);
		// Every setContexts call resets the level to MSG_DEBUG and overrides any earlier setLevel
		// call.
		setLevel(Project.MSG_DEBUG);
		setProjetActionName(this.actionName);
	}
	
	/**
	 * Sets the name for logs
	 * 
	 * @param pActionName
	 */
	public void setProjetActionName(String pActionName) {
		this.project.setActionName(pActionName);
	}
	
	/**
	 * Sets the action level of the log
	 * 
	 * @param pActionLevel
	 */
	public void setLogActionLevel(int pActionLevel) {
		this.project.setLogActionLevel(pActionLevel);
	}
	
	/**
	 * Sets the session name attributes  of the log
	 * 
	 * @param pSessionName
	 */
	public void setSessionName(String pSessionName) {
		this.project.setSessionName(pSessionName);
	}
	
	/**
	 * Sets the log level
	 * 
	 * @param level
	 */
	public void setLevel(int level) {
		this.project.setLogLevel(level);
	}
}
