/*
 * Talks to the OpenVPN process through a filesystem Unix-domain socket using the OpenVPN
 * management protocol. bindSocket must succeed before run() starts; run() accepts a single client
 * and reads chunks. It queues any file descriptors passed with each chunk in pendingFds and feeds
 * the text to processBuffer, which dispatches each complete line through handleLine to the handle
 * methods. These reply with sendCommand, push state and traffic to StateReporter and configure the
 * tunnel through OpenVPNService. The holding flag is written both by the reader thread and by
 * holdReleaseTask on the main-looper handler. The static activeInstances list lets stop() signal
 * every live connection at once.
 */
package co.dalnomex.libopenvpn.core;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import co.dalnomex.libopenvpn.R;
import co.dalnomex.libopenvpn.StringUtils;
import co.dalnomex.libopenvpn.business.data.LocalDataStore;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnServer;
import co.dalnomex.libopenvpn.business.net.ApiClient;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

/**
 * 通过管理套接字与OpenVPN进程交互的类
 * 包括停止VPN连接及事件响应
 */
public class ManagementSocket implements VpnManagement, Runnable {

	/**
	 * 当前进程中的所有VPN管理实例
	 */
	private static final Vector<ManagementSocket> activeInstances = new Vector<>();
	/**
	 * OpenVPN服务
	 */
	private OpenVPNService service;
	/**
	 * 主线程Handler（通过服务的主Looper构建）
	 */
	private final Handler handler;
	/**
	 * 管理套接字服务对象
	 */
	private LocalServerSocket serverSocket;
	/**
	 * 管理套接字客户端
	 */
	private LocalSocket localSocket;
	/**
	 * 状态变更回调
	 */
	private ReadyCallback readyCallback;
	/**
	 * 远程通信所用的文件描述符列表
	 */
	private LinkedList<FileDescriptor> pendingFds = new LinkedList<>();
	/**
	 * 用于组织登录请求数据的profile实例
	 */
	private StringUtils profile;
	/**
	 * 是否处于HOLD状态
	 */
	private boolean holding = false;
	/**
	 * HOLD状态释放时间
	 */
	private long lastHoldReleaseTime = 0;
	/**
	 * 网络状态
	 */
	private NetworkState networkState = NetworkState.noNetwork;
	/**
	 * 是否曾经成功连接
	 */
	private boolean connectedOnce = false;
	/**
	 * 当前使用的远程数组
	 */
	private int remoteIndex = 0;
	/**
	 * Set at construction and on each PROXY request; reportConnectionAttempt only reports a failed
	 * attempt once more than 10 seconds have passed since this time.
	 */
	private long lastSignalTime;
	/* 是否已发送停止信号，若是则不再处理STATE通知 */
	private boolean exitSignaled;
	/**
	 * 是否是第一次连接
	 */
	private boolean firstConnect;
	/**
	 * Hold状态释放任务
	 */
	private Runnable holdReleaseTask = new Runnable() {
		@Override
		public void run() {
			//如果回调允许继续运行，则尝试释放HOLD状态
			if (hasReadyCallback()) {
				// Runs on the main looper after the delay chosen in handleHold. releaseHold and
				// sendSigusr1 both remove it, so a direct release or a restart cancels a pending
				// one.
				releaseHold();
			}
		}
	};
	private long connectStartTime;
	/**
	 * Latest cumulative totals from a BYTECOUNT line, overwritten on every update.
	 */
	private long bytesIn;
	private long bytesOut;

	/**
	 * 构建VPN管理实例
	 *
	 * @param profile 用户登录、连接请求数据
	 * @param service OpenVPN状态服务
	 */
	public ManagementSocket(StringUtils profile, OpenVPNService service) {
		this.profile = profile;
		this.service = service;
		// Because the handler uses the service's main looper, holdReleaseTask runs on the main
		// thread, not on the socket reader thread.
		this.handler = new Handler(service.getMainLooper());
		this.lastSignalTime = System.currentTimeMillis();
		// Stays true until a CONNECTED state or stop(), and while true reportConnectionAttempt may
		// send failure reports.
		firstConnect = true;
	}

	/**
	 * 为本进程创建管理套接字
	 *
	 * @param context 当前Context
	 * @return 是否创建成功
	 */
	public boolean bindSocket(@NonNull Context context) {
		String socketPath = context.getCacheDir().getAbsolutePath() + "/mgmtsocket";
		LocalSocket sock = new LocalSocket();
		// Binding is tried up to 8 times with 300 ms pauses, about 2.4 seconds in all, to ride out
		// transient bind failures.
		int tries = 8;
		while (tries-- > 0 && !sock.isBound()) {
			try {
				sock.bind(new LocalSocketAddress(socketPath,
						LocalSocketAddress.Namespace.FILESYSTEM));
			} catch (IOException e) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException ignored) {
				}
			}
		}
		try {
			// Wrapping the bound descriptor lets LocalServerSocket listen on that path; any
			// IOException here makes the method report false.
			serverSocket = new LocalServerSocket(sock.getFileDescriptor());
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * 向OpenVPN进程发送命令
	 *
	 * @param cmd 命令
	 * @return 是否成功
	 */
	private boolean sendCommand(String cmd) {
		try {
			// Before a client has been accepted this returns false, so commands issued too early
			// are dropped, not queued.
			if (localSocket == null || localSocket.getOutputStream() == null) {
				//未连接
				return false;
			}
			//执行发送
			localSocket.getOutputStream()
					.write(cmd.getBytes());
			localSocket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			//写入失败
			return false;
		}
	}

	@Override
	public void run() {
		// Each read takes up to 2048 bytes; msgStr carries an unfinished trailing line from one
		// chunk into the next.
		byte[] msg = new byte[2048];
		String msgStr = "";
		//加入活动实例列表
		synchronized (activeInstances) {
			// Registration happens before accept, so signalAll can reach this instance while it
			// still waits for a client; sendCommand then just returns false for it.
			activeInstances.add(this);
		}
		try {
			//接受连接
			localSocket = serverSocket.accept();
			InputStream is = localSocket.getInputStream();
			//关闭ServerSocket
			try {
				// Closing the listener after the first accept refuses any further clients.
				serverSocket.close();
			} catch (IOException ignored) {
			}
			while (true) {
				int len = is.read(msg);
				if (len == -1) {
					//-1：读取完毕
					return;
				}
				// Descriptors sent with this chunk are queued in arrival order, and PROTECTFD
				// requests later take them from the front, so both must follow the same order.
				FileDescriptor[] fds = null;
				try {
					//获取文件描述符
					fds = localSocket.getAncillaryFileDescriptors();
				} catch (IOException ignored) {
				}
				if (fds != null) {
					//将此次获取的文件描述符追加到链表末尾
					Collections.addAll(pendingFds, fds);
				}
				//交给子函数处理
				msgStr = processBuffer(msgStr + new String(msg, 0, len, "UTF-8"));
			}
		} catch (IOException ignored) {
		} finally {
			//从活动实例列表中删除此次连接，并关闭客户端
			synchronized (activeInstances) {
				// Deregistering in finally means stop() no longer signals this connection once it
				// has ended, whether by end of stream or by an I/O error.
				activeInstances.remove(this);
			}
			try {
				if (localSocket != null)
					localSocket.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * 保护文件描述符，使其流量不经过VPN
	 *
	 * @param fd 待保护的文件描述符
	 */
	private void protectFd(FileDescriptor fd) {
		try {
			// getInt$ is a hidden accessor for the raw descriptor number, reached by reflection
			// because FileDescriptor has no public getter for it.
			final Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
			int fdint = (Integer) getInt.invoke(fd);
			// protect() keeps this socket's traffic outside the VPN. The received duplicate is
			// then closed natively, because OpenVPN keeps its own copy of the descriptor.
			service.protect(fdint);
			NativeUtils.jniclose(fdint);
		} catch (Exception ignored) {
		}
	}

	/**
	 * 处理OpenVPN进程返回的数据，逐行执行对应事件监听子函数
	 *
	 * @param buffer 需要处理的缓冲区
	 * @return 剩余未处理的不完整行
	 */
	private String processBuffer(String buffer) {
		// Worked example: 'A\r\nB\nC' handles 'A', then 'B', and returns 'C' for the next read.
		// The optional \r keeps CRLF line endings out of the handled lines.
		while (buffer.contains("\n")) {
			//使用换行符进行分割
			String[] tokens = buffer.split("\\r?\\n", 2);
			//处理第一块数据
			handleLine(tokens[0]);
			//更新剩余缓冲区
			if (tokens.length == 1) {
				buffer = "";
			} else {
				buffer = tokens[1];
			}
		}
		return buffer;
	}

	/**
	 * 处理OpenVPN进程返回的每一行数据
	 *
	 * @param line 每行数据
	 */
	private void handleLine(String line) {
		//信息前缀
		if (line.startsWith(">") && line.contains(":")) {
			// Splitting only at the first colon keeps colons inside the argument; for example
			// '>HOLD:Waiting for hold release:10' gives cmd HOLD and argument 'Waiting for hold
			// release:10'.
			String[] args = line.split(":", 2);
			String cmd = args[0].substring(1);
			String argument = args[1];
			switch (cmd) {
				//连接状态通知
				case "STATE":
					//已发送停止信号后不再处理
					if (!exitSignaled) {
						handleState(argument);
					}
					break;
				//流量统计
				case "BYTECOUNT":
					handleByteCount(argument);
					break;
				//信息通知
				case "INFO":
					// INFO and LOG lines are read and then ignored.
					break;
				//日志输出
				case "LOG":
					break;
				//HOLD等待通知
				case "HOLD":
					handleHold(argument);
					break;
				//代理信息请求
				case "PROXY":
					// A PROXY request starts a new connection attempt, which resets the clock that
					// reportConnectionAttempt measures from.
					lastSignalTime = System.currentTimeMillis();
					connectStartTime = 0;
					handleProxy(argument);
					break;
				//输入请求
				case "PASSWORD":
					handlePassword(argument);
					break;
				//需要进一步会话信息
				case "NEED-OK":
					handleNeedOk(argument);
					break;
				case "RSA_SIGN":
					handleRsaSign(argument);
					break;
				default:
					break;
			}
		} else if (line.startsWith("PROTECTFD: ")) {
			// The plain PROTECTFD line uses the same queue as the NEED-OK form and takes its
			// oldest descriptor.
			FileDescriptor fdtoprotect = pendingFds.pollFirst();
			if (fdtoprotect != null) {
				protectFd(fdtoprotect);
			}
		}
	}

	/**
	 * 回调是否存在且允许继续运行
	 *
	 * @return 回调是否存在且允许继续运行
	 */
	private boolean hasReadyCallback() {
		// Without a callback that wants the VPN running, handleHold leaves OpenVPN held and
		// reports a pause.
		return readyCallback != null &&
				readyCallback.shouldBeRunning();
	}

	/**
	 * 处理OpenVPN进程发送的“已挂起”通知
	 *
	 * @param holdStr 挂起通知
	 */
	private void handleHold(String holdStr) {
		//尝试记录本次请求
		reportConnectionAttempt();
		// The reconnect delay applies only after a first successful connection; before that,
		// waittime stays 0 and the hold is released right away.
		holding = true;
		int waittime = 0;
		//获取重试时间间隔
		if (connectedOnce) {
			// The delay is the text after the second colon; for example 'Waiting for hold
			// release:10' waits 10 seconds.
			waittime = Integer.parseInt(holdStr.split(":")[1]);
		}
		// With a running callback, the release is posted to the main handler after waittime
		// seconds, and only waits longer than one second are shown as a retry. Otherwise the hold
		// stays in place and the pause is reported for the current network state.
		if (hasReadyCallback()) {
			//报告等待重试状态
			if (waittime > 1) {
				StateReporter.updateState("CONNECTRETRY", String.valueOf(waittime),
						R.string.state_waitconnectretry, ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
			}
			//延迟重试
			handler.postDelayed(holdReleaseTask, waittime * 1000);
		} else {
			//报告暂停状态
			StateReporter.updateStatePause(networkState);
		}
	}

	/**
	 * 释放OpenVPN客户端的HOLD状态
	 */
	private void releaseHold() {
		// Cancelling the scheduled task first means a direct call and the delayed task cannot both
		// release the same hold.
		handler.removeCallbacks(holdReleaseTask);
		//避免过快连接
		if (System.currentTimeMillis() - lastHoldReleaseTime < 5000) {
			// If the previous release was less than 5 seconds ago, the calling thread sleeps 3
			// seconds to space out rapid reconnects.
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}
		holding = false;
		lastHoldReleaseTime = System.currentTimeMillis();
		// After the release, OpenVPN is asked to report byte counts every 2 seconds and to push
		// live STATE lines; these feed handleByteCount and handleState.
		sendCommand("hold release\n");
		sendCommand("bytecount 2\n");
		sendCommand("state on\n");
	}

	/**
	 * 仅在等待状态时释放HOLD状态
	 */
	private void releaseHoldIfHeld() {
		if (holding) releaseHold();
	}

	/**
	 * 处理OpenVPN进程发送的“请求代理服务器信息”通知
	 *
	 * @param param 参数
	 */
	private void handleProxy(String param) {
		// The argument starts with the remote index and the protocol; with limit 3, any further
		// commas stay in the last part.
		String[] args = param.split(",", 3);
		// The system proxy is looked up for the profile's first connection.
		SocketAddress proxyaddr = ProxyResolver.resolveProxyAddress(profile);
		// An HTTP proxy cannot carry UDP, so for a UDP remote the resolved proxy is dropped and
		// 'proxy NONE' is sent.
		if (args.length >= 2) {
			//设定当前使用远程
			try {
				// OpenVPN numbers remotes from 1; for example index 4 with 3 connections gives
				// (4-1)%3 = 0. A value that is not a number falls back to 0.
				remoteIndex = (Integer.parseInt(args[0]) - 1) % profile.connections.length;
			} catch (Exception e) {
				remoteIndex = 0;
			}
			//协议为UDP则清除代理服务器设定
			if (args[1].equals("UDP"))
				proxyaddr = null;
		}
		if (proxyaddr instanceof InetSocketAddress) {
			//使用代理服务器
			InetSocketAddress isa = (InetSocketAddress) proxyaddr;
			sendCommand(String.format(Locale.ENGLISH, "proxy HTTP %s %d\n",
					isa.getHostName(), isa.getPort()));
		} else {
			//不使用代理服务器
			sendCommand("proxy NONE\n");
		}
	}

	/**
	 * 处理OpenVPN进程发送的连接状态提示
	 *
	 * @param stateArgs 参数
	 */
	private void handleState(String stateArgs) {
		// STATE arguments begin with a time and a state name; args[2] keeps everything after the
		// second comma.
		String[] args = stateArgs.split(",", 3);
		String currentstate = args[1];
		ConnectionLevel level = StateReporter.getLevelForState(currentstate);
		// Reaching CONNECTED stamps the time and sets connectedOnce, so later holds wait the
		// reported delay. It also clears firstConnect, which stops further failure reports.
		if (level == ConnectionLevel.LEVEL_CONNECTED) {
			OpenVPNService.lastConnectedTimeStamp = System.currentTimeMillis();
			connectedOnce = true;
			firstConnect = false;
			if (System.currentTimeMillis() - connectStartTime > 10 * 1000 && !profile.reportDisabled) {
				// The success report runs on its own thread, so the network call does not block
				// the socket reader thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						ApiClient.reportConnectionResult(service.getApplicationContext(), profile.reportInfo, true);
					}
				}).start();
			}
		}
		String message = args[2];
		// A remainder of exactly ',,' means the description fields are empty, so an empty message
		// is shown.
		if (message.equals(",,")) {
			StateReporter.updateStateMessage(currentstate, "");
		} else {
			StateReporter.updateStateMessage(currentstate, message);
		}
	}

	/**
	 * 处理OpenVPN进程发送的流量统计信息
	 *
	 * @param bytecount 流量统计信息
	 */
	private void handleByteCount(String bytecount) {
		// The argument is 'in,out'; for example '1024,2048' gives 1024 bytes in and 2048 out.
		// These are running totals, not deltas.
		int p = bytecount.indexOf(',');
		long in = Long.parseLong(bytecount.substring(0, p));
		long out = Long.parseLong(bytecount.substring(p + 1));
		this.bytesIn = in;
		this.bytesOut = out;
		StateReporter.updateByteCount(in, out);
	}

	/**
	 * 处理OpenVPN进程发送的详细连接信息请求
	 *
	 * @param needed 请求
	 */
	private void handleNeedOk(String needed) {
		int p = needed.indexOf('\'') + 1;
		String needStr = needed.substring(p, needed.indexOf('\'', p));
		// cancel is sent only when OPENTUN fails; unknown request names return without any reply.
		String status = "cancel";
		String extra = needed.split(":", 2)[1];
		switch (needStr) {
			case "PROTECTFD":
				status = "ok";
				// Takes the oldest descriptor queued by run(), in the order OpenVPN sent them.
				FileDescriptor fdtoprotect = pendingFds.pollFirst();
				protectFd(fdtoprotect);
				break;
			case "DNSSERVER":
			case "DNS6SERVER":
				status = "ok";
				service.addDnsServer(extra);
				break;
			case "DNSDOMAIN":
				status = "ok";
				service.setDomain(extra);
				break;
			case "ROUTE":
				status = "ok";
				// A five-field route passes its fifth field as the last argument, and three or
				// four fields pass null. Fewer fields add no route but are still answered ok.
				String[] routeparts = extra.split(" ");
				if (routeparts.length == 5) {
					service.addRoute(routeparts[0], routeparts[1],
							routeparts[2], routeparts[4]);
				} else if (routeparts.length >= 3) {
					service.addRoute(routeparts[0], routeparts[1],
							routeparts[2], null);
				}
				break;
			case "ROUTE6":
				status = "ok";
				String[] routev6parts = extra.split(" ");
				service.addRouteV6(routev6parts[0], routev6parts[1]);
				break;
			case "IFCONFIG":
				status = "ok";
				String[] ifconfigparts = extra.split(" ");
				// The third field is parsed as the MTU; the other three are passed on as strings.
				int mtu = Integer.parseInt(ifconfigparts[2]);
				service.setLocalIP(ifconfigparts[0], ifconfigparts[1],
						mtu, ifconfigparts[3]);
				break;
			case "IFCONFIG6":
				status = "ok";
				service.setLocalIPv6(extra);
				break;
			case "OPENTUN":
				//成功时已随文件描述符发送应答
				if (openTunnel(needStr, extra))
					return;
				break;
			case "PERSIST_TUN_ACTION":
				// The service decides the reply for a persisted tunnel, and its string is sent as
				// the status.
				status = service.getTunReopenStatus();
				break;
			default:
				return;
		}
		// Example reply: needok 'DNSSERVER' ok.
		sendCommand(String.format("needok '%s' %s\n", needStr, status));
	}

	/**
	 * 打开虚拟网卡并将其文件描述符发送给OpenVPN进程
	 *
	 * @param needStr 请求名称
	 * @param extra   信息
	 * @return 是否成功处理此事件
	 */
	private boolean openTunnel(String needStr, String extra) {
		// Only a tun device is opened; any other extra returns false and gets a cancel reply.
		if (!extra.equals("tun")) {
			return false;
		}
		ParcelFileDescriptor pfd = service.openTun();
		if (pfd == null)
			return false;
		int fdint = pfd.getFd();
		try {
			// setInt$ is a hidden setter, used here to wrap the raw tun number in a FileDescriptor
			// so it can be sent as ancillary data.
			final Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
			FileDescriptor myfd = new FileDescriptor();
			setInt.invoke(myfd, fdint);
			FileDescriptor[] fds = {myfd};
			// The descriptor is attached only to the next write, the ok reply, and is then cleared
			// so later commands carry no descriptor.
			localSocket.setFileDescriptorsForSend(fds);
			sendCommand(String.format("needok '%s' %s\n", needStr, "ok"));
			localSocket.setFileDescriptorsForSend(null);
			// The local ParcelFileDescriptor is closed after sending, because OpenVPN has received
			// its own duplicate with the message.
			pfd.close();
		} catch (Exception e) {
			try {
				pfd.close();
			} catch (IOException ignored) {
			}
			return false;
		}
		return true;
	}

	/**
	 * 处理OpenVPN进程发送的认证请求
	 */
	private void handlePassword(String needed) {
		UserInfo userInfo1 = LocalDataStore.loadUserInfo(service);
		VpnServer vpnServer = LocalDataStore.loadConnectedServer(service);
		// A non-VIP user with no time left on a VIP server is failed locally and the VPN is
		// stopped before any credentials are sent.
		if (userInfo1 != null && !userInfo1.isVip() && userInfo1.timeLeft <= 0
				&& vpnServer != null && vpnServer.isVipServer) {
			StateReporter.updateState("AUTH_FAILED", "out_of_vip_time",
					R.string.state_auth_failed, ConnectionLevel.LEVEL_AUTH_NOT_VIP);
			try {
				service.stopVpn(false);
			} catch (RemoteException e) {
			}
			return;
		}
		// from is the quoted source name; for example "Need 'Auth' username/password" gives Auth.
		int p = needed.indexOf('\'') + 1;
		String from = needed.substring(p, needed.indexOf('\'', p));
		// The failure code sits between [' and ']; for example "Verification Failed: 'Auth'
		// ['2001']" gives 2001. A parse error leaves 0, which falls to the generic failure level.
		if (needed.startsWith("Verification Failed")) {
			int errCode = 0;
			try {
				errCode = Integer.valueOf(needed.substring(needed.indexOf("['") + 2,
						needed.indexOf("']")));
			} catch (Exception ignored) {
			}
			switch (errCode) {
				case 1003:
					//登录凭据错误
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_WRONG_PASSWORD);
					break;
				case 2000:
					//客户端数量达到上限
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_MAX_CLIENT);
					break;
				case 2001:
					//非vip
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_NOT_VIP);
					break;
				case 2002:
					//验证过程出错
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_FATAL_ERROR);
					break;
				case 2003:
					//会话无效
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_SESSION_NOT_VALID);
					break;
				case 2004:
					//认证过于频繁
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_TOO_OFTEN);
					break;
				case 400:
					//会话不存在
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_SESSION_NOT_EXIST);
					break;
				default:
					//未知错误
					StateReporter.updateState("AUTH_FAILED", needed, R.string.state_auth_failed,
							ConnectionLevel.LEVEL_AUTH_FAILED);
			}
			return;
		}
		// Only Private Key and Auth requests are answered; any other source gets no reply.
		String usercmd = null;
		//证书密码
		if (from.equals("Private Key")) {
			usercmd = profile.getPrivateKeyPassword();
		}
		//登录凭据
		else if (from.equals("Auth")) {
			usercmd = profile.getPassword();
			// For Auth the username is sent first and the password after it; both are passed
			// through StringUtils.escape before being quoted into the command.
			sendCommand(String.format("username '%s' %s\n", from,
					StringUtils.escape(profile.username)));
		}
		//发送凭据
		if (usercmd != null) {
			sendCommand(String.format("password '%s' %s\n", from,
					StringUtils.escape(usercmd)));
		}
	}

	/**
	 * Sends SIGINT to every registered connection and closes its socket. The result reflects only
	 * the last instance in the list and is false when none is registered. Holding the list lock
	 * keeps run() from adding or removing instances during the loop.
	 */
	private static boolean signalAll() {
		synchronized (activeInstances) {
			boolean sendCmd = false;
			for (ManagementSocket socket : activeInstances) {
				sendCmd = socket.sendCommand("signal SIGINT\n");
				try {
					if (socket.localSocket != null)
						socket.localSocket.close();
				} catch (IOException ignored) {
				}
			}
			return sendCmd;
		}
	}

	@Override
	public void onNetworkChanged(boolean samenetwork) {
		// While held, a network change just releases the hold; otherwise OpenVPN is told about the
		// change, with or without the samenetwork flag.
		if (holding) {
			releaseHoldIfHeld();
		} else {
			//处理网络改变事件
			if (samenetwork)
				sendCommand("network-change samenetwork\n");
			else
				sendCommand("network-change\n");
		}
	}

	@Override
	public void setReadyCallback(ReadyCallback callback) {
		readyCallback = callback;
	}

	/**
	 * Cancels any pending hold release. A running connection is restarted with SIGUSR1, while a
	 * held one stays held and only reports a pause for the current network state.
	 */
	public void sendSigusr1() {
		handler.removeCallbacks(holdReleaseTask);
		if (!holding) {
			sendCommand("signal SIGUSR1\n");
		} else {
			StateReporter.updateStatePause(networkState);
		}
	}

	/**
	 * 进行RSA签名
	 *
	 * @param data 数据
	 */
	private void handleRsaSign(String data) {
		// A null signature sends an empty rsa-sig block and then stops every connection through
		// signalAll.
		String signed_string = profile.signRsa(data);
		if (signed_string == null) {
			sendCommand("rsa-sig\n");
			sendCommand("\nEND\n");
			signalAll();
		} else {
			sendCommand("rsa-sig\n");
			// The leading newline of the END line ends the signature's last line, so signed_string
			// need not end with a newline.
			sendCommand(signed_string);
			sendCommand("\nEND\n");
		}
	}

	@Override
	public void setNetworkState(NetworkState state) {
		// The state is stored before sendSigusr1, so a held connection's pause report already
		// shows the new network.
		networkState = state;
		sendSigusr1();
	}

	@Override
	public void onNetworkDown() {
		// Releases a held connection before recording that the network is absent.
		releaseHoldIfHeld();
		networkState = NetworkState.noNetwork;
	}

	private void reportConnectionAttempt() {
		// Reports a failed attempt only before the first successful connection and only more than
		// 10 seconds after construction or the last PROXY request. For example, a HOLD 12 s after
		// PROXY is reported, while one at 5 s is not.
		if (firstConnect && System.currentTimeMillis() - lastSignalTime > 10 * 1000) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!profile.reportDisabled)
						ApiClient.reportConnectionResult(service.getApplicationContext(), profile.reportInfo, false);
				}
			}).start();
		}
	}

	@Override
	public boolean stop(boolean waitForCompletion) {
		// The attempt is reported before firstConnect is cleared, because clearing it first would
		// suppress the report.
		reportConnectionAttempt();
		firstConnect = false;
		boolean done = signalAll();
		// Once set, exitSignaled makes handleLine drop later STATE lines, so the shutdown is not
		// shown as a new connection state.
		if (done)
			exitSignaled = true;
		return done;
	}

}
