/*
 * A Runnable whose kind selects which background job run() performs on target; each branch casts
 * target to the type it needs. The jobs include a hotspot socket client, a Wi-Fi wait, a cache
 * scan, a package install/uninstall queue, an SPP peripheral connect and a long-screenshot
 * capture. Several branches block on monitors: the SPP connect waits on the adapter's lock, and
 * the screenshot loop waits on LongScreenshot.LOCK. Those waits end on a notify from other code or
 * on a timeout. Some branches schedule follow-up work by posting messages or reposting this same
 * Runnable.
 */
package app.hotspot;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.recyclerview.csv.CSVDataTraceActivity;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.dpack.cache.AbstractPackageCache;
import com.draronex.diagnostic.framework.FileCache;
import com.draronex.diagnostic.framework.WaitHolder;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;

import app.install.DavmDispatcher;
import app.install.InstallException;
import app.install.InstallRequest;
import app.install.PackageInstaller;
import app.receiver.BroadcastDispatcher;
import app.ota.OtaUpdateTask;
import app.files.FileUtils;
import app.diagnosis.storage.DiagnosisPaths;
import app.peripheral.manager.BleConnection;
import app.peripheral.manager.PeripheralManager;
import app.spp.SppConfig;
import app.spp.SppDefaults;
import app.screenshot.LongScreenshot;
import bluetooth.dfu.BluetoothDfuAdapter;
import ble.DfuTask;
import bluetooth.BluetoothHolder;
import adapter.BaseProtocolAdapter;
import adapter.ResourceWorker;
import imaging.ImageMerger;
import proto22.Protocol22Adapter;
import log.Logger2;
import protodefault.DefaultProtocolAdapter;
import connect.ConnectParams;
import proto17.Protocol17Adapter;
import spp.SppPacket;
import spp.SppPacketBuilder;
import peripheral.PeripheralTask;
import R.StringHelper;
import wifi.WifiHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

public final class BackgroundTask implements Runnable {
	/**
	 * Fixes kind 6, the install-queue job; target stays null, so it must be assigned before run().
	 */
	public BackgroundTask() {
		this.kind = 6;
	}

	/**
	 * Connects the BluetoothDfuAdapter target's device over SPP, then sends one command packet and
	 * waits for the handshake. On success it replaces the protocol adapter according to
	 * protocolType. A failed connect sets state 4098; a failed send or handshake sets 527 and
	 * disconnects.
	 */
	private final void connectSppPeripheral() {
		BluetoothDfuAdapter b = ((BluetoothDfuAdapter) target);
		// With state forced to 512, the later values are 512 | 23 = 535 (0x217) and 512 | 28 = 540
		// (0x21C).
		if (b.state != 512) b.state = 512;
		String addr = b.device.getAddress();
		b.deviceTracker = PeripheralManager.getInstance().registerPeripheral(b.context, addr, b.settingsListener);
		if (b.deviceTracker == null) Logger2.info("registerPeripheral failed");
		boolean ok = false;
		BleConnection dt = b.deviceTracker;
		if (dt != null) {
			b.setState(b.state | 23);
			do {
				dt = b.deviceTracker;
				addr = b.device.getAddress();
				// The default SPP UUID is used only when the defaults carry no UUID of their own.
				UUID srvUuid = ConnectParams.SPP_UUID;
				SppDefaults defaults = new SppDefaults();
				ParcelUuid PUuid = defaults.uuid;
				int WriteType = defaults.transport;
				SppConfig SppConfigC = new SppConfig();
				SppConfigC.uuid = PUuid;
				SppConfigC.transport = 0;
				SppConfigC.dataWriteType = WriteType;
				UUID u1 = PUuid.getUuid();
				if (u1 != null) {
					srvUuid = u1;
				}
				SppDefaults defaults2 = new SppDefaults();
				SppConfig SppConfigC2 = new SppConfig();
				SppConfigC2.uuid = defaults2.uuid;
				SppConfigC2.transport = 0;
				SppConfigC2.dataWriteType = defaults2.transport;
				ConnectParams connectParams = new ConnectParams();
				connectParams.address = addr;
				connectParams.uuid = srvUuid;
				connectParams.secure = true;
				connectParams.transport = 0;
				connectParams.createBond = true;
				connectParams.retry = 1;
				connectParams.freshUuid = true;

				// A connect result of 1 gets a 500 ms pause. Any other result waits up to 60 s on
				// lock, skipped if sppConnection already reports connected; a notify ends the wait
				// early.
				if (dt.connect(connectParams) == 1) {
					synchronized (b.lock) {
						try {
							b.lock.wait(500L);
						} catch (InterruptedException e) {
						}
					}
				} else {
					synchronized (b.lock) {
						boolean notConnected = b.deviceTracker.sppConnection == null ? true : !b.deviceTracker.sppConnection.isConnected();
						String dtStr = "wait connect result(%d)";
						if (notConnected) {
							try {
								String dts = String.format(dtStr, b.connectRetries);
								Logger2.infoIf(dts, false);
								b.lock.wait(60000L);
							} catch (InterruptedException e) {
							}
						}
					}
				}

				// Each pass uses one retry, so connectRetries 3 allows at most three attempts,
				// stopping early once connected. Being a do-while, it still tries once when the
				// count is already 0.
				b.connectRetries = b.connectRetries - 1;
				ok = b.deviceTracker.sppConnection == null ? false : b.deviceTracker.sppConnection.isConnected();
			} while (!ok && b.connectRetries > 0);
		} else {
			// Reached when registerPeripheral returned null.
			String dtStr = "create SppTransportLayer failed";
			Logger2.info(dtStr);
			b.setState(4098);
		}

		if (!ok) {
			String dtStr = "connect failed, state=0x%04X";
			String dts = String.format(dtStr, b.currentState);
			Logger2.verbose(dts);
			b.setState(4098);
		} else {
			// Cleared before the command so that, unless something sets protocolType during the
			// wait below, the default adapter is chosen.
			b.protocolType = 0;
			b.setState(b.state | 28);

			SppPacketBuilder pktBuilder = new SppPacketBuilder();
			pktBuilder.type = SppPacket.TYPE_COMMAND;
			pktBuilder.add(1548, null);
			SppPacket pkt = pktBuilder.build();
			ok = false;
			dt = b.deviceTracker;
			if (dt != null) {
				// Only status 0 counts as sent; a null tracker also counts as failure.
				if (dt.send(pkt).status == 0) {
					ok = true;
				}
			}

			if (ok == false) {
				if (b.debugEnabled) {
					Logger2.verbose(b.getSettings().toString());
				}
				b.setState(527);
				b.disconnect();
			} else {
				synchronized (b.lock) {
					try {
						// Up to 10 s for the handshake reply; an interrupt just ends the wait
						// early.
						b.lock.wait(10000L);
					} catch (InterruptedException ire) {
					}
				}

				int connParameter = b.state;
				// With state 512, the handshake succeeds only if currentState is exactly 540. Any
				// extra or missing bit fails it and leads to disconnect.
				ok = b.currentState == (connParameter | 28);
				if (ok) {
					int ptype = b.protocolType;

					// The old adapter is released and the new one stored while holding the
					// target's monitor.
					synchronized (b) {
						String msg = String.format("initSubAdapter, protocolType=0x%04X", ptype);
						Logger2.infoIf(msg, b.debugEnabled);
						BaseProtocolAdapter holder = b.settingsHolder;
						if (holder != null) {
							holder.release();
						}

						BaseProtocolAdapter protAdapter = null;
						// 17 and 22 get their dedicated adapters; any other value, including the 0
						// set above, gets the default one.
						if (ptype == 17) {
							protAdapter = new Protocol17Adapter();
						} else if (ptype == 22) {
							protAdapter = new Protocol22Adapter();
						} else {
							protAdapter = new DefaultProtocolAdapter();
						}

						b.settingsHolder = protAdapter;
						protAdapter.init(b.context, b.adapterConfig, b.controller);
					}

					// start adapter worker
					BaseProtocolAdapter subAdapter = b.settingsHolder;
					// settingsHolder is read again outside the lock, and the worker starts with an
					// empty pending list.
					subAdapter.pending = new ArrayList<>();
					subAdapter.worker = new ResourceWorker(subAdapter);
					subAdapter.worker.start();
				} else {
					b.setState(527);
					b.disconnect();
				}
			}
		}
	}

	public void appendLogLine(String logContent){
		// Appends one line to log.txt under the OTA task's secondary directory.
		String logFile = StringHelper.appendStringString(new StringBuilder().append((String) ((OtaUpdateTask)this.target).secondary), java.io.File.separator, "log.txt");
		String finalContent;
		// A new file gets the contents of the task's owner StringBuilder in front of the first
		// line; later lines are written alone.
		if(!StringHelper.fileExists(logFile)){
			finalContent = ((StringBuilder) ((OtaUpdateTask)this.target).owner).toString() + logContent;
		}else{
			finalContent = logContent;
		}
		FileUtils.writeString(logFile, finalContent + "\n", "", true);
	}

	@Override
	public final void run() {
		// kind picks the job; a target of another type fails its cast.
		switch (this.kind) {
			case 0: {
				// 在子线程中执行网络请求
				HostapdClient client = ((HostapdClient) target);
				while (!client.isConnected()) {
					try {
						//创建一个Socket连接
						if (client.socket == null || ((Socket) client.socket).isClosed()) {
							client.socket = new Socket();
						}
						((Socket) client.socket).connect((InetSocketAddress) client.address, 10000);
						((Socket) client.socket).setTcpNoDelay(true);
					} catch (IOException e) {
						//虚拟热点连接失败
						continue;
					}
					Log.d("HostapdService", "虚拟热点连接成功!!");
					HotspotController hotspotController = ((HotspotController) client.owner);
					if (hotspotController != null) {
						Log.d("SocketService", "连接本地服务成功...");
						// If the /proc serial is empty or differs from the controller client's
						// serialNo, the serial is sent. If they match, the shared waiter is woken
						// instead.
						String hotspotSerialNo = ApInfoReader.readHotspotSerial();
						HostapdClient controllerClient = (HostapdClient) hotspotController.client;
						if (TextUtils.isEmpty(hotspotSerialNo)
								|| !hotspotSerialNo.equals(controllerClient.serialNo)) {
							try {
								controllerClient.sendSerialNo((String) controllerClient.serialNo);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							WaitHolder.waiter.wake();
						}
					}
				}
				while (client.isConnected()) {
					Log.d("HostapdService", "==HostapdService receive data......");
					try {
						// 接收本地服务的回复
						byte[] buffer = client.readPacket();
						// A null reply or one of 4 bytes or fewer closes the socket and ends the
						// loop; a 5-byte packet goes to handleData.
						if (buffer == null || buffer.length <= 4) {
							Log.d("HostapdService", "==HostapdService received msg is empty or null!");
							Log.d("HostapdService", "==HostapdService closed!");
							try {
								if (client.socket != null) {
									((Socket) client.socket).close();
								}
							} catch (IOException e) {
								Log.d("HostapdService", e.toString());
							}
							break;
						}
						client.handleData(buffer);
					} catch (Exception e) {
						// Any exception while reading or handling also closes the socket and stops
						// receiving.
						Log.e("HostapdService", e.toString());
						Log.d("HostapdService", "==HostapdService closed!");
						try {
							if (client.socket != null) {
								((Socket) client.socket).close();
							}
						} catch (IOException ex) {
							Log.d("HostapdService", ex.toString());
						}
						break;
					}
				}

				break;
			}
			case 1: {
				BroadcastDispatcher dispatcher = (BroadcastDispatcher) target;
				BroadcastReceiverTask receiverTask = (BroadcastReceiverTask) dispatcher.target;
				// Runs the receiver task held by the dispatcher.
				receiverTask.dispatch();
				break;
			}
			case 2: {
				try {
					// After 2 s, polls continuously until Wi-Fi is available and connected (state
					// 2) or more than 10 s have passed since lastScanTime (state 4). If the scan
					// started 11 s ago, state 4 is set on the first check.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				WifiHelper helper = (WifiHelper) target;
				while (true) {
					Context ctx = helper.context;
					ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
						helper.settings.setState(2);
						break;
					}
					// timeout
					long time = System.currentTimeMillis() - helper.lastScanTime;
					if (time > 10000L) {
						helper.settings.setState(4);
						break;
					}
				}

				break;
			}
			case 3: {
				CSVDataTraceActivity cv = ((CSVDataTraceActivity) target);
				// Tells both list adapters their data changed.
				cv.firstAdapter.notifyDataSetChanged();
				cv.secondAdapter.notifyDataSetChanged();
				break;
			}
			case 4: {
				DfuTask dfuTask = ((DfuTask) target);
				// Only connectionState 513 logs the bond state and starts service discovery; other
				// states do nothing.
				if (dfuTask.connectionState == 513) {
					// BOND_NONE is the value logged when the adapter or device is unavailable.
					int bondState = BluetoothDevice.BOND_NONE;
					String address = dfuTask.deviceAddress;
					BluetoothAdapter adapter = dfuTask.connectionManager.bluetoothAdapter;
					if (adapter != null) {
						BluetoothDevice device = dfuTask.getRemoteDevice(address);
						if (device != null) {
							bondState = device.getBondState();
						}
					}

					String msg = ">> mBondState: " + bondState;
					boolean debug = dfuTask.debugEnabled;
					Logger2.infoIf(msg, debug);
					dfuTask.startServiceDiscovery();
				}
				break;
			}
			case 5: {
				FileCache cache = ((FileCache) target);
				File cacheDir = cache.cacheDir;
				// Rebuilds per-file modification times, sizes, byte total and file count.
				// listFiles returns null for a missing or unreadable directory, leaving everything
				// unchanged.
				File[] files = cacheDir.listFiles();
				if (files != null) {
					int total = 0;
					int count = 0;
					for (File file : files) {
						total += file.length();
						count++;
						cache.fileTimes.put(file, file.lastModified());
						cache.fileSizes.put(file, file.length());
					}

					cache.totalBytes.set(total);
					cache.fileCount.set(count);
				}
				break;
			}
			case 6: {
				PackageInstaller packageInstaller1 = (PackageInstaller) target;
				// Takes one request at a time under queueLock while running is true, and leaves
				// the loop as soon as the queue is empty.
				while (packageInstaller1.running.get()) {
					InstallRequest operation;
					synchronized (packageInstaller1.queueLock) {
						operation = (InstallRequest) packageInstaller1.operationQueue.pending.poll();
					}

					if (operation == null) {
						break;
					}
					packageInstaller1 = (PackageInstaller) target;
					if (operation.isInstallOperation) {
						// Install
						String localFile = operation.archiveFile;
						String installDir = operation.installRoot;
						String schemaVersion = operation.schema;
						String token = operation.userData;
						boolean isPartialUpdate = operation.forced;
						// An empty install root falls back to the vehicles directory.
						if (TextUtils.isEmpty(installDir))
							installDir = DiagnosisPaths.vehiclesDir(packageInstaller1.ctx);

						InstallerUserState userState = null;
						if (!TextUtils.isEmpty(token)) {
							userState = InstallerUserState.fromString(token);
						}

						// The dispatcher is created and initialised once, on first install.
						if (packageInstaller1.installHelper == null) {
							packageInstaller1.installHelper = new DavmDispatcher();
							packageInstaller1.installHelper.init();
						}

						String localFile2 = "PackageInstaller";
						Log.d(localFile2, "doPackageInstall:" + localFile);
						String errorText = "";
						DiagnosticPackageInfo pkgInfo = null;
						int errorType = 0;
						try {
							// Only "SchemaV1" installs anything; any other schema leaves pkgInfo
							// null and errorType 0. A null schema throws, is caught below, and
							// gives errorType 2.
							if (schemaVersion.equals("SchemaV1")) {
								// v1
								pkgInfo = packageInstaller1.doPackageInstallV1(localFile, installDir, isPartialUpdate, userState);
							}
						} catch (InstallException e) {
							e.printStackTrace();
							pkgInfo = e.getPackageInfo();
							errorText = JSON.toJSONString(e.getDetails());
							errorType = 1; // exception 1
						} catch (IOException e) {
							e.printStackTrace();
							localFile2 = "PackageInstaller";
							String msg = "Exception:doPackageInstall ex3: " + e.getMessage();
							Log.e(localFile2, msg);

							boolean isENOSPC = false;
							if (!TextUtils.isEmpty(e.getMessage())) {
								isENOSPC = e.getMessage().indexOf("ENOSPC") > -1;
							}

							if (isENOSPC)
								errorType = 3; // error no space
							else
								errorType = 2; // exception 2
							errorText = e.getMessage();
						} catch (Exception e) {
							localFile2 = "PackageInstaller";
							String msg = "Exception:doPackageInstall ex2: " + e.getMessage();
							Log.e(localFile2, msg);

							e.printStackTrace();
							errorType = 2;
							errorText = e.getMessage();
						}

						// Example: vehicles dir "/sdcard/X/Vehicles" gives baseDir "/sdcard/X", so
						// "/sdcard/X/a.zip" is reported INSTALL_LOCAL. Other archives are
						// INSTALL_NORMAL.
						String baseDir = DiagnosisPaths.vehiclesDir(packageInstaller1.ctx).replace("/Vehicles", "");
						boolean isLocalFile = false;
						File file = new File(localFile);
						try {
							// A path without a parent yields null here, and the resulting
							// exception leaves isLocalFile false.
							String dir = file.getParent();
							if (dir.equals(baseDir)) {
								isLocalFile = true;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						String featParam = isLocalFile ? "INSTALL_LOCAL" : "INSTALL_NORMAL";
						String appId = pkgInfo == null ? null : pkgInfo.getApplicationId();
						String text = pkgInfo == null ? null : pkgInfo.getText();
						// The last two counts are 1, 0 when a package was installed and 0, 1 when
						// pkgInfo is null.
						DiagnosticPackageInstallerEventArguments res = new DiagnosticPackageInstallerEventArguments("Install", featParam,
								localFile, appId, pkgInfo, errorType, errorText, token, 1, text, "COMPLETED",
								pkgInfo == null ? 0 : 1, pkgInfo == null ? 1 : 0);

						// Marked partial only when the user state's remote package info says so.
						res.setPartialUpdate(userState != null && userState.getRemotePackageInfo() != null
								&& userState.getRemotePackageInfo().partialUpdate);
						packageInstaller1.notifyListeners(res);
					} else {
						// Uninstall
						String appContainer = operation.appId;
						String token = operation.userData;

						// 44 is the comma character. A comma at index 0, or no comma, takes the
						// single-uninstall path with the whole string as the id, so ",a" is
						// treated as one id.
						int commaPosition = appContainer.indexOf(44);
						if (commaPosition > 0) {
							// multi
							if (TextUtils.isEmpty(appContainer)) {
								continue;
							}
							String[] arrApps = appContainer.split(",");
							int count = 0;
							String featParam = "";
							String res = "";
							appContainer = "";
							for (String sapp : arrApps) {
								// Only ids still found in the cache add their path, text and id,
								// each followed by a comma, and raise count. A package with one or
								// no cultures loses its directory; otherwise only its culture is
								// removed.
								DiagnosticPackageInfo packageInfo1 = ((AbstractPackageCache) packageInstaller1.packageCache).remove(sapp);
								if (packageInfo1 != null) {
									featParam = StringHelper.newBuilderFrom(featParam).append(packageInfo1
											.getInstallPath()).append(",").toString();
									res = StringHelper.newBuilderFrom(res).append(packageInfo1.getText
											()).append(",").toString();
									appContainer = StringHelper.concatThree(appContainer, sapp, ",");
									count++;

									if (packageInfo1.getCultures() == null || packageInfo1.getCultures()
											.length == 1) {
										FileUtils.deleteDirectory(packageInfo1.getInstallPath());
									} else {
										packageInstaller1.removeCulture(packageInfo1);
									}
								}
							}

							// Empty lists become null arguments in the batch event.
							String folderParam = TextUtils.isEmpty(featParam) ? null : StringHelper.substringRange(1, 0,
									featParam);
							String textParam = TextUtils.isEmpty(res) ? null : StringHelper.substringRange(1, 0, res);
							String apkParam = TextUtils.isEmpty(appContainer) ? null : StringHelper.substringRange(1, 0, appContainer);

							DiagnosticPackageInstallerEventArguments args = new DiagnosticPackageInstallerEventArguments("UninstallBatch",
									"uninstall", folderParam, apkParam, null, 0, null, token, count, textParam, "COMPLETED",
									count, 0);
							packageInstaller1.notifyListeners(args);
						} else {

							// Uninstall
							String appId = appContainer;
							// Looked up in the cache's selected culture. The directory is deleted
							// and the cache entry removed only when the package has one or no
							// cultures.
							DiagnosticPackageInfo packageInfo1 = ((AbstractPackageCache) packageInstaller1.packageCache).findPackage(((AbstractPackageCache) packageInstaller1.packageCache).selectedCulture, appId);
							if (packageInfo1 != null) {
								if (packageInfo1.getCultures() == null || packageInfo1.getCultures().length == 1) {
									FileUtils.deleteDirectory(packageInfo1.getInstallPath());
									((AbstractPackageCache) packageInstaller1.packageCache).remove(appId);
								} else {
									packageInstaller1.removeCulture(packageInfo1);
								}
							}

							// An id not found is still reported, using the id itself as the name.
							String apkName = packageInfo1 == null ? appId : packageInfo1.getText();
							String folderParam = packageInfo1 == null ? null : packageInfo1.getInstallPath();
							DiagnosticPackageInstallerEventArguments res = new DiagnosticPackageInstallerEventArguments("Uninstall", "uninstall"
									, folderParam, appId, packageInfo1, 0, null, token, 1, apkName, "COMPLETED", 1, 0);

							packageInstaller1.notifyListeners(res);
						}
					}
				}

				packageInstaller1 = (PackageInstaller) target;
				// busy is cleared once the queue is empty. If still running, message 2 is sent to
				// the installer's handler, and send failures are ignored.
				packageInstaller1.busy.set(false);
				if (((PackageInstaller) target).running.get()) {
					Message msg = Message.obtain();
					msg.what = 2;

					try {
						((PackageInstaller) target).getHandler().sendMessage(msg);
					} catch (Exception ie){
					}
				}

				break;
			}
			case 7: {
				String TAG = "c";
				String msg = "restart discovery";
				Log.d(TAG, msg);

				BluetoothHolder holder = (BluetoothHolder) target;
				// While scanning, restarts discovery and reposts this task after 12 s, repeating
				// until scanning turns false or no handler exists.
				if (holder.scanning) {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					adapter.cancelDiscovery();
					adapter.startDiscovery();
					Handler handler = holder.handler;
					if (handler != null) {
						handler.postDelayed(this, 12000L);
					}
				}

				break;
			}
			case 8:
				connectSppPeripheral();
				break;
			case 9: {
				PeripheralTask peri = ((PeripheralTask) target);
				// update runs only in state 513.
				if (peri.state == 513) {
					peri.update();
				}
				break;
			}
			case 10:{
				// Never returns: take() blocks until the OTA task's primary deque holds a line,
				// which is appended to the log. An interrupt is printed and the loop continues.
				while (true){
					try {
						LinkedBlockingDeque mStringLinkedBlockingDeque = (LinkedBlockingDeque) ((OtaUpdateTask)this.target).primary;
						appendLogLine((String) mStringLinkedBlockingDeque.take());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			default: {
				// LOCK is held for the whole capture; LOCK.wait() releases it each step until
				// another thread handles the message and notifies.
				synchronized (LongScreenshot.LOCK) {
					ArrayList<Bitmap> bitmaps = new ArrayList<>();
					LongScreenshot ls = ((LongScreenshot) target);
					// One frame per stepHeight, plus one when viewHeight is positive: stepHeight 3
					// and viewHeight 400 gives 4 frames.
					int index = ls.stepHeight;
					if (ls.viewHeight > 0) {
						index += 1;
					}
					for (int i = 0; i < index; i++) {
						// The first step asks for offset 0, later steps for the current scrollY,
						// both as message 300.
						if (i == 0) {
							Handler handler = ((LongScreenshot) target).listener;
							Message msg = handler.obtainMessage(300);
							msg.arg1 = 0;
							handler.sendMessage(msg);
						} else {
							LongScreenshot ls1 = ((LongScreenshot) target);
							Handler handler = ls1.listener;
							int scroll = ls1.scrollY;
							Message msg = handler.obtainMessage(300);
							msg.arg1 = scroll;
							handler.sendMessage(msg);
						}

						try {
							String TAG2 = "s1.d";
							String msg2 = "当前线程阻塞,等待主(UI)线程滚动截图";
							Log.d(TAG2, msg2);
							LongScreenshot.LOCK.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						Bitmap bitmap = ((LongScreenshot) target).bitmap;
						Bitmap temp = null;
						// A missing capture adds a null entry, so list positions stay matched to
						// steps.
						if (bitmap == null) {
							bitmaps.add(temp);
							continue;
						}
						// 通过压缩后再解压,图片会自动加载到内存中,可进行对图片的merge操作
						ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOut);
						ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
						temp = BitmapFactory.decodeStream(byteIn);
						try {
							byteOut.close();
							byteIn.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						bitmaps.add(temp);
					}

					LongScreenshot ls1 = ((LongScreenshot) target);
					// The frames are merged using totalHeight and viewHeight, saved, and sent as
					// the obj of message 100.
					Bitmap tmp = ImageMerger.merge(bitmaps, ls1.totalHeight, ls1.viewHeight);
					Log.d("s1.d", "合并图片成功");
					((LongScreenshot) target).saveBitmap(tmp);
					Handler handler = ((LongScreenshot) target).listener;
					Message msg = handler.obtainMessage(100);
					msg.obj = tmp;
					handler.sendMessage(msg);
				}

				break;
			}
		}
	}

	/**
	 * obj must match the type the chosen kind casts to, e.g. an OtaUpdateTask for kind 10.
	 */
	public BackgroundTask(Object obj, int kind) {
		this.kind = kind;
		this.target = obj;
	}

	public final int kind;
	/**
	 * Kept mutable and public; kind 7 reposts this same object, so target is shared across runs.
	 */
	public Object target;

}
