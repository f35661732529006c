/*
 * Evaluates the action's script text with a javax.script engine obtained from the engine's
 * scripting provider. executeCodewithRSet reads the language and an optional module, chooses class
 * loaders, creates the engine through setConnection, and pins one execution class loader per
 * engine in the "__cl__" binding. It then evaluates the code with a new script context bound as
 * "__ctx__", under the thread context class loader. Evaluation is serialized on the engine when
 * the action is not source-bound. Errors are logged, recorded in CORE_RET_MESS and rethrown as
 * EngineExceptionI, while an interruption only restores the thread's interrupt flag.
 */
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

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

public class ScriptingActionCodeI extends ActionCodeTypeI implements ICertifiable {

  ScriptEngine scriptEngine;
  String language;
  String connectionName = "";
  /**
   * When set, the code text is resolved inside a secret context instead of with a null context.
   */
  private boolean certified = false;

  public ScriptingActionCodeI() {
    this.actionCodeName = "Scripting Code";
    this.actionClassName = "ScriptingActionCodeI";
  }

  public void stopAction(Thread th) {
    // Logs the stop at ERROR level before delegating to the base stop.
    write(sessionName, "ScriptingActionCodeI=>stopAction",
            actionName + Messages.getString("ScriptingActionCodeI.0"), 1, actionLevel, "ERROR");
    super.stopAction(th);
  }

  public int setConnection(ResultSet sourceRSet, ClassLoader cl) throws EngineExceptionI {
    try {
      // When SCRIPTING_CONNECTION is absent, the name falls back to DEFAULT_CONNECTION. language
      // must already be set, because it is passed to the provider along with the fixed JS runtime.
      connectionName = getLocalStringBindedParameter(sourceRSet, "SCRIPTING_CONNECTION");
    }
    catch (EngineExceptionI e) {
      connectionName = "DEFAULT_CONNECTION";
    }
    scriptEngine = (ScriptEngine) engineContext.getScriptingProvider()
            .createScriptingEngine(IScriptingEngineProvider.EngineRuntime.JS, language, connectionName, this, cl).getScriptingEngine();
    return 0;

  }

  public void executeCodeWithRSetAndClassLoader(ResultSet sourceRSet, ClassLoader cl) throws Exception {
    final ISecretValue strFinalActionCode = getLocalFinalSecretBindedCode(sourceRSet, actionTxtCode);
    // Checks and clears the interrupt flag before evaluating; the InterruptedException reaches
    // executeCodewithRSet, which sets the flag again.
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }

    // The context mode is chosen by isEncrypted, and the context is closed in the finally block
    // even when eval throws.
    IScriptContext ctx = actionContext.createScriptContext(isEncrypted() ? "s" : "e");
    Bindings bindings = scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE);
    bindings.put("__ctx__", ctx);
    ClassLoader cl2 = null;
    try {
      // The thread context class loader is swapped only when one is given, and the previous one is
      // restored after evaluation.
      if (cl != null) {
        cl2 = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cl);
      }
      if (isCertified()) {
        secret(new ISecretStatement() {
          @Override
          public Object execute(ISecretContext context) throws Throwable {
            scriptEngine.eval(strFinalActionCode.getString(context));
            return null;
          }
        });
      }
      else
        scriptEngine.eval(strFinalActionCode.getString(null));
    }
    finally {
      if (cl2 != null)
        Thread.currentThread().setContextClassLoader(cl2);
      ctx.close();
    }
  }

  public int executeCodewithRSet(ResultSet sourceRSet) throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
    int ret = 0;
    try {
      // Lower-cased, so "Nashorn" matches the nashorn check below.
      language = this.getLocalStringBindedParameter(sourceRSet, "SCRIPTING_LANGUAGE").toLowerCase();
      String library = this.getLocalStringBindedParameter(sourceRSet, "MODULE", null);

      ClassLoader clExecution = null; // the one in which scripts must be executed
      // Uses the module's class loader, or the "default" one when no module is set.
      if (library != null) { // if library is set
        clExecution = ClassLoaderServiceProvider.instance().getClassLoader(library);
      }
      else {
        clExecution = ClassLoaderServiceProvider.instance().getClassLoader("default");
      }
      ClassLoader clForScripting = null; // the one with which script engine creation/init should be done
      // A nashorn engine is created with the execution loader; every other language uses the
      // "internal" loader.
      if (language.equals("nashorn")) {
        clForScripting = clExecution; // in that case scripting inherits clExecution
      }
      else {
        clForScripting = ClassLoaderServiceProvider.instance().getClassLoader("internal");
      }

      this.setConnection(sourceRSet, clForScripting);

      ClassLoader bindedClassLoader = (ClassLoader) scriptEngine.get("__cl__");
      // a class loader is already bound to this engine
      if (bindedClassLoader != null) {
        // a module was requested whose class loader differs from the bound one
        if (bindedClassLoader != clExecution && library != null) {
          throw new EngineExceptionI(
                  String.format(Messages.getString("ScriptingActionCodeI.3")));
        }
        // otherwise the bound class loader is used
        clExecution = bindedClassLoader;
      }
      else {
        // not bound yet: store the execution class loader in the engine scope
        this.scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE).put("__cl__", clExecution);
      }

      // When the action is not source-bound, evaluations are synchronized on the engine instance
      // so they do not overlap.
      boolean threadSafe = !actionContext.isSrcBindedAction();

      if (threadSafe) {
        synchronized (scriptEngine) {
          executeCodeWithRSetAndClassLoader(sourceRSet, clExecution);
        }
      }
      else {
        executeCodeWithRSetAndClassLoader(sourceRSet, clExecution);
      }
    }
    catch (InterruptedException ie) {
      // Interruption is not rethrown; it is logged, the flag is restored and 0 is returned.
      logger.error("InterruptedException: ", ie);
      Thread.currentThread().interrupt();
    }
    catch (Exception e) {
      write(sessionName, actionClassName + "=>executeSimpleCode",
              actionName + " : " + Messages.getString("ScriptingActionCodeI.4") + e.getMessage(), 1, actionLevel, "ERROR");
      addVariableWithULog(runtimeContext.VAR_PREFIXE + actionName
              + runtimeContext.VARIABLE_PATH_SUFFIXE + VariableType.CORE_RET_MESS.getName(),
              Messages.getString("ScriptingActionCodeI.5") + e.getMessage(), "String", false);
      // An EngineExceptionI is rethrown unchanged and any other exception is wrapped, after both
      // have been logged and recorded.
      if (e instanceof EngineExceptionI) {
        throw (EngineExceptionI) e;
      }
      throw new EngineExceptionI(e);
    }

    return ret;
  }

  public int executeDirectBindedFetch(int numRecord, ResultSet sourceRSet, ResultSetMetaData sourceRSMD)
          throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
    // Each fetched row runs the full flow with that row's parameters.
    return executeCodewithRSet(sourceRSet);
  }

  public int executeSimpleCode() throws com.semarchy.xdi.engine.common.exceptions.EngineExceptionI {
    // Simple mode runs with no source row.
    return executeCodewithRSet(null);
  }

  public boolean isCertified() {
    return certified;
  }

  public void setCertified(boolean certified) {
    this.certified = certified;
  }

}
