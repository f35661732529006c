package com.zenriza.engine.action.ant;

import com.zenriza.engine.action.common.ActionCodeTypeI;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;

/**
 * This class wraps the Ant project class.<br>
 * <br>
 * <br>
 * This class enables to handle the ant logs:
 * the log methods write through the associated action.
 */
public class AntProject extends Project  {
	
	 /**
	  * This console logger is attached as a build listener. It is separate from the overridden log
	  * methods, which write through the action.
	  */
	 private DefaultLogger log ;
	 
	 public String sessionName = "";
	 public String actionName  = "";
	 public String logClassAndMethod = "";
	 public int actionLevel = 0;
	 /**
	  * log(String) uses this value until setLogLevel is called.
	  */
	 public int logLevel = 5;
	 ActionCodeTypeI action;
	/**
	 * A default ant logger printing to the System.out stream is created.
	 * 
	 * @param action the action the logs are written through
	 */
	public AntProject(ActionCodeTypeI action) {
		this.action = action;
		log = new DefaultLogger();
		log.setOutputPrintStream(System.out);
		this.addBuildListener(log);
	}
	public void setActionName(String pActionName) {this.actionName = pActionName;}
	public void setLogClassAndMethod(String pLogClassAndMethod) {this.logClassAndMethod = pLogClassAndMethod;}
	public void setSessionName(String pSessionName) {this.sessionName = pSessionName;}
	public void setLogActionLevel(int pActionLevel) {this.actionLevel = pActionLevel;}
	/**
	 * Set the log level.
	 * <br>
	 * <br>
	 * @param level One of {@link Project#MSG_DEBUG Project.MSG_DEBUG}, {@link Project#MSG_ERR Project.MSG_ERR}, {@link Project#MSG_INFO Project.MSG_INFO}, {@link Project#MSG_VERBOSE Project.MSG_VERBOSE} or {@link Project#MSG_WARN Project.MSG_WARN}.
	 */
		public void setLogLevel(int level) {
			// The level filters the console logger and is also the level that log(String) passes
			// to the action.
			log.setMessageOutputLevel(level);
			this.logLevel = level;
		}

	 
	 
		/**
		 * These have the same values as the Project constants. Inside this class, MSG_ERR refers
		 * to this declaration.
		 */
		public static final int MSG_ERR = 0,
				MSG_WARN = 1,
				MSG_INFO = 2,
				MSG_VERBOSE = 3,
				MSG_DEBUG = 4;
		
		
		/**
		 * Writes the log through the action
		 */
		public void log(String message, int msgLevel) {
			// Only MSG_ERR is tagged "ERROR". Warnings and all other levels are tagged "DEBUG".
			action.write(this.sessionName,this.logClassAndMethod,message,msgLevel,this.actionLevel,(msgLevel == MSG_ERR )? "ERROR" : "DEBUG");
		}
		
		public void log(String message, java.lang.Throwable throwable,int msgLevel) {
			action.write(this.sessionName,this.logClassAndMethod,message,msgLevel,this.actionLevel,(msgLevel == MSG_ERR )? "ERROR" : "DEBUG");
		}
		
		public void log(String message) {
			action.write(this.sessionName,this.logClassAndMethod,message,this.logLevel,this.actionLevel,"DEBUG");
		}
		
		public void log(Target target, String message,int msgLevel) {
			action.write(this.sessionName,this.logClassAndMethod,message,msgLevel,this.actionLevel,(msgLevel == MSG_ERR )? "ERROR" : "DEBUG");
		}
		
		public void log(Target target,String message,java.lang.Throwable throwable,int msgLevel) {
			// The target and the throwable are not forwarded. Only the message and the level reach
			// the action.
			action.write(this.sessionName,this.logClassAndMethod,message,msgLevel,this.actionLevel,(msgLevel == MSG_ERR )? "ERROR" : "DEBUG");
		}

		@Override
		public void log(Task task, String message, int msgLevel) {
			
			action.write(this.sessionName,this.logClassAndMethod,message,msgLevel,this.actionLevel,(msgLevel == MSG_ERR )? "ERROR" : "DEBUG");
		}

		@Override
		public void log(Task task, String message, Throwable throwable, int msgLevel) {
			action.write(this.sessionName,this.logClassAndMethod,message,msgLevel,this.actionLevel,(msgLevel == MSG_ERR )? "ERROR" : "DEBUG");
		}
		
}
