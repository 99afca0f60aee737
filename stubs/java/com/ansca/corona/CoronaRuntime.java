// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * A Lua runtime of the engine: made loaded, it runs a script, is suspended and resumed, and exits,
 * telling the runtime listeners of each phase. Its global Runtime object takes listeners of runtime
 * events.
 */
public class CoronaRuntime {
  private static final String RUNTIME_OBJECT =
      "Runtime = { listeners = {} }\n"
      + "function Runtime:addEventListener(name, listener)\n"
      + "  self.listeners[name] = self.listeners[name] or {}\n"
      + "  table.insert(self.listeners[name], listener)\n"
      + "end\n"
      + "function Runtime:dispatchEvent(event)\n"
      + "  for _, listener in ipairs(self.listeners[event.name] or {}) do\n"
      + "    if type(listener) == 'function' then listener(event) else listener[event.name](listener, event) end\n"
      + "  end\n"
      + "end\n";

  private final CoronaActivity fActivity;
  private final LuaState fLuaState = new LuaState();
  private volatile boolean fExited;

  public CoronaRuntime(CoronaActivity activity) {
    fActivity = activity;
    fLuaState.getGlobals().load(RUNTIME_OBJECT, "Runtime").call();
    CoronaEnvironment.tell(this, l -> l.onLoaded(this));
  }

  public LuaState getLuaState() {
    return fLuaState;
  }

  CoronaActivity getActivity() {
    return fActivity;
  }

  boolean hasExited() {
    return fExited;
  }

  /** Runs the Lua script at path, then tells the listeners that the runtime has started. */
  public void run(String path) {
    fLuaState.getGlobals().loadfile(path).call();
    CoronaEnvironment.tell(this, l -> l.onStarted(this));
  }

  public void suspend() {
    CoronaEnvironment.tell(this, l -> l.onSuspended(this));
  }

  public void resume() {
    CoronaEnvironment.tell(this, l -> l.onResumed(this));
  }

  public void exit() {
    CoronaEnvironment.tell(this, l -> l.onExiting(this));
    fExited = true;
  }
}
