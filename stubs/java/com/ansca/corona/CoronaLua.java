// Stand-in for the engine's Java API (the engine itself can't be had): called members only.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/** Listener references and events. A reference is an int; -1 is none. */
public final class CoronaLua {
  private static final Map<Integer, LuaValue> sRefs = new HashMap<Integer, LuaValue>();
  private static int sLastRef = 0;

  private CoronaLua() {
  }

  /** True for a function, or for a table that holds a function under name. */
  public static boolean isListener(LuaState L, int index, String name) {
    LuaValue v = L.get(index);
    return v.isfunction() || (v.istable() && v.get(name).isfunction());
  }

  public static synchronized int newRef(LuaState L, int index) {
    sRefs.put(++sLastRef, L.get(index));
    return sLastRef;
  }

  public static synchronized void deleteRef(LuaState L, int ref) {
    sRefs.remove(ref);
  }

  /** Pushes an event: a table whose name field is name. */
  public static void newEvent(LuaState L, String name) {
    LuaTable event = new LuaTable();
    event.set("name", name);
    L.push(event);
  }

  /** Pops the event on top and hands it to the listener under ref: a function, or a table's event.name method. */
  public static void dispatchEvent(LuaState L, int ref, int nresults) {
    LuaValue event = L.pop();
    LuaValue listener;
    synchronized (CoronaLua.class) {
      listener = sRefs.get(ref);
    }
    if (listener == null) {
      return;
    }
    if (listener.isfunction()) {
      listener.call(event);
    } else {
      listener.get(event.get("name")).call(listener, event);
    }
  }

  /** Pops the event on top and hands it to the Runtime listeners of its name. */
  public static void dispatchRuntimeEvent(LuaState L, int nresults) {
    LuaValue event = L.pop();
    LuaValue runtime = L.getGlobals().get("Runtime");
    runtime.get("dispatchEvent").call(runtime, event);
  }
}
