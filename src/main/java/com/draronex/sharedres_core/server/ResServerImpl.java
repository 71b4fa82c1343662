/*
 * Server side of the IResServer AIDL interface. It tracks applicants in a ClientContainer and
 * shared resources in a ResourceContainer, and watches each applicant's binder so a dead process
 * goes through the same path as unregisterApplicant. Unregistering releases the applicant's holds
 * on every resource, unlinks its death recipient and drops the client. Resource calls synchronize
 * on the resource container's sync object and report outcomes as integer codes, where 0 means
 * success.
 */
package com.draronex.sharedres_core.server;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.draronex.sharedres_core.IResApplicant;
import com.draronex.sharedres_core.IResServer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * AIDL接口实现
 */
public class ResServerImpl extends IResServer.Stub implements IApplicantDeathNotificationAction {

	private static final String TAG = "ResServiceImpl";
	private ClientContainer clientContainer;
	private ResourceContainer resourceContainer;
	/**
	 * Binder and death recipient per applicant id, so a repeat registration or an unregister can
	 * unlink the earlier recipient. Access is guarded by synchronizing on this map.
	 */
	private final Map<String, Pair<IBinder, ApplicantDeathRecipient>> deathRecipients = new HashMap<>();

	public ClientContainer getClientContainer() {
		return clientContainer;
	}

	public ResServerImpl() {
		clientContainer = new ClientContainer();
		resourceContainer = new ResourceContainer();
	}

	@Override
	public boolean registerApplicant(String applicantId, IResApplicant client) throws RemoteException {
		ClientInfo info = new ClientInfo();
		info.setClient(client);
		info.setId(applicantId);
		info.setNotifyAction(null);
		info.setRegisteredTime(new Date());
		// The client is stored before linking. If linkToDeath fails because the binder is already
		// dead, the client is removed again and the exception is passed back to the caller.
		clientContainer.register(info);
		onRegistered(info);
		//监听此客户端的死亡
		ApplicantDeathRecipient deathRecipient = new ApplicantDeathRecipient(applicantId, client, this, info.getUserState());
		IBinder binder = client.asBinder();
		try {
			binder.linkToDeath(deathRecipient, 0);
		} catch (RemoteException e) {
			clientContainer.unregister(applicantId);
			throw e;
		}
		Pair<IBinder, ApplicantDeathRecipient> old;
		synchronized (deathRecipients) {
			// put returns the entry from an earlier registration of the same id. That entry is
			// unlinked outside the lock, so only the newest binder stays watched.
			old = deathRecipients.put(applicantId, Pair.create(binder, deathRecipient));
		}
		unlinkDeathRecipient(old);
		Log.i(TAG, "shared-res client " + applicantId + " register ok.");
		return true;
	}

	@Override
	public void unregisterApplicant(String applicantId) throws RemoteException {
		ClientInfo info = clientContainer.getClient(applicantId);
		if (info == null) {
			Log.w(TAG, "try to unregister un-traced client " + applicantId + ".");
			return;
		}
		try {
			// Releases this applicant's holds on all resources. A failure is only printed, so the
			// unlink and removal below still happen.
			onUnregister(info);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Pair<IBinder, ApplicantDeathRecipient> old;
		synchronized (deathRecipients) {
			old = deathRecipients.remove(applicantId);
		}
		unlinkDeathRecipient(old);
		clientContainer.unregister(applicantId);
		Log.i(TAG, "shared-res client " + applicantId + " unregister ok.");
	}

	private void unlinkDeathRecipient(Pair<IBinder, ApplicantDeathRecipient> link) {
		if (link == null) {
			return;
		}
		try {
			// NoSuchElementException arises when the recipient is no longer linked, for example
			// after binderDied has already unlinked it before calling onApplicantDeath. It is
			// ignored.
			link.first.unlinkToDeath(link.second, 0);
		} catch (NoSuchElementException ignored) {
		}
	}

	private void onRegistered(ClientInfo client) {

	}

	private void onUnregister(final ClientInfo client) {
		resourceContainer.releaseApplicantResources(client.getId());
	}

	@Override
	public int registerResource(String applicantId, int resId, int resAllowOwners) throws RemoteException {
		synchronized (resourceContainer.getSyncroot()) {
			Resource resource = resourceContainer.getResource(resId);
			// Returns 1 if the id is already registered. Otherwise it returns 0 after creating the
			// resource with the caller as owner and resAllowOwners as its holder limit.
			if (resource != null) {
				return 1;
			}
			resource = new Resource(resId, resAllowOwners, applicantId);
			resourceContainer.register(resource);
			return 0;
		}
	}

	@Override
	public int unregisterResource(String applicantId, int resId) throws RemoteException {
		synchronized (resourceContainer.getSyncroot()) {
			Resource resource = resourceContainer.getResource(resId);
			// Codes: 1 for an unknown id, 2 if the caller is not the owner, 3 if the resource
			// still has holders, and 0 once it is removed.
			if (resource == null) {
				return 1;
			}
			if (!resource.getOwner().equals(applicantId)) {
				return 2;
			}
			if (!resourceContainer.unregister(resId)) {
				return 3;
			}
			return 0;
		}
	}

	@Override
	public int lockResource(String applicantId, int resId, long claimTime) throws RemoteException {
		synchronized (resourceContainer.getSyncroot()) {
			Resource resource = resourceContainer.getResource(resId);
			// Returns 1 for an unknown id and 2 when the holder limit is reached. A caller that
			// already holds the resource only has its claimTime updated and gets 0. Example: with
			// limit 2 and holders A and B, a relock by A returns 0 and a lock by C returns 2.
			if (resource == null) {
				return 1;
			} else if (!resource.addHolder(applicantId, claimTime)) {
				return 2;
			}
			return 0;
		}
	}

	@Override
	public void unlockResource(String applicantId, int resId) throws RemoteException {
		synchronized (resourceContainer.getSyncroot()) {
			Resource resource = resourceContainer.getResource(resId);
			if (resource == null) {
				// Unknown ids are ignored without any result.
				return;
			}
			resource.removeHolder(applicantId);
		}
	}

	@Override
	public void broadcastEvent(String applicantId, int resId, int eventId, String eventData) throws RemoteException {
		clientContainer.broadcastEvent(applicantId, resId, eventId, eventData);
	}

	@Override
	public void onApplicantDeath(String clientId) {
		try {
			// Called from ApplicantDeathRecipient.binderDied; it reuses the normal unregister
			// path, so a dead applicant's holds are released too.
			unregisterApplicant(clientId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "shared-res client " + clientId + " death.");
	}

	/**
	 * 销毁Server的一系列清理操作
	 */
	public void destroy() {
		//通知并清理客户端
		clientContainer.whenSystemDestroy();
		//清理资源
		synchronized (resourceContainer.getSyncroot()) {
			// clean unregisters only resources with no holders. Holding the lock keeps resource
			// calls from running in between.
			resourceContainer.clean();
		}
	}
}
