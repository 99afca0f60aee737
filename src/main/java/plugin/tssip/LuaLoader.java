/*
 * Bridges a Lua script in the Corona runtime to a native SIP call controller. require() registers
 * init, show, call and hangup into a Lua table, and call-state callbacks from the controller come
 * back to Lua as events. The runtime listener methods keep a task dispatcher tied to the current
 * Lua state. The delegate built in init reads that dispatcher each time a callback fires, so
 * events are queued through the runtime rather than pushed directly. init must run before call,
 * because call hands init's delegate to the controller; onExiting ends the call and drops both the
 * listener reference and the dispatcher.
 */
package plugin.tssip;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import jp.co.bramefen.talkspace.SIPController;
import jp.co.bramefen.talkspace.SIPControllerDelegate;

/**
 * Implements the Lua interface for a Corona plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/**
	 * Only a listener accepting this event name is stored by init, via CoronaLua.isListener.
	 */
	private static final String EVENT_NAME = "plugin.tssip.event";
    
    /**
     * Lua registry reference to the script's listener; -1 means none is held. init replaces it and
     * onExiting deletes it and resets it to -1.
     */
    private int fListener = -1;

    /**
     * Volatile so that a dispatcher written by the lifecycle methods is seen by delegate callbacks
     * that read it on another thread.
     */
    private volatile CoronaRuntimeTaskDispatcher fDispatcher = null;
    
    /**
     * Created by init and passed to SIPController.Initialize by call; it stays null until init has
     * run.
     */
    private SIPControllerDelegate fDelegate = null;


	/**
	 * Constructs a new Lua object used to load this plugin and registers this loader with Corona's plugin system.
	 */
	public LuaLoader() {
		CoronaEnvironment.addRuntimeListener(this); // Set up this plugin to listen for Corona runtime events to be received by methods onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
	}

	/**
	 * Registers this plugin's functions into Lua under the library name given as the first argument.
	 *
	 * @param L
	 * 		Reference to the Lua state that the Corona library is being loaded into.
	 *
	 * @return
	 *      Returns the number of values that the Lua require() function will return.
	 */
	@Override
	public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new InitWrapper(),
            new ShowWrapper(),
            new CallWrapper(),
            new HangupWrapper()
        };
        // The loader receives the module name as its first argument, and the functions are
        // registered under that same name.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

    /**
     * The Lua state counts as usable only while a dispatcher exists and its runtime is still
     * available; after onExiting this is false until a lifecycle callback builds a new dispatcher.
     */
    boolean isLuaStateValid() {
        return this.fDispatcher != null && this.fDispatcher.isRuntimeAvailable();
    }

	@Override
	public void onLoaded(CoronaRuntime runtime) {
        // A dispatcher is rebuilt only when missing or stale, so repeated lifecycle events keep a
        // valid one in place.
        if (!this.isLuaStateValid()) {
            logInfo("onLoaded(): refreshing task dispatcher");
            this.fDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        }
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
        if (!this.isLuaStateValid()) {
            logInfo("onStarted(): refreshing task dispatcher");
            this.fDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        }
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
        if (!this.isLuaStateValid()) {
            logDebug("onResumed(): refreshing task dispatcher");
            this.fDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        }
    }

	@Override
	public void onExiting(CoronaRuntime runtime) {
        // The call is ended before the listener reference and dispatcher are cleared below.
        SIPController.hangupCall();
        
        logDebug("onExiting(): invalidating Lua state");
		final LuaState L = runtime.getLuaState();
		// With the reference freed and the dispatcher set to null, later delegate callbacks fail
		// their null check and send nothing.
		CoronaLua.deleteRef(L, this.fListener);
		this.fListener = -1;
        this.fDispatcher = null;
	}
    
	static {
		logInfo("Loading module...");
        // A load failure is only logged, so the class still loads and the error appears solely
        // through logError.
        try {
		    // Suppose the .so file is not packaged, things will crash here at System.loadLibrary()
		    System.loadLibrary("tssip");
        } catch (UnsatisfiedLinkError e) {
            logError("UnsatisfiedLinkError on loadLibrary", e);
        }
	}
	
	/**
	 * Writes to standard error, appending the exception's message when one is given.
	 */
	private static void logError(String message, Throwable e) {
		if (e != null) {
			System.err.println("tssip: Error " + message + " exception:" + e.getMessage());
		} else {
			System.err.println("tssip: Error " + message);				
		}
	}
	private static void logInfo(String message) {
		System.out.println("tssip: Info " + message);
	}
	private static void logDebug(String message) {
		System.out.println("tssip: Debug " + message);
	}
	  
    /**
     * Each wrapper pairs a Lua function name with the matching instance method of this loader.
     */
    private class InitWrapper implements NamedJavaFunction {
        @Override
        public String getName() { return "init"; }
        @Override
        public int invoke( LuaState L ) { return init(L); }  // Perform self-defined init function.
    }
    
    /**
     * Stores the listener found at argument 1 only if it accepts EVENT_NAME; any other argument
     * leaves the old listener in place. A new delegate is built on every call, and no values are
     * returned to Lua.
     */
    public int init( LuaState L )
	{
        // Set up a listener.
        int listenerIndex = 1;
        if ( CoronaLua.isListener( L, listenerIndex, EVENT_NAME ) ) {
            // Deleting the old reference first means a repeated init swaps listeners instead of
            // holding two references.
            CoronaLua.deleteRef( L, this.fListener );
            this.fListener = CoronaLua.newRef( L, listenerIndex );
        }
        // Set up a sip controller delegate.
        this.fDelegate = new SIPControllerDelegate() {
            @Override
            public void on_call_state( final int call_id, final int call_state, final String state_str) {
                logDebug("Java: on_call_state!!!!!!!!!!!!!!  call_id:" + call_id + " call_state:" + call_state);
                // The volatile field is read once, so the null check and send use the same
                // dispatcher even if onExiting clears the field meanwhile.
                final CoronaRuntimeTaskDispatcher dispatcher = fDispatcher;
                if (dispatcher != null && dispatcher.isRuntimeAvailable()) {
                    // The event is built on the runtime's side of the dispatcher. For example,
                    // call_state 3 with text s reaches Lua as an event named sip_on_call_state
                    // with status 3 and statusText s; call_id is only logged.
                    dispatcher.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, "sip_on_call_state");
                                L.pushString(state_str);
                                L.setField(-2, "statusText");
                                L.pushInteger(call_state);
                                L.setField(-2, "status");
                                // fListener is read when the task runs, so a listener replaced by
                                // a later init is the one notified.
                                CoronaLua.dispatchEvent(L, fListener, 0);
                            } catch (Exception e) {
                                logError("Unable to dispatch event sip_on_callState ", e);
                            }
                        }
                    });
                }
            }
            @Override
            public void on_call_media_state( final int call_id, final int media_state, final String state_str) {
		        logDebug("Java: on_call_media_state!!!!!!!!!!!!!!  call_id:" + call_id + " media_state:" + media_state);
                // Same dispatch pattern as on_call_state, but the event is named
                // sip_on_call_media_state and carries media_state as status.
                final CoronaRuntimeTaskDispatcher dispatcher = fDispatcher;
                if (dispatcher != null && dispatcher.isRuntimeAvailable()) {
                    dispatcher.send(new CoronaRuntimeTask() {
                        @Override
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();
                                CoronaLua.newEvent(L, "sip_on_call_media_state");
                                L.pushString(state_str);
                                L.setField(-2, "statusText");
                                L.pushInteger(media_state);
                                L.setField(-2, "status");
                                CoronaLua.dispatchEvent(L, fListener, 0);
                            } catch (Exception e) {
                                logError("Unable to dispatch event sip_on_media_callState ", e);
                            }
                        }
                    });
                }
            }
        };         

		return 0;
  }

    private class ShowWrapper implements NamedJavaFunction {
        @Override
        public String getName() { return "show"; }
        @Override
        public int invoke( LuaState L ) { return show(L); }
    }
    
    /**
     * Takes a word from argument 1 and, on the UI thread, adds a WebView to the activity's overlay
     * that loads an address built from that word. Nothing is shown when no activity exists.
     */
    public int show( LuaState L ) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if ( activity != null ) {
			String word = L.checkString( 1 );
			if ( word == null ) {
				word = "corona";
			}
			
			if ( activity != null ) {
				final String url = "http://dictionary.reference.com/browse/" + word;
				// WebView creation must run on the UI thread. The activity is fetched again inside
				// because it may be gone by the time the runnable runs.
				activity.runOnUiThread( new Runnable() {
					@Override
					public void run() {
						CoronaActivity activity2 = CoronaEnvironment.getCoronaActivity();
						if ( activity2 != null ) {
							WebView ui = new WebView( activity2 );
							ui.setWebViewClient(new WebViewClient() {
				                @Override
				                public boolean shouldOverrideUrlLoading(WebView view, String url) {
					                // Returning false lets the WebView load followed links itself.
					                return false;
				                }
			                });
							activity2.getOverlayView().addView( ui );
							ui.loadUrl( url );
						}
					}
				} );
			}		
		}
        return 0;
    }
    
    private class CallWrapper implements NamedJavaFunction {
        @Override
        public String getName() { return "call"; }
        @Override
        public int invoke( LuaState L ) { return call(L); }
    }
    /**
     * Each call initializes the controller with init's delegate, registers the account, then dials
     * the given address, so registration is repeated for every call made.
     */
    public int call( LuaState L ) {
        String url = L.checkString( 1 );
        if (url == null ) {
            System.err.println("tssip: call requires sip url. null is given.");
        } else {
            SIPController.Initialize(fDelegate);
            final String SIP_USER = "YOUR_SIP_USER";
            final String SIP_DOMAIN = "sip-server.example";
            final String SIP_PASSWD = "YOUR_SIP_PASSWORD";
            // With user u and domain d, selfID becomes "sip:u@d" and the registrar becomes
            // "sip:d".
            final String selfID = "sip:" +SIP_USER+ "@" +SIP_DOMAIN;
            final String registrar = "sip:" +SIP_DOMAIN;
            final String realm = "*";
            SIPController.registerSelf(selfID, registrar, realm, SIP_USER, SIP_PASSWD);
            
            SIPController.callTo(url);
        }
        return 0;
    }
    private class HangupWrapper implements NamedJavaFunction {
        @Override
        public String getName() { return "hangup"; }
        @Override
        public int invoke( LuaState L ) { return hangup(L); }
    }
    /**
     * Ends the call with the same controller call that onExiting makes, and returns no values to
     * Lua.
     */
    public int hangup( LuaState L ) {
        SIPController.hangupCall();
        return 0;
    }
    
}
