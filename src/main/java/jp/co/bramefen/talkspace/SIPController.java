package jp.co.bramefen.talkspace;

/**
 * Static entry points of the native SIP controller. Each passes on to its native in tssipJNI.
 */
public class SIPController {
  public static int Initialize(SIPControllerDelegate delegate) {
    return tssipJNI.SIPController_Initialize(SIPControllerDelegate.getCPtr(delegate), delegate);
  }

  public static int registerSelf(String selfID, String registrar, String realm, String user, String passwd) {
    return tssipJNI.SIPController_registerSelf(selfID, registrar, realm, user, passwd);
  }

  public static int callTo(String url) {
    return tssipJNI.SIPController_callTo(url);
  }

  public static void hangupCall() {
    tssipJNI.SIPController_hangupCall();
  }

}
