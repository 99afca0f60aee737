// Stand-in for the engine's Java API (the engine itself can't be had): called members only, with
// the Lua language handed to luaj.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * A Lua state and its stack. A Java function called from Lua sees its own stack: its arguments as
 * slots 1..n, then what it pushes; the top values it counts are its results. Negative indexes
 * count from the top. `require "plugin.X"` makes the class plugin.X.LuaLoader and invokes it with
 * the module name as argument 1.
 */
public class LuaState {
  private final Globals fGlobals = JsePlatform.standardGlobals();
  private List<LuaValue> fStack = new ArrayList<LuaValue>();

  public LuaState() {
    fGlobals.get("package").get("searchers").checktable().insert(1, new OneArgFunction() {
      @Override
      public LuaValue call(final LuaValue moduleName) {
        final String module = moduleName.tojstring();
        final Class<?> loaderClass;
        try {
          loaderClass = Class.forName(module + ".LuaLoader", true, LuaState.class.getClassLoader());
        } catch (ClassNotFoundException e) {
          return valueOf("\n\tno class '" + module + ".LuaLoader'");
        }
        return new VarArgFunction() {
          @Override
          public Varargs invoke(Varargs args) {
            try {
              JavaFunction loader = (JavaFunction) loaderClass.getDeclaredConstructor().newInstance();
              return LuaState.this.call(loader, moduleName);
            } catch (ReflectiveOperationException e) {
              throw new RuntimeException(e);
            }
          }
        };
      }
    });
  }

  public Globals getGlobals() {
    return fGlobals;
  }

  /** Calls f with args as its stack, and gives back the values it returns. */
  public Varargs call(JavaFunction f, Varargs args) {
    List<LuaValue> saved = fStack;
    fStack = new ArrayList<LuaValue>();
    try {
      for (int i = 1; i <= args.narg(); i++) {
        fStack.add(args.arg(i));
      }
      int n = f.invoke(this);
      return LuaValue.varargsOf(fStack.subList(fStack.size() - n, fStack.size()).toArray(new LuaValue[0]));
    } finally {
      fStack = saved;
    }
  }

  /** The value at index, or nil where there is none. */
  public LuaValue get(int index) {
    int i = index < 0 ? fStack.size() + index : index - 1;
    return i >= 0 && i < fStack.size() ? fStack.get(i) : LuaValue.NIL;
  }

  public void push(LuaValue value) {
    fStack.add(value);
  }

  public LuaValue pop() {
    return fStack.remove(fStack.size() - 1);
  }

  public int getTop() {
    return fStack.size();
  }

  /** Leaves on the stack a table of the functions, each under its name. */
  public void register(String moduleName, NamedJavaFunction[] functions) {
    LuaTable module = new LuaTable();
    for (final NamedJavaFunction f : functions) {
      module.set(f.getName(), new VarArgFunction() {
        @Override
        public Varargs invoke(Varargs args) {
          return LuaState.this.call(f, args);
        }
      });
    }
    push(module);
  }

  /** The string at index, or null where it holds no string. */
  public String toString(int index) {
    LuaValue v = get(index);
    return v.isstring() ? v.tojstring() : null;
  }

  public String checkString(int index) {
    return toString(index);
  }

  public int checkInteger(int index, int defaultValue) {
    return get(index).optint(defaultValue);
  }

  public double checkNumber(int index) {
    return get(index).checkdouble();
  }

  public void pushString(String s) {
    push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
  }

  public void pushInteger(int n) {
    push(LuaValue.valueOf(n));
  }

  public void pushNumber(double n) {
    push(LuaValue.valueOf(n));
  }

  public void pushBoolean(boolean b) {
    push(LuaValue.valueOf(b));
  }

  /** Pops the value on top into the table at index (counted before the pop) under key. */
  public void setField(int index, String key) {
    LuaValue table = get(index);
    table.set(key, pop());
  }
}
