// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The engine's global state: its activity, its runtime, and the runtime's listeners. */
public final class CoronaEnvironment {
  private static final List<CoronaRuntimeListener> sListeners = new ArrayList<CoronaRuntimeListener>();
  private static CoronaRuntime sRuntime;

  private CoronaEnvironment() {
  }

  /** A listener added while a runtime is loaded is told onLoaded at once. */
  public static synchronized void addRuntimeListener(CoronaRuntimeListener listener) {
    sListeners.add(listener);
    if (sRuntime != null && !sRuntime.hasExited()) {
      listener.onLoaded(sRuntime);
    }
  }

  public static CoronaActivity getCoronaActivity() {
    return sRuntime == null ? null : sRuntime.getActivity();
  }

  public static Context getApplicationContext() {
    CoronaActivity activity = getCoronaActivity();
    return activity == null ? null : activity.getApplicationContext();
  }

  static synchronized CoronaRuntime runtimeOf(LuaState L) {
    return sRuntime != null && sRuntime.getLuaState() == L ? sRuntime : null;
  }

  /** Makes runtime the current one and tells every listener of its phase. */
  static void tell(CoronaRuntime runtime, Consumer<CoronaRuntimeListener> phase) {
    List<CoronaRuntimeListener> listeners;
    synchronized (CoronaEnvironment.class) {
      sRuntime = runtime;
      listeners = new ArrayList<CoronaRuntimeListener>(sListeners);
    }
    for (CoronaRuntimeListener listener : listeners) {
      phase.accept(listener);
    }
  }
}
