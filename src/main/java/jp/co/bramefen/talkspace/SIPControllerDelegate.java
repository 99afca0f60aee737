/*
 * Wraps a native call-event delegate that is held by its address in swigCPtr, while swigCMemOwn
 * records whether Java is responsible for freeing it. The public constructor asks native code for
 * a new object and then connects this Java instance as its director, so that native callbacks can
 * reach methods a subclass overrides. delete frees the native object at most once, and finalize
 * calls it. The two callback methods choose their native entry point by whether the runtime class
 * is exactly this class or a subclass of it.
 */
package jp.co.bramefen.talkspace;

public class SIPControllerDelegate {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected SIPControllerDelegate(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Null maps to address 0, so native entry points receive a null pointer instead of a Java
   * exception being thrown.
   */
  protected static long getCPtr(SIPControllerDelegate obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The method is synchronized because both finalize and user code can call it. Ownership is
   * cleared before the native delete, so a second call cannot free the object twice, and the
   * pointer is zeroed even when this object never owned the memory.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        tssipJNI.delete_SIPControllerDelegate(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Ownership is dropped first, so the following delete only forgets the pointer and does not free
   * the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * The Java flag and the native side are both updated, so delete and the native object agree on
   * who frees the memory.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    tssipJNI.SIPControllerDelegate_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    tssipJNI.SIPControllerDelegate_change_ownership(this, swigCPtr, true);
  }

  public SIPControllerDelegate() {
    this(tssipJNI.new_SIPControllerDelegate(), true);
    // Connecting runs only after the delegating constructor has stored swigCPtr and swigCMemOwn,
    // because both values are passed here.
    tssipJNI.SIPControllerDelegate_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void on_call_state(int call_id, int call_state, String state_str) {
    // An exact instance takes the normal native entry, while a subclass takes the SwigExplicit
    // entry, which keeps a native call made for the overridden method from dispatching back into
    // the override.
    if (getClass() == SIPControllerDelegate.class) tssipJNI.SIPControllerDelegate_on_call_state(swigCPtr, this, call_id, call_state, state_str); else tssipJNI.SIPControllerDelegate_on_call_stateSwigExplicitSIPControllerDelegate(swigCPtr, this, call_id, call_state, state_str);
  }

  public void on_call_media_state(int call_id, int media_state, String state_str) {
    if (getClass() == SIPControllerDelegate.class) tssipJNI.SIPControllerDelegate_on_call_media_state(swigCPtr, this, call_id, media_state, state_str); else tssipJNI.SIPControllerDelegate_on_call_media_stateSwigExplicitSIPControllerDelegate(swigCPtr, this, call_id, media_state, state_str);
  }

}
