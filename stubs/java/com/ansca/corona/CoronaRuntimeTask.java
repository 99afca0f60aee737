// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

/** Work that CoronaRuntimeTaskDispatcher runs on the runtime's thread. */
public interface CoronaRuntimeTask {
  void executeUsing(CoronaRuntime runtime);
}
