// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.naef.jnlua;

/** A Java function that Lua calls: it reads its arguments from the stack and pushes its results. */
public interface JavaFunction {
  /** Returns how many of the values on top of the stack are its results. */
  int invoke(LuaState L);
}
