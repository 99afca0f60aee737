// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.naef.jnlua;

/** A JavaFunction with the name under which LuaState.register puts it. */
public interface NamedJavaFunction extends JavaFunction {
  String getName();
}
