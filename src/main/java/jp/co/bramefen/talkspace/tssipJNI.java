/*
 * Collects the static native entry points for the SIP controller and its delegate, where each long
 * argument carries a native object address such as SIPControllerDelegate.swigCPtr. Most controller
 * calls, including callTo, registerSelf and hangupCall, take no object address, so they act on a
 * single native controller, while delete and Initialize receive an address. The delegate entry
 * points create, free, connect and re-own native delegates. The two static SwigDirector methods
 * are the Java targets of director callbacks, and they forward to the instance's possibly
 * overridden methods. The static block runs module initialization once, when the class first
 * loads.
 */
package jp.co.bramefen.talkspace;

public class tssipJNI {
  public final static native void delete_SIPController(long jarg1);
  /**
   * The delegate passed here is the Java object whose on_call_state and on_call_media_state
   * overrides receive call events.
   */
  public final static native int SIPController_Initialize(long jarg1, SIPControllerDelegate jarg2);
  public final static native int SIPController_Finalize();
  public final static native void SIPController_setSpeakerPhoneEnabled(boolean jarg1);
  public final static native int SIPController_setEchoCanceling(long jarg1, long jarg2);
  public final static native int SIPController_registerSelf(String jarg1, String jarg2, String jarg3, String jarg4, String jarg5);
  public final static native int SIPController_callTo(String jarg1);
  public final static native void SIPController_hangupCall();
  public final static native long new_SIPControllerDelegate();
  public final static native void delete_SIPControllerDelegate(long jarg1);
  public final static native void SIPControllerDelegate_director_connect(SIPControllerDelegate obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void SIPControllerDelegate_change_ownership(SIPControllerDelegate obj, long cptr, boolean take_or_release);
  public final static native void SIPControllerDelegate_on_call_state(long jarg1, SIPControllerDelegate jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void SIPControllerDelegate_on_call_stateSwigExplicitSIPControllerDelegate(long jarg1, SIPControllerDelegate jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void SIPControllerDelegate_on_call_media_state(long jarg1, SIPControllerDelegate jarg1_, int jarg2, int jarg3, String jarg4);
  public final static native void SIPControllerDelegate_on_call_media_stateSwigExplicitSIPControllerDelegate(long jarg1, SIPControllerDelegate jarg1_, int jarg2, int jarg3, String jarg4);

  /**
   * Dispatch happens through the instance, so a subclass override of on_call_state is the code
   * that runs.
   */
  public static void SwigDirector_SIPControllerDelegate_on_call_state(SIPControllerDelegate self, int call_id, int call_state, String state_str) {
    self.on_call_state(call_id, call_state, state_str);
  }

  public static void SwigDirector_SIPControllerDelegate_on_call_media_state(SIPControllerDelegate self, int call_id, int media_state, String state_str) {
    self.on_call_media_state(call_id, media_state, state_str);
  }

  private final static native void swig_module_init();
  static {
    swig_module_init();
  }
}
