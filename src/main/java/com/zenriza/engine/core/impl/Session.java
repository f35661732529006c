/*
 * Parses the delivery XML once, in the constructor, into connection definitions, variables and
 * top-level items. run walks the items in order and runs each parallel group on its own threads,
 * waiting for the whole group to finish. runItem skips any action bound to a source. Instead, the
 * source's runItem starts those targets on threads that share one ActionBind and then runs the
 * source itself. runAction creates the action class by reflection and drives either the simple or
 * the bound lifecycle. It records failures in failed and failureCause, which concurrent threads
 * share together with actionIdsByName and the SessionContext.
 */
package com.zenriza.engine.core.impl;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.zenriza.engine.core.common.VariableType;
import com.zenriza.engine.core.common.objects.NotFetchedResultSetBindI;
import com.zenriza.engine.core.common.objects2.IVariable;
import com.zenriza.runtime.api.impl.jdbc.JdbcPreparedStatementToResultSet;

/**
 * A session: reads a delivery file and runs its actions in document order. An action named by
 * others as their {@code source} runs at the same time as them, and they consume its rows; the
 * members of a {@code <parallel>} element run at the same time.
 */
public class Session {

	/**
	 * Prefixed to any class attribute without a dot: "Load" becomes
	 * "com.zenriza.engine.actionCodes.Load".
	 */
	private static final String ACTION_PACKAGE = "com.zenriza.engine.actionCodes.";

	/** An action of the delivery. */
	static class ActionDef {
		String name;
		String className;
		String source;
		boolean toleratedError;
		String code;
		Map<String, String> parameters = new LinkedHashMap<String, String>();
	}

	private final SessionContext context;
	/** Top-level items: an ActionDef, or a List of ActionDef for a parallel group. */
	private final List<Object> items = new ArrayList<Object>();
	/**
	 * Every parsed action, including members of parallel groups, in document order; used to find
	 * sources and targets.
	 */
	private final List<ActionDef> actions = new ArrayList<ActionDef>();
	/**
	 * Ids start at 1 and increase with each context created, targets included.
	 */
	private final AtomicInteger actionIds = new AtomicInteger();
	/** Action name to action id, and the action whose failure failed the session. */
	private final Map<String, String> actionIdsByName = new java.util.concurrent.ConcurrentHashMap<String, String>();
	private volatile String failureCause;
	private volatile boolean failed;

	/** Reads the delivery; the session variables given are set after the delivery's own. */
	public Session(InputStream delivery, String sessionName, String sessionId, Map<String, String> variables,
			PrintStream out) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Parsing fails on any document that carries a DOCTYPE declaration.
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = f.newDocumentBuilder().parse(delivery).getDocumentElement();
		context = new SessionContext(root.getAttribute("name"), sessionName, sessionId, out);
		context.configuration = attribute(root, "configuration", null);
		// A missing logLevel defaults to 1, and a non-numeric value makes the constructor throw
		// NumberFormatException.
		context.logLevel = Integer.parseInt(attribute(root, "logLevel", "1"));
		context.allowsScriptingErrors = Boolean.parseBoolean(root.getAttribute("allowsScriptingErrors"));
		// Set before the delivery's own variables are read.
		context.setVariable(context.getRuntimeContext().VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER,
				context.getRuntimeContext().TEMPORARY_FOLDER, "String");
		for (Element e : children(root)) {
			if (e.getTagName().equals("connection")) {
				Map<String, String> def = new LinkedHashMap<String, String>();
				for (int i = 0; i < e.getAttributes().getLength(); i++) {
					def.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
				}
				// Keeps every attribute of the element, name included; a later connection with the
				// same name replaces the earlier one.
				context.connectionDefinitions.put(e.getAttribute("name"), def);
			} else if (e.getTagName().equals("variable")) {
				context.setVariable(context.resolveVariableName(e.getAttribute("name"), null),
						e.getAttribute("value"), attribute(e, "type", "String"));
			} else if (e.getTagName().equals("action")) {
				items.add(action(e));
			} else if (e.getTagName().equals("parallel")) {
				List<ActionDef> group = new ArrayList<ActionDef>();
				// Each child of a parallel element is read as an action, whatever its tag.
				for (Element a : children(e)) {
					group.add(action(a));
				}
				items.add(group);
			}
		}
		for (Map.Entry<String, String> v : variables.entrySet()) {
			context.setVariable(context.resolveVariableName(v.getKey(), null), v.getValue(), "String");
		}
	}

	public SessionContext getContext() {
		return context;
	}

	/** The id of the action of that name, or null when it has not run. */
	public String getActionId(String actionName) {
		return actionIdsByName.get(actionName);
	}

	/** The name of the action of that id, or null. */
	public String getActionName(String actionId) {
		// Ids are unique per context, so at most one entry can match; the scan is linear.
		for (Map.Entry<String, String> e : actionIdsByName.entrySet()) {
			if (e.getValue().equals(actionId)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The name of the first action whose failure failed the session, or null. */
	public String getFailureCause() {
		return failureCause;
	}

	private static String attribute(Element e, String name, String defaultValue) {
		return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
	}

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private ActionDef action(Element e) {
		ActionDef a = new ActionDef();
		a.name = e.getAttribute("name");
		a.className = e.getAttribute("class").contains(".") ? e.getAttribute("class")
				: ACTION_PACKAGE + e.getAttribute("class");
		a.source = attribute(e, "source", null);
		// A missing attribute parses as false, so errors are not tolerated by default.
		a.toleratedError = Boolean.parseBoolean(e.getAttribute("toleratedError"));
		for (Element p : children(e)) {
			if (p.getTagName().equals("parameter")) {
				// A repeated parameter name keeps its first position in the map but takes the last
				// value.
				a.parameters.put(p.getAttribute("name"), p.getTextContent());
			} else if (p.getTagName().equals("code")) {
				a.code = p.getTextContent();
			}
		}
		// Registered as it is parsed, so isAction and the target search in runItem also see group
		// members.
		actions.add(a);
		return a;
	}

	/** Runs the actions until the first failure that is not tolerated; true when the session succeeded. */
	public boolean run() {
		context.threadName = Thread.currentThread().getName();
		context.log(0, "INFO", "Session " + context.sessionName + " (" + context.sessionId + ") started");
		try {
			for (Object item : items) {
				// Checked only between items, so a parallel group that has already started runs to
				// its end.
				if (failed || context.stopping) {
					break;
				}
				if (item instanceof ActionDef) {
					runItem((ActionDef) item);
				} else {
					List<Thread> threads = new ArrayList<Thread>();
					for (Object a : (List<?>) item) {
						// run waits for every member of the group in join before it moves to the
						// next item.
						threads.add(start(() -> runItem((ActionDef) a)));
					}
					join(threads);
				}
			}
		} finally {
			// Connections and resources are closed even when an item throws.
			context.closeAll();
		}
		// A stop request counts as a failure even when no action failed.
		failed |= context.stopping;
		context.log(0, failed ? "ERROR" : "INFO",
				"Session " + context.sessionName + " (" + context.sessionId + ") " + (failed ? "FAILED" : "SUCCEEDED"));
		return !failed;
	}

	private boolean isAction(String name) {
		for (ActionDef a : actions) {
			if (a.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static Thread start(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	private static void join(List<Thread> threads) {
		for (Thread t : threads) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Runs an action alone, or with the actions bound to it as their source; a bound action runs from its source. */
	private void runItem(ActionDef def) {
		// Targets are started by their source's runItem. A source attribute that names no action
		// of the delivery leaves the action to run alone.
		if (def.source != null && isAction(def.source)) {
			return;
		}
		List<ActionDef> targets = new ArrayList<ActionDef>();
		for (ActionDef a : actions) {
			// Any action in the delivery that names this one as its source becomes a target,
			// wherever it appears.
			if (def.name.equals(a.source)) {
				targets.add(a);
			}
		}
		ActionContext sourceContext = newContext(def);
		if (targets.isEmpty()) {
			runAction(def, sourceContext, null);
			return;
		}
		// The bind counts the targets; ActionBind.verifConsommation waits until each target has
		// called consumed.
		ActionBind bind = new ActionBind(targets.size());
		sourceContext.outBind = bind;
		List<Thread> threads = new ArrayList<Thread>();
		for (ActionDef t : targets) {
			ActionContext targetContext = newContext(t);
			targetContext.inBind = bind;
			// Added before the source runs, so its push statements learn every consumer id.
			sourceContext.targetIds.add(targetContext.getActionId());
			// Targets start first and block in ActionBind.awaitBinded until the source offers rows
			// or ends.
			threads.add(start(() -> runAction(t, targetContext, bind)));
		}
		try {
			runAction(def, sourceContext, null);
		} finally {
			// A close failure is only logged as a warning, and the remaining statements are still
			// closed.
			for (JdbcPreparedStatementToResultSet ps : sourceContext.pushStatements) {
				try {
					ps.close();
				} catch (Exception e) {
					context.log(1, "WARNING", def.name + " : " + e.getMessage());
				}
			}
			// Wakes any target still waiting when the source never offered rows, so it gets null
			// and ends; without this, join would wait for ever.
			bind.sourceEnded();
			join(threads);
		}
	}

	private ActionContext newContext(ActionDef def) {
		// ${...} references in the code are resolved when the context is created, so variables
		// published later are not seen. Targets are created before their source has run.
		String code = def.code == null ? null : context.transformVariableExpression(def.name, def.code);
		ActionContext c = new ActionContext(context, String.valueOf(actionIds.incrementAndGet()), def.name, code, 1,
				def.toleratedError);
		actionIdsByName.put(def.name, c.getActionId());
		return c;
	}

	/**
	 * Runs one action: its simple lifecycle, or, with a bind, its bound lifecycle over the source's rows.
	 */
	private void runAction(ActionDef def, ActionContext actionContext, ActionBind bind) {
		// Each parameter becomes an action variable: parameter X of action "load" is stored as
		// VAR_PREFIXE + "load/X".
		String prefix = context.getRuntimeContext().VAR_PREFIXE + def.name + "/";
		for (Map.Entry<String, String> p : def.parameters.entrySet()) {
			context.setVariable(prefix + p.getKey(), p.getValue(), "String");
		}
		boolean ok = false;
		ActionCodeTypeI action = null;
		try {
			action = (ActionCodeTypeI) Class.forName(def.className).getDeclaredConstructor().newInstance();
			action.setContexts(def.name, actionContext, context);
			String code = action.getActionTxtCode();
			// An empty or blank code is rejected unless the action class allows it.
			if (!action.isNullCodeAllowed() && (code == null || code.trim().isEmpty())) {
				throw new EngineExceptionI("the action has no code");
			}
			if (bind == null) {
				runSimple(action);
			} else {
				runBound(action, actionContext, bind);
			}
			ok = true;
		} catch (Throwable t) {
			// Catching Throwable keeps ok false for any error, Errors included, while the finally
			// block still releases connections and signals the bind.
			fail(def, t);
		} finally {
			if (action != null) {
				action.releaseConnections();
			}
			if (bind != null) {
				// Called even on failure, so the source's wait in verifConsommation ends; ok false
				// makes that wait return -1.
				bind.consumed(ok);
			}
		}
		report(def, prefix, ok);
	}

	private static void runSimple(ActionCodeTypeI action) throws Exception {
		// Stays true unless all four steps complete, so finalizeExecuteCode always learns the
		// outcome.
		boolean withError = true;
		try {
			action.prepareExecuteCode();
			action.prepareSimpleExecuteCode();
			action.executeSimpleCode();
			action.finalizeSimpleExecuteCode();
			withError = false;
		} finally {
			action.finalizeExecuteCode(withError);
		}
	}

	/** Runs the action over the rows its source offers; without rows it does not run. */
	private void runBound(ActionCodeTypeI action, ActionContext actionContext, ActionBind bind) throws Exception {
		// Blocks until the source offers rows or ends; null means it ended without offering any.
		NotFetchedResultSetBindI rsb = bind.awaitBinded();
		if (rsb == null) {
			context.log(1, "INFO", actionContext.getActionName() + " : no rows from its source, not run");
			return;
		}
		String id = actionContext.getActionId();
		boolean withError = true;
		try {
			java.sql.ResultSet rs = rsb.initResultSet(id);
			// A missing value or the text "null" selects the runtime's default fetch size, and a
			// non-numeric value throws NumberFormatException. The date-as-timestamp flag depends
			// only on the key being present, not on its value.
			IVariable fetch = rsb.lstParameters.get("SQL_FETCH_SIZE");
			action.setSqlBindingFetchSize(
					fetch == null || "null".equals(fetch.getValue()) ? context.getRuntimeContext().DEFAULT_FETCH_SIZE
							: Integer.valueOf(fetch.getValue()),
					rsb.lstParameters.containsKey("GET_DATE_AS_TIMESTAMP"));
			action.setCurrentRSet(rs);
			action.prepareExecuteCode();
			action.prepareDirectBindedFetch(rs);
			// Rows are numbered from 1: three rows give executeDirectBindedFetch calls with 1, 2
			// and 3, then finalizeDirectBindedFetch(3).
			int n = 0;
			try {
				while (rs.next()) {
					action.executeDirectBindedFetch(++n, rs, rs.getMetaData());
				}
				action.finalizeDirectBindedFetch(n);
			} catch (Exception e) {
				// The exception is rethrown after this call, so withError stays true.
				action.finalizeBadDirectBindedFetch();
				throw e;
			}
			withError = false;
		} finally {
			// The nested finally closes this consumer's result set even when finalizeExecuteCode
			// throws.
			try {
				action.finalizeExecuteCode(withError);
			} finally {
				rsb.closeResultSet(id);
			}
		}
	}

	private void fail(ActionDef def, Throwable t) {
		// Unwraps the InvocationTargetException that reflective construction wraps around a
		// constructor's exception.
		Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
		String prefix = context.getRuntimeContext().VAR_PREFIXE + def.name + "/";
		IVariable mess = context.getVariable(prefix + VariableType.CORE_RET_MESS.getName());
		// A message the action published itself is kept; otherwise the cause's message is used,
		// and a null message becomes the text "null".
		if (mess == null || mess.getValue() == null || mess.getValue().isEmpty()) {
			context.setVariable(prefix + VariableType.CORE_RET_MESS.getName(), String.valueOf(cause.getMessage()),
					"String");
		}
		java.io.StringWriter sw = new java.io.StringWriter();
		cause.printStackTrace(new java.io.PrintWriter(sw));
		context.setVariable(prefix + VariableType.CORE_STACK_TRACE.getName(), sw.toString(), "String");
		context.log(0, "ERROR", def.name + " : " + context.getVariable(prefix + VariableType.CORE_RET_MESS.getName()).getValue());
		context.log(0, "ERROR", sw.toString());
		// A tolerated failure is logged and stored in variables but does not fail the session.
		if (!def.toleratedError) {
			// Parallel actions can fail together; the lock makes the first one recorded the only
			// failure cause.
			synchronized (this) {
				if (failureCause == null) {
					failureCause = def.name;
				}
			}
			failed = true;
		}
	}

	/** Prints the action's status and the variables it published. */
	private void report(ActionDef def, String prefix, boolean ok) {
		StringBuilder sb = new StringBuilder("Action " + def.name + " : " + (ok ? "OK" : def.toleratedError ? "FAILED (tolerated)" : "FAILED"));
		// Lists this action's variables by name prefix, leaving out its parameters and the stack
		// trace. For example, prefix + "CORE_RET_MESS" is printed as "CORE_RET_MESS = value".
		for (IVariable v : context.getAllCopiedVariables().values()) {
			String local = v.getName().startsWith(prefix) ? v.getName().substring(prefix.length()) : null;
			if (local != null && !def.parameters.containsKey(local)
					&& !local.equals(VariableType.CORE_STACK_TRACE.getName())) {
				sb.append(System.lineSeparator()).append("    ").append(local).append(" = ").append(v.getValue());
			}
		}
		context.log(0, ok ? "INFO" : "ERROR", sb.toString());
	}
}
