/*
 * A HandlerMachine whose message handling depends on the constructor used. The no-argument form
 * (mode 0) broadcasts a JSON request over UDP, waits for an ApInfo reply, saves it and notifies
 * AppCore, and retries until it succeeds. The named form (mode 1) unzips a VIN database into the
 * folder held in holder, or deletes a file. listener and holder are untyped and cast per mode, so
 * they must hold the matching types before messages arrive.
 */
package vin.install;

import app.files.FileUtils;
import app.hotspot.ApInfo;
import app.hotspot.BroadcastSender;
import app.hotspot.HotspotController;
import app.util.DeviceUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.peldatix.DiagnosticEventBridge;
import com.draronex.appcore.AppCore;
import com.draronex.appcore.localvin.VinMarker;
import com.draronex.diagnostic.framework.HandlerMachine;
import com.draronex.settings.AppState;
import com.draronex.settings.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

public final class BroadcastInstallHandler extends HandlerMachine {
    /**
     * Mode 0 casts this to AppCore; mode 1 casts it to VinMarker and then DiagnosticEventBridge;
     * null skips notification.
     */
    public Object listener;
    /**
     * Mode 0 expects an AppState; mode 1 expects the install folder path as a String.
     */
    public Object holder;
    public final int mode;
    
	/**
	 * Posts message 0 with the first argument as FILE, which mode 1 treats as the zip path.
	 * Returns false when the machine is not running or posting throws.
	 */
	public boolean startInstall(String folder, String version) {
		if (!this.running.get()) {
			return false;
		} else {
			try {
				Message message = this.getHandler().obtainMessage(0);
				Bundle bundle = new Bundle();
				bundle.putString("FILE", folder);
				bundle.putString("VERSION", version);
				message.setData(bundle);
				this.getHandler().sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}
	}

	/**
	 * Starts the machine if needed, then posts message 0 after delay milliseconds; mode 0 uses
	 * this for its retry loop.
	 */
	public void scheduleBroadcast(long delay) {
		if (!this.running.get()) {
			this.start();
		}

		Handler handler = this.getHandlerOrNull();
		handler.sendMessageDelayed(handler.obtainMessage(0), delay);
	}

public BroadcastInstallHandler() {
	super();
	this.mode = 0;
}

public BroadcastInstallHandler(String name) {
		super(name);
		this.mode = 1;
	}

	@Override
	public final void handleMessage(Message message) {
		switch (this.mode) {
		case 0:
			if (message.what == 0) {
				HotspotController ctrl = HotspotController.getInstance();
				Log.e("SocketService", "\u5f00\u59cb\u53d1\u9001\u5e7f\u64ad...");
				BroadcastSender sender = (BroadcastSender) ctrl.callback;
				ApInfo result;
				// Locking the sender keeps concurrent attempts from sharing or closing one socket
				// mid-use.
				synchronized (sender) {
					ApInfo parsed = null;
					try {
						DatagramSocket socket = sender.socket;
						// A fresh socket is needed because each attempt closes the one it used.
						if (socket == null || socket.isClosed()) {
							sender.socket = new DatagramSocket();
						}
						byte[] bytes = JSON.toJSONString(sender.request).getBytes();
						Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
						while (networkInterfaces.hasMoreElements()) {
							List<InterfaceAddress> interfaceAddresses = networkInterfaces.nextElement()
									.getInterfaceAddresses();
							// Addresses without a broadcast address, such as IPv6 ones, are
							// skipped, so the request goes to every IPv4 broadcast address.
							if (interfaceAddresses != null && interfaceAddresses.size() > 0) {
								for (InterfaceAddress address : interfaceAddresses) {
									InetAddress broadcast = address.getBroadcast();
									if (broadcast != null) {
										sender.socket.send(new DatagramPacket(bytes, bytes.length, broadcast, sender.port));
									}
								}
							}
						}
						byte[] buffer = new byte[1024];
						DatagramPacket packet = new DatagramPacket(buffer, 1024);
						Calendar.getInstance().getTimeInMillis();
						// With no reply within 2000 ms, receive throws and the catch leaves result
						// null.
						sender.socket.setSoTimeout(2000);
						sender.socket.receive(packet);
						// Only the received length is decoded; a reply longer than 1024 bytes is
						// cut off.
						String received = new String(buffer, 0, packet.getLength());
						Log.e("socket",
								"\u6210\u529f\u83b7\u53d6vdi\u5730\u5740:\n" + packet.getAddress().getHostAddress());
						Log.e("socket", "\u63a5\u6536\u4fe1\u606f\u660e\u7ec6:\n" + received);
						result = JSON.parseObject(received, ApInfo.class);
						parsed = result;
						// The replying host's IP goes into the password field, and the success
						// checks below test that field.
						result.password = packet.getAddress().getHostAddress();
						Log.e("socket", "\u7ed3\u675f\u63a5\u6536\u4fe1\u606f...");
					} catch (Exception e) {
						Log.e("socket", "\u5e7f\u64ad\u6d88\u606f\u5f02\u5e38:\n" + e.toString());
						// parsed is non-null only if the reply was parsed before the failure, so a
						// late failure keeps it.
						result = parsed;
					}
					// The socket is closed after every attempt, whether it succeeded or not.
					try {
						DatagramSocket socket = sender.socket;
						if (socket != null) {
							socket.close();
						}
					} catch (Exception e) {
					}
				}
				ctrl.listener = result;
				if (result != null && !TextUtils.isEmpty(result.password)) {
					Log.d("SocketService", "\u83b7\u53d6ip\u5730\u5740\u6210\u529f:" + ((ApInfo) ctrl.listener).password);
				} else {
					Log.e("SocketService", "\u83b7\u53d6ip\u5730\u5740\u5931\u8d25\u901a\u8baf\u5931\u8d25");
				}

				ApInfo response = (ApInfo) ctrl.listener;
				if (response != null && !TextUtils.isEmpty(response.password)) {
					AppState appState = (AppState) this.holder;
					appState.productInfo.getUserProfile().setBocshResponse(response);
					SettingsStore.save();
					Log.d("BoschVdiConnect", "\u83b7\u53d6ip\u5730\u5740\u6210\u529f.....");
					AppCore appCore = (AppCore) this.listener;
					if (appCore != null) {
						appCore.handleAppState(true);
					}
				} else {
					// Any failure retries after 300 ms, with no limit on the number of attempts.
					scheduleBroadcast(300L);
				}
			}
			return;
		default:
			int what = message.what;
			if (what != 0) {
				// Message 1 deletes the FILE path; other non-zero messages are ignored.
				if (what == 1) {
					String filePath = message.getData().getString("FILE");
					try {
						FileUtils.deleteFile(filePath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				String folderPath = (String) this.holder;
				String filePath = message.getData().getString("FILE");
				String version = message.getData().getString("VERSION");
				List files = null;
				try {
					Log.d("VINInstaller", "start to install,version:" + version + ",file:" + filePath);

					File zipFile = null;
					if (filePath != null) {
						// A null or whitespace-only path leaves zipFile null.
						for (int i = 0; i < filePath.length(); i++) {
							if (!Character.isWhitespace(filePath.charAt(i))) {
								zipFile = new File(filePath);
								break;
							}
						}
					}

					File targetFolder = null;
					if (folderPath != null) {
						for (int i = 0; i < folderPath.length(); i++) {
							if (!Character.isWhitespace(folderPath.charAt(i))) {
								targetFolder = new File(folderPath);
								break;
							}
						}
					}

					files = DeviceUtils.unzipFile(zipFile, targetFolder);
					if (files != null && files.size() != 0) {
						// Example: folder "/data/vin" and first entry "/data/vin/db2/a.db" give
						// "db2/a.db", so the root becomes "/data/vin/db2".
						String unzipFolderVin = ((File) files.get(0)).getAbsolutePath().replace(folderPath + "/", "");
						int slashIndex = unzipFolderVin.indexOf('/');
						if (slashIndex < 0) {
							// Thrown as IOException so the catch below reports error 50001.
							throw new IOException("unzipped entry is not inside a subfolder: " + unzipFolderVin);
						}
						String unzipFolderRootVin = folderPath + "/" + unzipFolderVin.substring(0, slashIndex);
						File versionFile = new File(unzipFolderRootVin + "/version");
						if (!versionFile.exists()) {
							versionFile.createNewFile();
						}

						Log.d("VINInstaller", "writing version:" + version);
						FileUtils.writeString(versionFile.getAbsolutePath(), version, "UTF-8", false);
						// The new folder is named after the current time in milliseconds.
						String newVinPath = folderPath + "/" + System.currentTimeMillis();
						Log.d("VINInstaller", "renaming folder to " + newVinPath);
						FileUtils.renameViaTemp(unzipFolderRootVin, newVinPath);

						Log.d("VINInstaller", "deleting " + filePath);
						FileUtils.deleteFile(filePath);

						Log.d("VINInstaller", "deleting legacy versions....");
						// Every other entry in the folder is removed, so only the new database
						// remains.
						for (String name : new File(folderPath).list()) {
							String legacyPath = folderPath + "/" + name;
							if (!legacyPath.equals(newVinPath)) {
								Log.d("VINInstaller", "deleting legacy vin database:" + name);
								FileUtils.deleteFileOrDirectory(legacyPath);
							}
						}

						VinMarker marker = (VinMarker) this.listener;
						// Code 0 with a null exception signals success.
						if (marker != null) {
							((DiagnosticEventBridge) marker).onVinDatabaseInstalled(null, 0);
						}

						Log.d("VINInstaller", "installing vin database(version " + version + ") success.");
						return;
					}

					// An empty unzip result deletes the zip and reports 50001 with no exception.
					File zip = new File(filePath);
					if (zip.exists()) {
						zip.delete();
					}
					Log.d("VINInstaller", "installing vin database failed:");
					VinMarker marker = (VinMarker) this.listener;
					if (marker != null) {
						((DiagnosticEventBridge) marker).onVinDatabaseInstalled(null, 50001);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("VINInstaller", "installing vin database failed:" + e.getMessage());
					VinMarker marker = (VinMarker) this.listener;
					if (marker != null) {
						((DiagnosticEventBridge) marker).onVinDatabaseInstalled(e, 50001);
					}
				} finally {
					// Only the list is cleared; the unzipped files stay on disk.
					if (files != null) {
						files.clear();
					}
				}
			}
			return;
		}
	}
}
