package com.zalrenex.maas360sdk.ipc.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import b.ce;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.SharedInterAppSecret;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper for all AIDL calls to MaaS Service
 */
public abstract class MaaS360RemoteMethod implements
		ServiceConnection {

	private static final String TAG = MaaS360RemoteMethod.class.getSimpleName();
	
	/**
	 * True between onServiceConnected and onServiceDisconnected.
	 */
	private boolean isServiceConnected;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Maas360Logger.d(TAG, "Connected to MaaS app : ", name.getPackageName());
        isServiceConnected = true;
        MaaS360RemoteService remoteService = MaaS360RemoteService.Stub.asInterface(service);
        MaaS360SDKContextWrapper wrapper=null;
        try {
            wrapper = MaaS360SDKContextWrapper.getSharedInstance(true);
            // Stays AUTHENTICATION_SUCCESSFUL when the SDK is already activated and the event does
            // not force authentication, so that path goes straight to the shared secret.
            int mAuthStatus = AuthenticationStatus.AUTHENTICATION_SUCCESSFUL.ordinal();
            String authStatusErrorReason = "";

            if (!MaaS360SDKContextWrapper.isSDKActivated()
                    || Utils.shouldForceAuthenticateSDK(getRemoteEvent())) {
            	
                byte[] encKey = ce.a();
                String encDevKey = Utils.encryptParcelData(encKey, wrapper.getDeveloperKey()
                        .getBytes());
                String encLicenseKey = Utils.encryptParcelData(encKey, wrapper.getLicenseKey()
                        .getBytes());
                String[] parcelData = remoteService.authenticate510(encDevKey, encLicenseKey, 669);

                // A null or empty reply is taken to mean a MaaS app older than 5.10.
                if (null!=parcelData && parcelData.length!=0){
                	// The same encKey that encrypted the keys decrypts the reply. Element 0 is the
                	// status ordinal as a decimal string and element 1 is the reason.
                	mAuthStatus = Integer.valueOf(new String(Utils.decryptParcelData(encKey, parcelData[0])));
                	authStatusErrorReason = new String(Utils.decryptParcelData(encKey, parcelData[1]));
                }else{
                	//something has gone wrong older version of maas, we are trying to connect to.
                	Maas360Logger.e(TAG, "MaaS360 version is less than 5.10");
                	authStatusErrorReason  = "INVALID_SDK_VERSION";
                	wrapper.onAppAuthFailed(name.getPackageName(),
                			AuthenticationStatus.INVALID_SDK_VERSION, authStatusErrorReason);
                	return ; //quick return
                }
                
                int maasSdkVersion = 0;
                // A three-element reply carries a JSON object with IPC_LIB_VERSION. A two-element
                // reply is taken as version 510. If the JSON cannot be parsed, the version stays
                // 0.
                if(parcelData.length == 3){
                    try {
                        String jsonString = new String(Utils.decryptParcelData(encKey, parcelData[2]));
                        JSONObject ipcLibVersionObject = new JSONObject(jsonString);
                        maasSdkVersion = ipcLibVersionObject.getInt("IPC_LIB_VERSION");
                    } catch (JSONException e) {
                        Maas360Logger.e(TAG, e.getMessage());
                    }
                }else{
                    maasSdkVersion = 510;
                }
                wrapper.setMaaSSDKVersion(maasSdkVersion);
                // compare basics of maas Versions and stop work if the version installed is not as desired.
                if(wrapper.getMinAllowedAgentVersion() > maasSdkVersion ){
                    String errorMsg = "MaaS360 version is: " + maasSdkVersion + " But minimum allowed MaaS version is: "+ wrapper.getMinAllowedAgentVersion();
                    Maas360Logger.e(TAG, errorMsg);
                    mAuthStatus  = AuthenticationStatus.INVALID_SDK_VERSION.ordinal();
                    authStatusErrorReason = "INVALID_SDK_VERSION";
                }
                // Set on every authentication pass, before any early return, so the wrapper's flag
                // always matches the latest status.
                wrapper.setIsAuthFailedMaaSNotOperational(mAuthStatus == AuthenticationStatus.MAAS_NOT_OPERATIONAL.ordinal());

                // If authentication failed then don't proceed with the event trigger
                if (mAuthStatus != AuthenticationStatus.AUTHENTICATION_SUCCESSFUL.ordinal()
                        && mAuthStatus != AuthenticationStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED.ordinal()) {
                	// These three status and event pairs are let through, so key exchange and the
                	// remote call still run even though authentication did not succeed.
                	if(mAuthStatus == AuthenticationStatus.MAAS_CONTAINER_BLOCKED.ordinal() && Event.SELECTIVE_WIPE_STATUS_CHANGE == getRemoteEvent()){
                		Maas360Logger.i(TAG, "Container blocked. Selective wipe status update event.");
                	}else if(mAuthStatus == AuthenticationStatus.MAAS_NOT_ENROLLED.ordinal() && Event.REMOVE_MDM_CONTROL == getRemoteEvent()){
                		Maas360Logger.i(TAG, "Container blocked. Removed MDM contol update event.");
                	}else if(mAuthStatus == AuthenticationStatus.SHARED_USER_NOT_SIGNED_IN.ordinal() && Event.SHARED_DEVICE_LOGIN_STATUS_CHANGE == getRemoteEvent()){
                		Maas360Logger.i(TAG, "Container blocked. Shared user login update event.");
                	}else {
                		// PIN prompt and PIN expiry events proceed even if the database is not ready
    					if (mAuthStatus == AuthenticationStatus.MAAS_NOT_OPERATIONAL.ordinal()) {
    						Maas360Logger.w(TAG,
    								"Maas not operational as Database not ready.");
    						// PIN prompt and PIN expiry events go on to key exchange; every other
    						// event stops here.
    						if (Event.PROMPT_FOR_PIN != getRemoteEvent() && Event.SHOW_PIN_EXPIRY_NOTIFICATION != getRemoteEvent()){
    							wrapper.onDatabaseNotReady(name.getPackageName(), mAuthStatus);						
    							return;
    						}
    					} else if (mAuthStatus < AuthenticationStatus.values().length 
    							&& Utils.shouldRetryForceAuthentication(AuthenticationStatus.values()[mAuthStatus])
    							&& Utils.shouldForceAuthenticateSDK(getRemoteEvent())) {
    						// Retry connection after 5 seconds if enroll is requested
    						Handler handler = new Handler(wrapper.getApplicationContext().getMainLooper());
    						// The retry runs on the main looper after 5000 ms, after the finally
    						// block has already unbound this connection.
    						handler.postDelayed(new RetryEvent(getRemoteEvent(),
    								wrapper), 5000L);
    						return;
    					} else {
    						Maas360Logger.e(TAG, wrapper.getApplicationContext().getPackageName(), " is not authorized");
    						wrapper.onAppAuthFailed(name.getPackageName(),
    								AuthenticationStatus.values()[mAuthStatus], authStatusErrorReason);
    						
    						return;
    					}
                	}
                } else {
                	Maas360Logger.i(TAG, "Auth success. Status : " + mAuthStatus);
                }
            }
            
            String sharedSecret = SharedInterAppSecret.getSharedSecret(wrapper.getApplicationContext(), name.getPackageName());
            
            // A new secret is exchanged when none is stored for this package, or when the status
            // asks for a key exchange.
            if (TextUtils.isEmpty(sharedSecret)
                    || mAuthStatus == AuthenticationStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED.ordinal()) {
                
            	Maas360Logger.i(TAG, "Exchanging key.");
            	sharedSecret = generateSharedSecret(remoteService);
                // Save shared key for future
                SharedInterAppSecret.setSharedSecret(wrapper.getApplicationContext(),name.getPackageName(), sharedSecret);
                Maas360Logger.d(TAG, "Saved shared secret for ", name.getPackageName());
            } else {
                Maas360Logger.d(TAG, "Found existing shared secret for ",
                        name.getPackageName());
            }

            // Shared keys exchanged. Execute the remote method
            executeRemoteMethod(wrapper, sharedSecret, remoteService);
            
            // Also reset retry event count
            RetryEvent.resetRetryEventCount(getRemoteEvent());
            
        } catch (RemoteException e) {
            Maas360Logger.e(TAG, e);
            wrapper.onAppAuthFailed(name.getPackageName(),
                    AuthenticationStatus.UNABLE_TO_CONNECT_MAAS,"UNABLE_TO_CONNECT");
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(TAG, e);
            wrapper.onAppAuthFailed(name.getPackageName(),
                    AuthenticationStatus.SDK_NOT_ACTIVATED, "SDK_NOT_ACTIVATED");
        } catch (BadPaddingException e) {
            Maas360Logger.e(TAG, e);
            SharedInterAppSecret.deleteAll(wrapper.getApplicationContext());
            // Retry the connection after clearing the stored secrets, once the finally block below
            // has unbound this connection
            Maas360Logger.i(TAG, "Corrupt data. Retry connection to MaaS");
            final MaaS360SDKContextWrapper retryWrapper = wrapper;
            new Handler(wrapper.getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    retryWrapper.executeRemoteMethod(MaaS360RemoteMethod.this);
                }
            });
        } catch (NullPointerException npe) {
        	// An NPE after the service disconnected means MaaS may have gone
        	// away from its current execution state
        	if (!isServiceConnected) {
        		Maas360Logger.w(TAG, "MaaS may have died : ", npe.getMessage());
        	} else {
        		Maas360Logger.e(TAG, npe);
        		wrapper.onAppAuthFailed(name.getPackageName(),
        				AuthenticationStatus.UNKNOWN_ERROR, "UNKNOWN_ERROR");
        	}
        } 
        catch (Exception e) {
            Maas360Logger.e(TAG, e);
            wrapper.onAppAuthFailed(name.getPackageName(),
                    AuthenticationStatus.UNKNOWN_ERROR, "UNKNOWN_ERROR");
        } finally {
        	// Once executed, we have to unbind service for other calls to work
        	try {
        		// Runs on every path, including the early returns, so each call binds again for
        		// the next method.
        		wrapper.getApplicationContext().unbindService(this);
            } catch (IllegalArgumentException e) {
            	// Service may not be bound any more. Hence log warning and
            	// continue
            	Maas360Logger.w(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    	Maas360Logger.i(TAG, "Disconnected service from MaaS");
    	isServiceConnected = false;
    }

    /**
     * Method which generates Shared key to communicate with service.
     * The key is built from a part generated by this app, a part returned by the
     * MaaS service and a fixed prefix
     * @param remoteService service to which we need to generate a shared secret with
     * @return the shared secret
     * @throws RemoteException if anything goes wrong while communicating to MaaS
     */
    private String generateSharedSecret(MaaS360RemoteService remoteService) throws RemoteException {
    	Maas360Logger.d(TAG, "Exchanging keys to arrive at Shared Secret");
    	// The local part is sent Base64-encoded, and the service's reply is Base64-decoded before
    	// use.
    	String localPart = Utils.getRandom64BitKey();
		byte[] serverPartBytes = remoteService.keyExchange(Base64.encode(localPart.getBytes(), Base64.DEFAULT));
		String serverPart = new String(Base64.decode(serverPartBytes, Base64.DEFAULT));
		// The secret is a fixed prefix, then the server part, then the local part. Changing this
		// order changes every secret saved from now on.
		return new String(ce.a()) + serverPart + localPart;
    }
	
    /**
     * This class is responsible for ensuring that if an important security
     * event is missed, certain number of retry connections would be made on it
     */
    private static class RetryEvent implements Runnable {
    	
    	Event mEvent;
    	MaaS360SDKContextWrapper contextWrapper;
    	
    	RetryEvent(Event event, MaaS360SDKContextWrapper context) {
    		mEvent = event;
    		contextWrapper = context;
		}

		/**
		 * Static, so counts are shared by every RetryEvent and kept until resetRetryEventCount
		 * clears them.
		 */
		private static Map<Event, Integer> retriedEventsCount = new HashMap<Event, Integer>();
    	
		@Override
		public void run() {
			// Retries continue while the stored count is 5 or less, so an event is retried at most
			// six times before this branch stops it until its count is reset.
			if (retriedEventsCount.get(mEvent) != null
					&& retriedEventsCount.get(mEvent) > 5) {
				Maas360Logger.e(TAG, "Event " + mEvent,
						" retry exceeded max retries count");
			} else {
				// increment count
				int count = retriedEventsCount.get(mEvent) == null ? 0
						: retriedEventsCount.get(mEvent);
				retriedEventsCount.put(mEvent, ++count);
				Maas360Logger.i(TAG, "Retrying : " + mEvent);
				contextWrapper.executeRemoteMethod(new HandleEventUpdateMethod(mEvent, null));
			}
		}
		
		/**
		 * Static method to reset retried event count
		 * 
		 * @param event	for which count needs to be reset
		 */
		static void resetRetryEventCount(Event event) {
			// If an init SDK happened with MaaS then reset all retries set
			if (Event.INIT_SDK == event){
				 // A successful INIT_SDK clears the counts of every event, not only its own.
				 retriedEventsCount.clear();
			} else {
				retriedEventsCount.remove(event);
			}
		}
    }
    
	/**
	 * Methods which implement this would be lightweight encapsulation over
	 * actual AIDL methods in MaaS. Doing this ensures a clean flow where
	 * authentication happens inside this abstract class and subclass just
	 * executes remote method after authentication
	 * 
	 */
	protected abstract void executeRemoteMethod(MaaS360SDKContextWrapper wrapper, String sharedSecret, MaaS360RemoteService remoteService)
			throws Exception;
	
	/**
	 * Abstract method to get Event which invokes the calling method. This
	 * information helps Remote method to ensure proper connection retry /
	 * delivery is made for important events.
	 */
	protected abstract Event getRemoteEvent();
}
