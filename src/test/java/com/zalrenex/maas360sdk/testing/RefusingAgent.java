/*
 * Sits in front of another binder and answers only the authenticate510 transaction, with a refusal
 * built from the status given at construction. Every other transaction code goes on unchanged to
 * the wrapped agent. The reply is three strings encrypted with the key from ce.a(): the status
 * ordinal, a message and a JSON object holding the IPC library version. The constructor rejects
 * both success statuses.
 */
package com.zalrenex.maas360sdk.testing;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import b.ce;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.Utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test double in front of the agent stand-in for the refusals other than AUTHENTICATION_FAILED (an agent that is
 * not operational, not enrolled, blocked ...). It answers authenticate510 with that refusal and hands every other
 * transaction to the stand-in. It takes refusals only: the licence check stays in force.
 */
public class RefusingAgent extends Binder {
	/** authenticate510 is the first method of the remote-service interface. */
	private static final int AUTHENTICATE_510 = IBinder.FIRST_CALL_TRANSACTION;

	/**
	 * Counts only the refused authenticate510 calls, never the forwarded ones, so a test can
	 * assert how often the SDK tried to authenticate.
	 */
	public final AtomicInteger authentications = new AtomicInteger();
	private final AuthenticationStatus status;
	private final IBinder agent;

	public RefusingAgent(AuthenticationStatus status, IBinder agent) {
		if (status == AuthenticationStatus.AUTHENTICATION_SUCCESSFUL
				|| status == AuthenticationStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED) {
			throw new IllegalArgumentException("Refusals only: the licence check stays in force");
		}
		this.status = status;
		this.agent = agent;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != AUTHENTICATE_510) {
			// Whatever the wrapped binder returns, and whatever it writes into reply, is passed
			// straight back to the caller.
			return agent.transact(code, data, reply, flags);
		}
		authentications.incrementAndGet();
		byte[] key = ce.a();
		// The header comes first so the caller's readException finds no error before it reads the
		// string array.
		reply.writeNoException();
		reply.writeStringArray(new String[] {
				Utils.encryptParcelData(key, String.valueOf(status.ordinal()).getBytes()),
				Utils.encryptParcelData(key, ("Refused: " + status).getBytes()),
				Utils.encryptParcelData(key, ("{\"IPC_LIB_VERSION\":" + MaaS360RemoteService.ipcLibVersion + "}").getBytes()) });
		return true;
	}
}
