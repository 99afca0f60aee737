// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

/** Told of the runtime's lifecycle; see CoronaEnvironment.addRuntimeListener. */
public interface CoronaRuntimeListener {
  void onLoaded(CoronaRuntime runtime);

  void onStarted(CoronaRuntime runtime);

  void onSuspended(CoronaRuntime runtime);

  void onResumed(CoronaRuntime runtime);

  void onExiting(CoronaRuntime runtime);
}
