// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/** Runs tasks, sent from any thread, later on the runtime's thread (the main looper). */
public class CoronaRuntimeTaskDispatcher {
  private final CoronaRuntime fRuntime;

  public CoronaRuntimeTaskDispatcher(LuaState L) {
    fRuntime = CoronaEnvironment.runtimeOf(L);
  }

  /** False once the runtime has exited. */
  public boolean isRuntimeAvailable() {
    return fRuntime != null && !fRuntime.hasExited();
  }

  public void send(final CoronaRuntimeTask task) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (isRuntimeAvailable()) {
          task.executeUsing(fRuntime);
        }
      }
    });
  }
}
