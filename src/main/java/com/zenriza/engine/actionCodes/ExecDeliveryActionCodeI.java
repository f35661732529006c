/*
 * Launches a delivery as a child session of the current action and can wait for it to finish. In
 * memory mode the child runs through an engine client: the local engine API, an API object built
 * on the spot for command-line runs, or a remote engine reached by host and port. Otherwise a
 * separate Java process is started. prepare copies the DELIV_* bound parameters into fields, and
 * executeRSet launches one child from them. Children that are not waited on stay in lstSessions or
 * lstCmdLineProcesses until finalizeSimpleExecuteCode waits for them, checks them and clears both
 * maps. executeDirectBindedFetch repeats prepare and launch for each source row and can cap how
 * many children run at once.
 */
package com.zenriza.engine.actionCodes;

import com.zenriza.engine.EngineServerI;
import com.zenriza.engine.Global;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.action.common.BindExpressionReplacer;
import com.zenriza.engine.common.tools.ProcessWrapper;
import com.zenriza.engine.core.IEngineClient;
import com.zenriza.engine.core.common.LocalSession;
import com.zenriza.engine.core.common.RemoteSessionInfo;
import com.zenriza.engine.core.common.VariablePublicationMode;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects2.SessionDataExchange;
import com.zenriza.engine.core.common.objects2.Variable;
import com.zenriza.engine.rmi.EngineServerAPI_V1_2_temp;
import com.zenriza.engine.secret.ISecretContext;
import com.zenriza.engine.secret.ISecretStatement;
import com.zenriza.engine.secret.ISecretValue;
import com.semarchy.xdi.engine.common.EngineFactory;
import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Action code that executes a delivery in a child session, either in memory
 * (locally or on a remote engine) or in a separate process.
 */
public class ExecDeliveryActionCodeI extends ActionCodeTypeI {

	/**
	 * Host of a remote engine. In executeRSet, a null value selects a local in-memory launch, and
	 * a set value makes memory mode mandatory.
	 */
	ISecretValue engineIP;
	ISecretValue enginePort;
	String engineServerAPI;
	// Nom du repository dans lequel se trouve la délivrance
	String deliveryRepositoryName;
	/**
	 * These three defaults only hold until prepare overwrites them from the bound parameters.
	 */
	Boolean bAsynchroneExecution;
	Boolean bWaitAllExecutions;
	Boolean bCopyAllVariables;
	String sDeliveryName;
	String sDeliveryPath;
	String sSessionName;
	String sConfiguration = null;
	/**
	 * prepare defaults this to -1, and executeDirectBindedFetch only throttles when the value is
	 * positive.
	 */
	Integer nbMaxParallelSessions;
	Integer sessionLogLevel;

	/**
	 * True runs the child through an engine client API; false starts a separate JVM process.
	 */
	boolean memoryMode = true;
	/**
	 * Set by executeRSet: true when no file path was given, so the delivery is located by its
	 * name.
	 */
	boolean deliveryNameMode = false;
	boolean remoteDeliveryMode = false;

	String JVMParameters = null;

	/**
	 * Maps each child session id to the client that started it. Synchronous children are removed
	 * once waited on, so after executeRSet returns, the entries left are asynchronous memory-mode
	 * children.
	 */
	Map<String, IEngineClient> lstSessions = new TreeMap<>();
	
	/**
	 * Maps each child session id to the wrapper of its process. Filled only in process mode, and
	 * emptied only by finalizeSimpleExecuteCode.
	 */
	private Map<String, ProcessWrapper> lstCmdLineProcesses = new TreeMap<>();

	private Process proc;

	private Boolean redirectStandardOutput;

	private String configuration;

	private Boolean asyncIgnoreErrors;

	private ISecretValue user;

	private ISecretValue password;

	/**
	 * Sent to a remote engine only when an encrypted password is not available.
	 */
	private ISecretValue uncryptedPassword;

	/**
	 * Default constructor.
	 */
	public ExecDeliveryActionCodeI() {
		bNullCodeAllowed = true;
		// Defaults used before prepare has read any parameter.
		bAsynchroneExecution = false;
		bWaitAllExecutions = true;
		bCopyAllVariables = false;
		actionCodeName = "Delivery execution";
		actionClassName = "ExecDeliveryActionCodeI";
	}

	/**
	 * Builds the variables to hand to an in-memory child. It walks the engine's copied variables
	 * and keeps those that pass the ownership filter. A name "<actionName><suffix>rest" is renamed
	 * to "<engine name><suffix>rest". Each value is resolved against the current row when one
	 * exists, and each copy is marked DYNAMIC. Any failure publishes CORE_RET_MESS on this action,
	 * logs an error and is rethrown as EngineExceptionI.
	 */
	List<Variable> copyVariablesToNewEngine(ResultSet sourceRSet, IEngineClient co, String sessionID, Boolean copyAll) throws EngineExceptionI {
		List<Variable> ret = new ArrayList<>();
		Iterator<Variable> it = engineContext.getAllCopiedVariables().values().iterator();
		while (it.hasNext()) {
			Variable var = it.next();
			String varName = var.getName();
			
			// With copyAll false, only non-core variables owned by this action pass the test
			// below. With copyAll true, every variable of another action passes as well.
			boolean launchingAction = (var.getActionName()!=null && var.getActionName().equals(actionName));
			boolean sessionVar = (var.getActionName()==null);
			boolean startsWithCore = var.isCore();
			/* Session variables are never copied, core variables of the launching action are skipped,
			and variables of other actions are copied only when copyAll is set */
			if (sessionVar || !(launchingAction || copyAll) || (launchingAction && startsWithCore)) {
				continue;
			}
			try {
				String newVarName;
				// Only names prefixed by this action's name are rewritten; names from other
				// actions are kept as they are.
				if (varName.startsWith(actionName + runtimeContext.VARIABLE_PATH_SUFFIXE)) {
					String engineName = null;
					// Without a session id, the engine name cannot be asked for, so the literal
					// text ${engineName} becomes the prefix.
					if (sessionID != null) {
						engineName = co.getEngineName(sessionID);
					} else {
						engineName = "${engineName}";
					}
					newVarName = engineName + runtimeContext.VARIABLE_PATH_SUFFIXE
							+ varName.substring((actionName + runtimeContext.VARIABLE_PATH_SUFFIXE).length());
				} else {
					newVarName = varName;
				}
				String newVal = var.getValue();
				// With a row, the row's bind expressions are substituted first, then the string is
				// transformed with the flag true. Without a row, only the transform runs, with the
				// flag false.
				if (sourceRSet != null) {
					newVal = BindExpressionReplacer.replaceBindedExpressions(sourceRSet, newVal, objectStartDelimiter, objectEndDelimiter, this);
					newVal = actionContext.transformStringParameter(newVal,true);
				} else {
					newVal = actionContext.transformStringParameter(newVal,false);
				}
				Variable newVar = new Variable(newVarName, newVal, var.getType());
				// Every copy gets the DYNAMIC publication mode, whatever mode the source variable
				// had.
				newVar.setMode(VariablePublicationMode.DYNAMIC);
				ret.add(newVar);
			} catch (SQLException e) {
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false);
				write(sessionName, Messages.getString("ExecDeliveryActionCodeI.4"), actionName + " : SQLException : " + e.getMessage(), 1,
						actionLevel, "ERROR");
				throw new EngineExceptionI("SQLException : " + e.getMessage(), e);
			} catch (Exception e) {
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), Messages.getString("ExecDeliveryActionCodeI.0") + e.getMessage(), "String", false);
				write(sessionName, Messages.getString("ExecDeliveryActionCodeI.1"), actionName + Messages.getString("ExecDeliveryActionCodeI.2") + e.getMessage(), 1,
						actionLevel, "ERROR");
				throw new EngineExceptionI(Messages.getString("ExecDeliveryActionCodeI.3") + e.getMessage(), e);
			}
		}
		return ret;
	}

	/**
	 * Applies the same ownership filter as copyVariablesToNewEngine, but returns command-line
	 * arguments for a child process instead of Variable objects. For example, variable
	 * "<actionName><suffix>X" with value v yields the three arguments "-var", "~<suffix>X" and v,
	 * so the "~" prefix replaces the action name.
	 */
	List<String> getVariableArgs(ResultSet sourceRSet, Boolean copyAll) throws EngineExceptionI {
		List<String> sb = new ArrayList<>();
		int ret = 0;
		Iterator<Variable> it = engineContext.getAllCopiedVariables().values().iterator();
		while (it.hasNext() && ret != -1) {
			Variable var = it.next();
			String varName = var.getName();
			
			boolean launchingAction = (var.getActionName()!=null && var.getActionName().equals(actionName));
			boolean sessionVar = (var.getActionName()==null);
			boolean startsWithCore = var.isCore();
			/* Session variables are never copied, core variables of the launching action are skipped,
			and variables of other actions are copied only when copyAll is set */
			if (sessionVar || !(launchingAction || copyAll) || (launchingAction && startsWithCore)) {
				continue;
			}
			try {
				String newVarName;
				if (varName.startsWith(actionName + runtimeContext.VARIABLE_PATH_SUFFIXE))
					newVarName = "~" + runtimeContext.VARIABLE_PATH_SUFFIXE
							+ varName.substring((actionName + runtimeContext.VARIABLE_PATH_SUFFIXE).length());
				else
					newVarName = varName;
				String newVal = var.getValue();
				if (sourceRSet != null) {
					newVal = actionContext.transformStringParameter(newVal,true);
					newVal = BindExpressionReplacer.replaceBindedExpressions(sourceRSet, newVal, objectStartDelimiter, objectEndDelimiter, this);
				} else {
					newVal = actionContext.transformStringParameter(newVal,false);
				}
				// Name and value are separate list elements, so a value containing spaces stays
				// one argument when the list is passed to Runtime.exec.
				sb.add("-var");
				sb.add(newVarName);
				sb.add(newVal);
			} catch (SQLException e) {
				addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(), "SQLException : " + e.getMessage(), "String", false);
				write(sessionName, "ExecDeliveryActionCodeI=>copyVariablesToNewEngine", actionName + " : SQLException : " + e.getMessage(), 1, actionLevel,
						"ERROR");
				throw new EngineExceptionI("SQLException : " + e.getMessage(), e);
			}
		}
		return sb;
	}

	/**
	 * @see com.zenriza.engine.action.common.ActionCodeTypeI#finalizeDirectBindedFetch(int)
	 */
	@Override
	public int finalizeDirectBindedFetch(int numRecord) throws EngineExceptionI {
		// Row-by-row execution ends with the same waiting, error check and cleanup as a single
		// execution.
		return finalizeSimpleExecuteCode();
	}

	/**
	 * Parameters are read again for every row, so each row can point at a different delivery,
	 * engine or mode before its child is launched.
	 */
	public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD) throws Exception {
		prepare(sourceRSet);
		// Throttling applies only to asynchronous runs that will be waited on and that have a
		// positive limit. For example, with a limit of 3 and 3 children running, this polls every
		// delay milliseconds (100) until one ends. Thread.interrupted also clears the interrupt
		// flag and ends the wait.
		if (bAsynchroneExecution && bWaitAllExecutions && this.nbMaxParallelSessions.intValue() > 0) {
			while (getNbRunningSessions() >= nbMaxParallelSessions.intValue() && !Thread.interrupted()) {
				Thread.sleep(delay);
			}
		}
		return executeRSet(sourceRSet);
	}

	/**
	 * Counts children of the current mode that are still running. Memory mode asks each session's
	 * client. A client that throws is logged, and that session is not counted.
	 */
	private int getNbRunningSessions() {
		int nbRunningSessions = 0;
		if (memoryMode) {
			for (Map.Entry<String, IEngineClient> entry : lstSessions.entrySet()) {
				try {
					if (entry.getValue().isRunningSession(entry.getKey())) {
						nbRunningSessions++;
					}
				} catch (Exception e) {
					logger.warn("An exception occured : ", e);
				}
			}
			return nbRunningSessions;
		} else {
			// In process mode, a child counts as running while its process is alive, whatever its
			// session state.
			for (Map.Entry<String, ProcessWrapper> entry : lstCmdLineProcesses.entrySet()) {
				ProcessWrapper pw = entry.getValue();
				if (pw.isProcessAlive()) {
					nbRunningSessions++;
				}
			}
			return nbRunningSessions;
		}
	}

	/**
	 * Reads every launch parameter from the given row, or from the plain parameters when rSet is
	 * null, falling back to the defaults shown. It returns 0.
	 */
	int prepare(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;

		memoryMode = getLocalBooleanBindedParameter(rSet, "DELIV_MEMORY_MODE", Boolean.valueOf(true));
		// DELIV_ENGINE_HOST wins; DELIV_ENGINE_IP is only the fallback default.
		engineIP = getLocalSecretBindedParameter(rSet, "DELIV_ENGINE_HOST", getLocalStringBindedParameter(rSet, "DELIV_ENGINE_IP", null));
		enginePort = getLocalSecretBindedParameter(rSet, "DELIV_ENGINE_PORT", null);
		deliveryRepositoryName = getLocalStringBindedParameter(rSet, "DELIV_REPOSITORY", null);

		// Fills in the missing half of a remote address. A port alone gets Global.HTTP_HOST as
		// host, and a host alone gets the runtime HTTP_PORT. For example, only port 4242 set leads
		// to Global.HTTP_HOST:4242.
		if (!enginePort.isNull() && engineIP.isNull())
			engineIP.setDefaultValue(Global.HTTP_HOST);
		else if(enginePort.isNull() && !engineIP.isNull()) 
			enginePort.setDefaultValue(String.valueOf(runtimeContext.HTTP_PORT));
		
		// A remote engine can only run the child in memory, so combining a host with process mode
		// is rejected before any other parameter is read.
		if (!engineIP.isNull() && !memoryMode) {
			throw new EngineExceptionI(Messages.getString("ExecDeliveryActionCodeI.5")+Messages.getString("ExecDeliveryActionCodeI.6"));
		}
		engineServerAPI = getLocalStringBindedParameter(rSet, "DELIV_ENGINE_API", "EngineServerAPI");
		bAsynchroneExecution = getLocalBooleanBindedParameter(rSet, "DELIV_ASYNCHRONE_EXECUTION", Boolean.valueOf(false));
		bWaitAllExecutions = getLocalBooleanBindedParameter(rSet, "DELIV_WAIT_ALL_SESSIONS", Boolean.valueOf(true));
		nbMaxParallelSessions = getLocalIntegerBindedParameter(rSet, "DELIV_MAX_PARALLEL_SESSIONS_NUMBER", Integer.valueOf(-1));
		sDeliveryName = getLocalStringBindedParameter(rSet, "DELIV_NAME", "");
		sDeliveryPath = getLocalStringBindedParameter(rSet, "DELIV_FILE_NAME", "");
		sSessionName = getLocalStringBindedParameter(rSet, "DELIV_SESSION_NAME", "");
		sessionLogLevel = getLocalIntegerBindedParameter(rSet, "DELIV_SESSION_LOG_LEVEL", null);
		// Defaults to true, so finalize checks asynchronous children for errors only when this is
		// explicitly false.
		asyncIgnoreErrors = getLocalBooleanBindedParameter(rSet, "DELIV_ASYNC_IGNORE_ERRORS", Boolean.valueOf(true));
		configuration = getLocalStringBindedParameter(rSet, "DELIV_CONFIGURATION", null);
		bCopyAllVariables = getLocalBooleanBindedParameter(rSet, "DELIV_COPY_ALL_CONTEXT", Boolean.valueOf(false));
		JVMParameters = getLocalStringBindedParameter(rSet, "DELIV_JVM_PARAMETERS", null);
		redirectStandardOutput = getLocalBooleanBindedParameter(rSet, "DELIV_STANDARD_OUTPUT_REDIRECTION", Boolean.valueOf(false));
		user = getLocalSecretBindedParameter(rSet, "DELIV_ENGINE_USER_NAME", null);
		password = getLocalSecretBindedParameter(rSet, "DELIV_ENGINE_PASSWORD", null);
		uncryptedPassword = getLocalSecretBindedParameter(rSet, "DELIV_ENGINE_UNCRYPTED_PASSWORD", null);
		remoteDeliveryMode = getLocalBooleanBindedParameter(rSet, "DELIV_REMOTE_DELIVERY_MODE", Boolean.valueOf(false));

		return ret;
	}

	/**
	 * Used for execution without a source row; parameters are read with a null row.
	 */
	public int prepareSimpleExecuteCode() throws EngineExceptionI {
		return prepare(null);
	}

	/**
	 * Poll interval in milliseconds shared by every waiting loop in this class.
	 */
	private int delay = 100;

	/**
	 * Waits for an in-memory child. An id absent from lstSessions does nothing, because null fails
	 * the instanceof test. If the wait ends by interruption while the child still runs, the child
	 * is stopped and polled until it has ended.
	 */
	private void waitSession(String sID) throws Exception {
		Object o = lstSessions.get(sID);
		if (o instanceof IEngineClient) {
			IEngineClient co = (IEngineClient) o;
			try {
				while (co.isRunningSession(sID) && !Thread.interrupted()) {
					Thread.sleep(delay);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag cleared by the InterruptedException, so callers can
				// still see it.
				Thread.currentThread().interrupt();
			}
			// Still running here means the wait was cut short by an interrupt, so the child is
			// asked to stop.
			if (co.isRunningSession(sID)) {
				co.stopSession(sID, false);
			}
			// Polls at least once after the stop request and keeps polling while the session still
			// reports running.
			do {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} while (co.isRunningSession(sID));
		}
	}

	/**
	 * Launches one child from the fields set by prepare and returns 0, -1, or the child's failure
	 * status when run synchronously. Field values changed here, such as sDeliveryName,
	 * sSessionName and deliveryNameMode, persist until the next prepare.
	 */
	public int executeRSet(ResultSet rSet) throws EngineExceptionI {
		int ret = 0;

		/* The delivery is selected by file name or by name */
		if (!sDeliveryPath.equals("") || !sDeliveryName.equals("")) {
			// With only a file path given, the delivery name defaults to this action's name.
			if (sDeliveryName.equals("")) 
				sDeliveryName = this.actionName;
			// With only a name given, the path is built from the delivery folder. For example,
			// name "load" gives DELIVERY_FOLDER/load.DELIVERY_EXTENSION.
			if (sDeliveryPath.equals("")) {
				deliveryNameMode = true;
				sDeliveryPath = runtimeContext.DELIVERY_FOLDER + "/" + sDeliveryName + "." + runtimeContext.DELIVERY_EXTENSION;
			} else {
				deliveryNameMode = false;
			}
			if (sSessionName.equals("")) 
				sSessionName = sDeliveryName;
		} else {
			// With neither a name nor a path, the return code becomes -1 and an explanatory
			// CORE_RET_MESS is published.
			ret = -1;
			publishVariable(VariableType.CORE_RET_MESS.getName(), Messages.getString("ExecDeliveryActionCodeI.7"), "String", false);
		}

		try {
			if (!memoryMode) {
				String childId = null;
				boolean launched = false;
				ByteArrayOutputStream baoso = null;
				try {
					proc = null;
					String osCode = "";
					String tempSessName = "";
					if (!sSessionName.equals(sDeliveryName)) 
						tempSessName = " -sessionName \"" + sSessionName + "\"";

					String javaHome = null;
					javaHome = System.getProperty("java.home");


					String securityPolicy = System.getProperty("java.security.policy");
					if (securityPolicy != null && !securityPolicy.isEmpty()) {
						securityPolicy = " -Djava.security.policy=" + securityPolicy + " ";
					} else {
						securityPolicy = "";
					}

					osCode += javaHome + File.separator + "bin" + File.separator + "java " +  securityPolicy
							+ (JVMParameters == null ? "" : (JVMParameters + " ")) + " -classpath \"" + System.getProperty("java.class.path")
							+ "\" com.zenriza.engine.StartDelivery ";

					if (deliveryNameMode)
						osCode += " -name \"" + sDeliveryName + "\"";
					else
						osCode += " -file \"" + sDeliveryPath + "\"" + tempSessName;

					// The child id is created before launch so it can be passed to the child on
					// its command line and stopped in the finally block.
					childId = engineContext.createSessionId();

					osCode += tempSessName + " -launchMode ACTION -parentSessionId " + getActionContext().getSessionId() 
							+ (runtimeContext.XML_ENGINE_REPOSITORY != null && !runtimeContext.XML_ENGINE_REPOSITORY.isEmpty() 
									? (" -conf \"" + runtimeContext.XML_ENGINE_REPOSITORY + "\"") : "");

					osCode += " -sessionId " + childId;

					Runtime rt = Runtime.getRuntime();
					// The argument list goes to Runtime.exec as an array, so no shell parses it
					// and each element reaches the child JVM as one argument.
					List<String> args = new ArrayList<>();
					args.add(javaHome + File.separator + "bin" + File.separator + "java");
					if(JVMParameters !=null) {
						// Extra JVM options are split on runs of whitespace. For example, "-Xmx1g
						// -Dk=v" becomes the two arguments "-Xmx1g" and "-Dk=v".
						args.addAll(java.util.Arrays.asList(JVMParameters.trim().split("\\s+")));
					}
					RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
					List<String> arguments = runtimeMxBean.getInputArguments();
					// Copies this JVM's --add-opens options, so the child gets the same module
					// access.
					arguments.stream().filter(a -> a.startsWith("--add-opens")).forEach(args::add);
					
					final Properties props = System.getProperties();
					// Passes on, as -D options, only the system properties whose key contains a
					// fixed word, starts with a fixed prefix or equals java.util.logging.manager.
					for(final Object o : props.keySet()) {
						final String key = (String) o;
						if(key.contains("stambia") || key.startsWith("xdi.") || key.equals("java.util.logging.manager")) {
							final String value = props.getProperty(key);
							args.add("-D" + key + "=" + value);
						}
					}
					// The installation folder is passed under a different property name and
					// defaults to "." when unset.
					args.add("-Dcom.indy.engine.installation.folder=" + System.getProperty("com.zenriza.engine.installation.folder", "."));

					args.add("-classpath");
					args.add(System.getProperty("java.class.path"));
					// The child starts through the launcher class, and -mainclass names the entry
					// point it should run.
					args.add("com.zenriza.engine.launcher.MainLauncher");
					
					args.add("-mainclass");
					args.add("com.zenriza.engine.StartDelivery");

					if (deliveryNameMode) {
						args.add("-name");
						args.add(sDeliveryName);
					} else {
						args.add("-file");
						args.add(sDeliveryPath);
					}
					// The repository argument is only added when DELIV_REPOSITORY was set.
					if (deliveryRepositoryName != null) {
						args.add("-repository");
						args.add(deliveryRepositoryName);
					}
					// A session name is only passed when it differs from the delivery name.
					if (!sSessionName.equals(sDeliveryName)) {
						args.add("-sessionName");
						args.add(sSessionName);
					}
					args.add("-launchMode");
					args.add("ACTION");
					args.add("-parentSessionId");
					args.add(getActionContext().getSessionId());
					if (runtimeContext.XML_ENGINE_REPOSITORY != null && !runtimeContext.XML_ENGINE_REPOSITORY.isEmpty()) {
						args.add("-conf");
						args.add(runtimeContext.XML_ENGINE_REPOSITORY);
					}
					args.add("-sessionId");
					args.add(childId);
					if(configuration != null) {
						args.add("-configuration");
						args.add(configuration);
					}
					if(sessionLogLevel != null) {
						args.add("-logLevel");
						args.add(String.valueOf(sessionLogLevel));
					}
					args.add("-parentLogLevel");
					args.add(String.valueOf(getActionContext().getLogLevel()));

					// Copied variables come last, as "-var name value" triples.
					args.addAll(getVariableArgs(rSet, bCopyAllVariables));

					String[] strs = new String[args.size()];
					proc = rt.exec(args.toArray(strs));

					ProcessWrapper pw = ProcessWrapper.wrap(proc);
					pw.setErrorReaderThreadName(engineContext.getThreadName() + "|" + getActionContext().getActionName() + ":threadReadError|"
							+ this.getClass().getName());
					pw.setInputReaderThreadName(engineContext.getThreadName() + "|" + getActionContext().getActionName() + ":threadReadIn|"
							+ this.getClass().getName());
					
					baoso = new ByteArrayOutputStream();
					pw.setErrorOutputStream(baoso, -1);
					// Child standard output is forwarded to this JVM's System.out only on request.
					// Standard error is always captured in baoso.
					if(Boolean.TRUE.equals(redirectStandardOutput)) {
						pw.setInputOutputStream(System.out, -1);
					}
					String sErr = "";

					// The child is registered with the action context and the process map before
					// the reader threads start, so the wait and error checks can find it.
					actionContext.addChildSession(childId,1);
					lstCmdLineProcesses.put(childId, pw);
					publishVariable(VariableType.CORE_SUB_SESSION_ID.getName(), childId, "String", false);

					pw.startReaderThreads();
					launched = true;

					// In synchronous mode this thread blocks until the child process and its
					// reader threads have ended.
					if (Boolean.FALSE.equals(bAsynchroneExecution)) {

						pw.waitForAndEndThreads();
						

						// The captured error output is turned into a string with the platform
						// default charset.
						synchronized (baoso) {
							sErr = new String(baoso.toByteArray());
						}

						/* If the delivery did not have time to be executed to the end, an EngineException is thrown. */
						if ((new File("sessions/" + childId + ".session").exists())) {
							// A session file left under sessions/ for this child id means the
							// child did not get to clean up after its run.
							throw new EngineExceptionI(Messages.getString("ExecDeliveryActionCodeI.8")
									+ childId + Messages.getString("ExecDeliveryActionCodeI.9"));
						}
						
						// Exit codes 0 and 1 are both accepted, and the captured error text is
						// then published as CORE_RET_MESS. Any other code fails, for example exit
						// code 2, with the error text in the message.
						int retCode = proc.exitValue();
						if (retCode != 1 && retCode != 0) {
							throw new EngineExceptionI(String.format(Messages.getString("ExecDeliveryActionCodeI.cmdLineSubDelivFailure"), sDeliveryName, sErr));

						} else {
							publishVariable(VariableType.CORE_RET_MESS.getName(), sErr, "String", false);
						}
					}
				} catch (EngineExceptionI e) {
					// An EngineExceptionI is rethrown unchanged; any other exception is wrapped.
					throw e;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new EngineExceptionI(e);
				} catch (Exception e) {
					throw new EngineExceptionI(e);
				} finally {
					// The buffer is closed whether the launch succeeded or failed.
					if (baoso != null)
						try {
							baoso.close();
						} catch (IOException e) {
							logger.warn("An exception occured : ", e);
						}
					// Once a child id exists, stopSession is called for it unless an asynchronous
					// launch succeeded.
					if(childId != null && !(launched && Boolean.TRUE.equals(bAsynchroneExecution))) {
						try {
							engineContext.stopSession(childId, false);
						} catch (InterruptedException e1) {
							Thread.currentThread().interrupt();
						}
					}
				}
			} else {
				Object o;
				// No remote host means the child runs in this engine.
				boolean local = engineIP.isNull();
				if (local) {
					// For command-line runs, an API object is built over a new EngineServerI. Its
					// session info reports this session id, the local host name and a fixed
					// command-line marker, with Global.HTTP_HOST used when the host name lookup
					// fails.
					if(Global.commandLine) {
						o = new EngineServerAPI_V1_2_temp(new EngineServerI(), false) {
							protected RemoteSessionInfo getSessionInfo() {
	                            
	                            String hostname = null;
                                try {
                                    hostname = Global.getLocalHost().getHostName();
                                } catch (UnknownHostException e) {
                                    hostname = Global.HTTP_HOST;
                                }
                                return new RemoteSessionInfo(engineContext.getSessionID(), hostname, "__commandLine");
                            }
                        
						};
					} else {
						o = (Object) engineContext.getEngineApi();
					}
				} else {
					// The remote client is built inside a secret statement, so host, port and
					// credentials are only read through the secret context.
					o = secret(new ISecretStatement<IEngineClient>() {

						@Override
						public IEngineClient execute(ISecretContext context) throws Throwable {
							// Credentials are sent only when a user is set, and the encrypted
							// password is preferred over the plain one. For example, a user plus
							// an encrypted password sends the keys user and password.
							Map<String, String> map = new HashMap<>();
							if (user != null) {
								map.put("user", user.getString(context));
								if (password != null && !password.isNull()) {
									map.put("password", password.encryptString(context));
								} else if (uncryptedPassword != null && !uncryptedPassword.isNull()) {
									map.put("uncryptedPassword", uncryptedPassword.getString(context));
								}
							}

							final LocalSession ec;
							if (map.isEmpty()) {
								ec = EngineFactory.getEngine(engineIP.getString(context), enginePort.getInteger(context), Collections.emptyMap());
							} else {
								ec = EngineFactory.getEngine(engineIP.getString(context), enginePort.getInteger(context), map);
							}
							return ec.getRemoteObject();
						}
					});
				}

				try {
					// Init parameters sent with the delivery to the engine that runs the child.
					HashMap<String, Object> parameters = new HashMap<>();
					parameters.put("sessionName", sSessionName);
					parameters.put("launchMode", "ACTION");
					parameters.put("guestHost", runtimeContext.getLocalHost().getHostName());
					// This runtime's host and port are added only outside command-line runs. A
					// failure to read them is only logged at debug level.
					if (!runtimeContext.commandLine) {
						try {
							parameters.put("guestRuntimeHost", runtimeContext.HTTP_HOST);
							parameters.put("guestRuntimePort", runtimeContext.HTTP_PORT);
						} catch (Exception e) {
							logger.debug("An exception occured : ", e);
						}
					}

					// The engine receives only a file name. In name mode it is the name plus the
					// extension; otherwise it is the last element of the path, so a/b/job.ext
					// gives job.ext.
					if (deliveryNameMode) {
						parameters.put("fileName", sDeliveryName + "." + runtimeContext.DELIVERY_EXTENSION);
					} else {
						File file = new File(sDeliveryPath);
						parameters.put("fileName", file.getName());
					}
					parameters.put("parentSessionId", getActionContext().getSessionId());
					if (this.configuration != null) {
						parameters.put("configuration", this.configuration);
					}

					if (this.sessionLogLevel != null) {
						parameters.put("logLevel", this.sessionLogLevel);
					}
					parameters.put("parentLogLevel", getActionContext().getLogLevel());

					String sID = null;

					// A remote delivery must be selected by name, otherwise an error is thrown.
					// Outside remote mode, name mode also launches by name, and only a file path
					// streams the file.
					boolean useFile = true;
					if (remoteDeliveryMode) {
						if (!deliveryNameMode) {
							throw new EngineExceptionI(Messages.getString("ExecDeliveryActionCodeI.12"));
						}
						useFile = false;
					} else {
						if (deliveryNameMode) {
							useFile = false;
						} else {
							useFile = true;
						}
					}
					boolean executeCalled = false;
					// The API version is compared as a string, in lexicographic order. Versions at
					// or after the threshold get the variables in the init parameters and start
					// right after init, so the separate variable and execute calls below are
					// skipped.
					String version = ((IEngineClient) o).getApiVersion();
					if(version.compareTo("s20.5.0") >= 0) {
						parameters.put("executeAfterInit", "true");
						Map<String, Map<String, Object>> variablesMap = new HashMap<>();
						parameters.put("executeAfterInit.variables", variablesMap);
						// sID is still null at this point, so action-prefixed variable names get
						// the ${engineName} placeholder instead of the child engine's name.
						List<Variable> l = copyVariablesToNewEngine(rSet, (IEngineClient) o, sID, bCopyAllVariables);
						for (Variable v : l) {
							variablesMap.put(v.getName(), v.toMap());
						}
						executeCalled = true;
					}

					if (useFile) {
						// The file stream is closed as soon as initSessionWithStream returns.
						try (InputStream in = new FileInputStream(sDeliveryPath);
								BufferedInputStream buf = new BufferedInputStream(in)) {

							sID = ((IEngineClient) o).initSessionWithStream(buf, parameters);
						}
					} else {
						// A launch by name also sends the repository and the MEMORY execution
						// mode.
						parameters.put("repository", deliveryRepositoryName);
						parameters.put("executionMode", "MEMORY");
						sID = ((IEngineClient) o).initSession(sDeliveryName, parameters);
					}
					actionContext.addChildSession(sID,1);
					// Older APIs receive the variables one by one after init and are then told to
					// execute.
					if (!executeCalled) {
						List<Variable> l = copyVariablesToNewEngine(rSet, (IEngineClient) o, sID, bCopyAllVariables);
						for (Variable v : l) {
							((IEngineClient) o).setActionVariableByName(sID, v.getName(), v.toMap());
						}
						((IEngineClient) o).executeSession(sID);
					}
					// Recording the client lets waitSession, the throttle and the final error
					// check reach this child later.
					lstSessions.put(sID, (IEngineClient) o);
					publishVariable(VariableType.CORE_SUB_SESSION_ID.getName(), sID, "String", false);
					EngineExceptionI ee = null;
					if (Boolean.FALSE.equals(bAsynchroneExecution)) {
						waitSession(sID);
						SessionDataExchange sde = new SessionDataExchange(((IEngineClient) o).getSessionInfo(sID));
						int retTemp = sde.getStatus();
						// Statuses -2 and -1 are treated as failure, and the status becomes this
						// method's return value.
						if (retTemp == -2 || retTemp == -1) {
							String firstFailedActionId = sde.getFailureCauseActionId();
							ret = retTemp;
							String childException = null;
							try {
								// Looks for the stack trace of the failed action. For each error
								// entry whose value is not "Error in process", the action name is
								// the variable name up to its last "/", so "Load/Sub/X" gives
								// "Load/Sub". Its CORE_STACK_TRACE is taken when it is the first
								// failed action, or when none was reported; a later match replaces
								// an earlier one.
								Map<String, Map<String, Object>> result = ((IEngineClient) o).getLstSessionErrors(sID);
								if (result != null) {
									for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
										Map<String, Object> map = entry.getValue();
										String value = (String) map.get("value");
										String varName = (String) map.get("name");
										if (!value.equals("Error in process")) {
											String actionName = varName.substring(0, varName.lastIndexOf("/"));
											String id = ((IEngineClient) o).getActionId(sID, actionName);
											if(firstFailedActionId== null || id.equals(firstFailedActionId)) {
												Map<String, Object> var = ((IEngineClient) o).getActionVariable(sID, id, "CORE_STACK_TRACE");
												childException = (String) var.get("value");
											}
										}
									}
								}
							} catch (Exception e) {
								// A failed lookup is only logged, and the failure exception is
								// then raised without the child's stack trace.
								logger.warn("An exception occured : ", e);
							}
							publishVariable(
									VariableType.CORE_RET_MESS.getName(),
									Messages.getString("ExecDeliveryActionCodeI.13")
											+ sID,
									"String", false);

							ee = new EngineExceptionI(
									Messages.getString("ExecDeliveryActionCodeI.14")
											+ sID + (childException != null ? "\n" + childException : ""));
						}
						// A synchronous child is dropped once waited on, so finalize does not wait
						// for it or check it again.
						lstSessions.remove(sID);
					}
					sID = null;

					/* If an error was found during the synchronous execution, an EngineException is thrown after the session has been removed from the list. */
					if (ee != null)
						throw ee;

				} catch (IOException e1) {
					// The EngineExceptionI thrown here is still caught by the outer handler below.
					ret = -1;
					publishVariable(VariableType.CORE_RET_MESS.getName(), "IOException : " + e1.getMessage(), "String", false);
					write(sessionName, "ExecDeliveryActionCodeI=>executeSimpleCode", this.actionName + " : IOException : " + e1.getMessage(), 1,
							actionLevel, "ERROR");
					throw new EngineExceptionI(e1);
				}
			}
		} catch (Exception e1) {
			// Every exception from either mode ends here, including EngineExceptionI thrown above.
			// CORE_RET_MESS is overwritten with this text, the error is logged and the cause is
			// wrapped again.
			if(e1 instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			ret = -1;
			publishVariable(VariableType.CORE_RET_MESS.getName(), "RemoteException : " + e1.getMessage(), "String", false);
			write(sessionName, "ExecDeliveryActionCodeI=>executeSimpleCode", this.actionName + " : RemoteException : " + e1.getMessage(), 1, actionLevel,
					"ERROR");
			throw new EngineExceptionI(e1);
		}
		return ret;
	}

	/**
	 * Waits for every recorded child. Memory sessions are waited on one at a time, and failures
	 * are only logged. In process mode, each process is then waited on, and an interrupt stops
	 * that child's session on this engine.
	 */
	private void waitAllSessions() throws EngineExceptionI {
		write(sessionName, "ExecDeliveryActionCodeI=>finalizeDirectBindedFetch", actionName + " : " + Messages.getString("ExecDeliveryActionCodeI.15"), 2,
				actionLevel, "INFO");
		for (String sessionID : lstSessions.keySet()) {
			write(sessionName, "ExecDeliveryActionCodeI=>finalizeDirectBindedFetch", actionName + " : "+Messages.getString("ExecDeliveryActionCodeI.16") + sessionID,
					2, actionLevel, "INFO");
			try {
				waitSession(sessionID);
			} catch (Exception e) {
				logger.warn("An exception occured : ", e);
			}
		}

		// lstCmdLineProcesses is only waited on when the current mode is process mode.
		if (!memoryMode) {
			for (Map.Entry<String, ProcessWrapper> entry : lstCmdLineProcesses.entrySet()) {
				String sessionID = entry.getKey();
				ProcessWrapper pw = entry.getValue();

				try {
					write(sessionName, "ExecDeliveryActionCodeI=>finalizeDirectBindedFetch", actionName + " : "+Messages.getString("ExecDeliveryActionCodeI.17") + sessionID, 2,
							actionLevel, "INFO");
					pw.waitForAndEndThreads();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					try {
						engineContext.stopSession(sessionID, false);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						throw new EngineExceptionI(e1);
					}
				}
			}
		}
	}

	/**
	 * Single execution without a source row.
	 */
	public int executeSimpleCode() throws EngineExceptionI {
		return executeRSet(null);
	}

	/**
	 * Waits and checks for errors only when execution was asynchronous and wait-all was requested.
	 * Errors are only checked when asyncIgnoreErrors is false. It returns 0.
	 */
	public int finalizeSimpleExecuteCode() throws EngineExceptionI {
		int ret = 0;
		if (bWaitAllExecutions && bAsynchroneExecution) {
			waitAllSessions();
			if (Boolean.FALSE.equals(asyncIgnoreErrors)) {
				getErrorsFromSessions();
			}
		}
		// Both maps are emptied after waiting, so the next execution starts with no recorded
		// children.
		lstSessions.clear();
		lstCmdLineProcesses.clear();

		return ret;
	}

	/**
	 * Fails on the first memory session whose status is -1; only that status is checked here. It
	 * also fails on the first process whose exit code is not 0 or 1; for example, exit code 3
	 * throws. A failure to read a session's info is wrapped in EngineExceptionI.
	 */
	private void getErrorsFromSessions() throws EngineExceptionI {
		for (Map.Entry<String, IEngineClient> entry : lstSessions.entrySet()) {
			SessionDataExchange sde;
			try {
				sde = new SessionDataExchange(entry.getValue().getSessionInfo(entry.getKey()));
			} catch (Exception e) {
				throw new EngineExceptionI(e);
			}

			int retTemp = sde.getStatus();
			if (retTemp == -1) {
				throw new EngineExceptionI(Messages.getString("ExecDeliveryActionCodeI.18"));
			}
		}

		for (ProcessWrapper pw : lstCmdLineProcesses.values()) {
			if (pw.exitValue() != 1 && pw.exitValue() != 0) {
				throw new EngineExceptionI(Messages.getString("ExecDeliveryActionCodeI.19"));
			}
		}
	}
}
