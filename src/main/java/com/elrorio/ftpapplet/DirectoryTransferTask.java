/*
 * Scans one or more remote directory sources over a single connection and maps every file found to
 * a matching path under a local folder. It then creates the innermost local directories and fills
 * a fair queue with the file items. Worker threads drain that queue, each over its own connection.
 * run drives the whole sequence on the calling thread: connect, collect paths, create directories,
 * start the workers, wait for them, then clean up and report. The directory list is built only
 * while scanning, before any worker starts; the queue is shared with the workers through the task
 * reference and the static accessors.
 */
package com.elrorio.ftpapplet;

import com.elrorio.filetransfer.FileTransfer;
import com.elrorio.filetransfer.FileTransferChangeDirEvent;
import com.elrorio.filetransfer.FileTransferCommandEvent;
import com.elrorio.filetransfer.FileTransferConnectedEvent;
import com.elrorio.filetransfer.FileTransferCreateDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteDirEvent;
import com.elrorio.filetransfer.FileTransferDeleteFileEvent;
import com.elrorio.filetransfer.FileTransferDisconnectedEvent;
import com.elrorio.filetransfer.FileTransferDownloadEvent;
import com.elrorio.filetransfer.FileTransferListener;
import com.elrorio.filetransfer.FileTransferProgressEvent;
import com.elrorio.filetransfer.FileTransferRenameFileEvent;
import com.elrorio.filetransfer.FileTransferResponseEvent;
import com.elrorio.filetransfer.FileTransferUploadEvent;
import com.elrorio.filetransfer.FtpTransfer;
import com.elrorio.filetransfer.FtpsTransfer;
import com.elrorio.filetransfer.SftpTransfer;
import com.elrorio.ftpapplet.site.SiteProfile;
import com.elrorio.ftpapplet.tasks.ConsoleMonitor;
import com.elrorio.ftpapplet.tasks.TransferItem;
import com.elrorio.ftpapplet.transfer.TransferFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.SwingUtilities;

public class DirectoryTransferTask implements Runnable, FileTransferListener {

	/**
	 * Filled once when the class loads. openConnection reads entries by index as the protocol
	 * prefix, line-ending names, a setting key and its values, and createDirs uses two entries as
	 * format patterns.
	 */
	private static final String[] lookupStrings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };

	private AppContext2 session;

	private String localPath;
	private String remotePath;

	/**
	 * Holds one item per remote file. After the workers finish, its size is the number of items
	 * that were never taken.
	 */
	private ArrayBlockingQueue<TransferItem> transferQueue;
	private ConsoleMonitor transferListener;

	private Vector<SyncSource> sources;
	/**
	 * Filled only by addPathIfNew during the single-threaded scan and read by createDirs before
	 * any worker thread exists.
	 */
	private List<String> dirPaths = new ArrayList<String>();
	private List<String> syncedPaths = Collections.synchronizedList(new ArrayList<String>());
	boolean stopped = false;

	public DirectoryTransferTask(AppContext2 session, Vector<SyncSource> sources, String localPath, String remotePath) {
		this.session = session;
		this.sources = sources;
		this.localPath = localPath;
		this.remotePath = remotePath;
		this.transferListener = session.getConsole().getMonitor();
	}

	/**
	 * The connection opened here is used only for scanning; workers never share it, and it is
	 * disconnected in the finally block.
	 */
	public void run() {
		FileTransfer fileTransfer = null;
		TransferWorker[] transferWorkers = null;
		boolean failed = false;
		this.session.resetState();
		try {
			fileTransfer = this.openConnection(this.session);
			this.transferQueue = this.buildQueue(this.sources, this.localPath, this.remotePath, fileTransfer);
			this.createDirs(this.localPath, this.dirPaths);

			int threadCount;
			// Worker count is the smaller of the queue size and the session maximum: 12 files with
			// a maximum of 4 gives 4 workers, 2 files gives 2, and an empty queue gives none.
			if (this.transferQueue.size() > this.session.getMaxThreads()) {
				threadCount = this.session.getMaxThreads();
			} else {
				threadCount = this.transferQueue.size();
			}
			transferWorkers = new TransferWorker[threadCount];
			Thread[] threads = new Thread[threadCount];
			StatusReporter.startTotal(this.transferQueue.size());

			// each worker gets its own connection
			for (int idx = 0; idx < threads.length; ++idx) {
				FileTransfer workerTransfer = this.openConnection(this.session);
				workerTransfer.addFileTransferListener(this.transferListener);
				workerTransfer.addFileTransferListener(this);

				transferWorkers[idx] = new TransferWorker(this, workerTransfer, null);
				this.transferListener.register(transferWorkers[idx]);
				threads[idx] = new Thread(transferWorkers[idx]);
			}

			// Threads start only after every worker connection is open, so a failed connect aborts
			// the run before any transfer begins.
			for (int idx = 0; idx < threads.length; ++idx) {
				threads[idx].start();
			}

			// An interrupt while waiting only skips the wait for that thread; the loop still moves
			// on to the next join.
			for (int idx = 0; idx < threads.length; ++idx) {
				try {
					threads[idx].join();
				} catch (InterruptedException ie) {
					// ignore
				}
			}
		} catch (Exception ex) {
			failed = true;
			ex.printStackTrace();
		} finally {
			if (fileTransfer != null) {
				try {
					this.session.resetState();
					fileTransfer.disconnect();
				} catch (Exception ex) {
					// ignore
				}
			}
			// transferWorkers is assigned only after the queue is built, so transferQueue is
			// non-null inside this block.
			if (transferWorkers != null) {
				for (TransferWorker w : transferWorkers) {
					if (w != null) {
						this.transferListener.unregister(w);
					}
				}
				int remaining = this.transferQueue.size();
				// Leftover items are reported as unfinished on a normal exit, or as failures when
				// an exception ended the run.
				if (remaining > 0) {
					if (!failed) {
						StatusReporter.finish(this.session, true, false, remaining);
					} else {
						StatusReporter.reportFailures(remaining);
					}
				}
			}
			this.session.refreshView();
			if (failed) {
				// The error display is posted to the Swing event thread, not shown from this
				// worker thread.
				SwingUtilities.invokeLater(new ErrorMessageTask(this.session));
			}
		}
	}

	/**
	 * Example: with remoteBase "/pub" and remote file "/pub/docs/a.txt", a local base of "dl"
	 * yields "dl/docs/a.txt", using the platform separator. The capacity is at least 1 because
	 * ArrayBlockingQueue rejects a capacity of zero.
	 */
	private ArrayBlockingQueue<TransferItem> buildQueue(Vector<SyncSource> sources, String localBase, String remoteBase, FileTransfer ft) throws Exception {
		List<String> remoteFiles = new ArrayList<String>();
		for (SyncSource source : sources) {
			remoteFiles.addAll(this.collectPaths(source.getRemoteDir(), source.isRecursive(), remoteBase, remoteBase, ft));
		}
		ArrayBlockingQueue<TransferItem> queue = new ArrayBlockingQueue<TransferItem>(Math.max(1, remoteFiles.size()), true);

		for (String remoteFile : remoteFiles) {
			String localFile = this.joinPath(localBase, remoteBase, remoteFile);
			// A remote name containing ".." could map outside the local folder; the IOException
			// this throws aborts the whole run before anything is queued.
			checkWithinBase(localBase, new File(localFile));
			queue.add(new TransferItem(localFile, remoteFile, 1));
		}
		return queue;
	}

	/**
	 * Both paths are made absolute and normalized, so ".." segments are resolved before the
	 * comparison. Path.startsWith compares whole name elements, so "/data2/x" is not inside
	 * "/data".
	 */
	private static void checkWithinBase(String localBase, File target) throws IOException {
		String prefix = localBase.endsWith(File.separator) ? localBase : localBase + File.separator;
		java.nio.file.Path base = new File(prefix).getAbsoluteFile().toPath().normalize();
		java.nio.file.Path resolved = target.getAbsoluteFile().toPath().normalize();
		if (!resolved.startsWith(base)) {
			throw new IOException("Path is outside the local folder: " + target);
		}
	}

	/**
	 * The recursive flag marks the path as a directory to list. Children pass their own
	 * isDirectory flag, so files end as single entries. A source whose flag is false is returned
	 * as one item without being listed. Listing changes the connection's current directory, which
	 * is why the scan runs on one connection in sequence.
	 */
	private List<String> collectPaths(String path, boolean recursive, String rootPath, String parentPath, FileTransfer ft) throws Exception {
		List<String> paths = new ArrayList<String>();
		String fullPath;
		if (parentPath.endsWith("/")) {
			fullPath = parentPath + path;
		} else {
			fullPath = parentPath + "/" + path;
		}
		if (recursive) {
			this.addPathIfNew(this.relativePath(rootPath, fullPath, "/"));
			ft.setDir(fullPath);
			Enumeration<?> entries = ft.getDirListing();

			while (entries.hasMoreElements()) {
				com.elrorio.filetransfer.RemoteFile child = (com.elrorio.filetransfer.RemoteFile) entries.nextElement();
				paths.addAll(this.collectPaths(child.getName(), child.isDirectory(), rootPath, fullPath, ft));
			}
			return paths;
		}
		paths.add(fullPath);
		return paths;
	}

	// keeps only the innermost directories: entries that the candidate lies below are dropped,
	// and the candidate is skipped when an entry already lies below it
	private void addPathIfNew(String candidate) {
		candidate.replace("", File.separator);
		boolean covered = false;
		Iterator<String> existing = this.dirPaths.iterator();
		while (existing.hasNext()) {
			String stored = existing.next();
			// Appending "/" to both sides stops "doc" from matching "docs". An empty stored entry
			// is removed for any candidate.
			if (stored.isEmpty() || (candidate + "/").startsWith(stored + "/")) {
				existing.remove();
				continue;
			}
			if (candidate.isEmpty() || (stored + "/").startsWith(candidate + "/")) {
				covered = true;
				break;
			}
		}
		if (!covered) {
			this.dirPaths.add(candidate);
		}
	}

	/**
	 * Returns the part of target after root, or an empty string when target equals root or lies
	 * outside it: root "/pub" with "/pub/docs/a" gives "docs/a", and "/pubx/a" gives "".
	 */
	private String relativePath(String root, String target, String separator) {
		String relative = "";
		String rootWithSep = root;
		if (!rootWithSep.endsWith(separator)) {
			rootWithSep = root + separator;
		}
		if (target.startsWith(rootWithSep)) {
			if (target.length() > rootWithSep.length()) {
				relative = target.substring(rootWithSep.length());
			}
		}
		return relative;
	}

	private String joinPath(String localBase, String remoteBase, String remotePath) {
		String relative = this.relativePath(remoteBase, remotePath, "/").replace("/", File.separator);
		if (!localBase.endsWith(File.separator)) {
			return localBase + File.separator + relative;
		}
		return localBase + relative;
	}

	/**
	 * Options that shape the session (line ending, timeout, proxy, data channel, wire encoding)
	 * are set before connect; the transfer mode, directory command and keystore login are applied
	 * after it.
	 */
	private FileTransfer openConnection(AppContext2 ctx) throws Exception {
		SiteProfile profile = ctx.getProfile();
		if (!ctx.isDirectMode()) {
			AppContext.secureMode = ctx.isDirectMode();
		}
		if (ctx.isSecureMode()) {
			AppContext.compressMode = true;
		}
		FileTransfer ft = TransferFactory.createTransfer(profile);
		String lineEnding = ctx.getLineEnding();
		// The line-ending option applies only when the profile protocol starts with the matching
		// table entry. For that case the code casts the transfer to SftpTransfer.
		if (profile.getProtocol().startsWith(lookupStrings[2])) {
			if (!lineEnding.equals("")) {
				if (lineEnding.equalsIgnoreCase(lookupStrings[6])) {
					((SftpTransfer) ft).a("\n");
				} else if (lineEnding.equalsIgnoreCase(lookupStrings[1])) {
					((SftpTransfer) ft).a(lookupStrings[4]);
				} else if (lineEnding.equalsIgnoreCase(lookupStrings[0])) {
					((SftpTransfer) ft).a("\r");
				}
			}
		}
		if (ctx.getTimeoutSeconds() != 0) {
			// The setting is in seconds and converted to milliseconds: 30 becomes 30000. A value
			// of zero leaves the transfer's default in place.
			ft.setTimeout(ctx.getTimeoutSeconds() * 1000L);
		}
		if (profile.isConnected()) {
			ft.setProxyHost(profile.getInitialDir(), profile.getTimeout());
			ft.setProxyAuthentication(profile.getProxyType(), profile.getKeyFile());
			ft.setProxyType(profile.getEncoding());
		}
		if (ctx.isSecureConnection()) {
			if (ft instanceof FtpTransfer) {
				((FtpTransfer) ft).setDataChannelSecure(true);
			} else if (ft instanceof FtpsTransfer) {
				((FtpsTransfer) ft).setSecureDataEnabled(true);
			}
		}
		if (ctx.getWireEncoding() != null) {
			ft.setWireEncoding(ctx.getWireEncoding());
		}
		ft.connect();
		ft.setAuto(false);

		String transferMode = ctx.getSetting(lookupStrings[5]);
		if (transferMode != null) {
			if (transferMode.trim().equals(lookupStrings[7])) {
				ft.setAscii();
			} else if (transferMode.trim().equals(lookupStrings[3])) {
				ft.setBinary();
			}
		}

		String dirCommand = ctx.getDirCommand();
		if (dirCommand != null && dirCommand.length() > 0) {
			if (ft instanceof FtpsTransfer) {
				((FtpsTransfer) ft).setAccount(dirCommand);
			} else if (ft instanceof FtpTransfer) {
				((FtpTransfer) ft).setDirCommand(dirCommand);
			}
		}
		if (ft instanceof FtpsTransfer && ctx.getSecurity().isKeyStoreEnabled()) {
			((FtpsTransfer) ft).setKeyStoreWithPassword(ctx.getSecurity().getKeyStore(), ctx.getSecurity().getPassword());
			((FtpsTransfer) ft).login();
		}
		return ft;
	}

	/**
	 * Because only the innermost directories are listed, mkdirs also creates their parents. A
	 * plain file already at a directory's path is reported as an IOException, as is a failed
	 * mkdirs.
	 */
	private void createDirs(String localBase, List<String> rawDirs) throws Exception {
		for (String dirPath : rawDirs) {
			File dir;
			if (localBase.endsWith(File.separator)) {
				dir = new File(localBase + dirPath);
			} else {
				dir = new File(localBase + File.separator + dirPath);
			}
			checkWithinBase(localBase, dir);
			if (dir.exists()) {
				if (!dir.isDirectory()) {
					throw new IOException(String.format(lookupStrings[8], dir));
				}
			} else if (!dir.mkdirs()) {
				throw new IOException(String.format(lookupStrings[9], dir));
			}
		}
	}

	/**
	 * Registered on each worker connection, so this runs on worker threads; the other callbacks
	 * below ignore their events.
	 */
	public void progress(FileTransferProgressEvent progressEvent) {
		this.session.refreshView();
	}

	public void connected(FileTransferConnectedEvent connectedEvent) {
	}

	public void disconnected(FileTransferDisconnectedEvent disconnectedEvent) {
	}

	public void upload(FileTransferUploadEvent uploadEvent) {
	}

	public void download(FileTransferDownloadEvent downloadEvent) {
	}

	public void commandSent(FileTransferCommandEvent commandEvent) {
	}

	public void responseReceived(FileTransferResponseEvent responseEvent) {
	}

	public void deleteDir(FileTransferDeleteDirEvent deleteDirEvent) {
	}

	public void deleteFile(FileTransferDeleteFileEvent deleteFileEvent) {
	}

	public void renameFile(FileTransferRenameFileEvent renameFileEvent) {
	}

	public void createDir(FileTransferCreateDirEvent createDirEvent) {
	}

	public void changeDir(FileTransferChangeDirEvent changeDirEvent) {
	}

	public void sslHandshakeCompleted(com.elrorio.filetransfer.SslHandshakeEvent handshakeEvent) {
	}

	/**
	 * These package-level static accessors let other classes in the package read the session, the
	 * queue and the monitor of a running task.
	 */
	static AppContext2 getSession(DirectoryTransferTask task) {
		return task.session;
	}

	static ArrayBlockingQueue getTransferQueue(DirectoryTransferTask task) {
		return task.transferQueue;
	}

	static ConsoleMonitor getTransferListener(DirectoryTransferTask task) {
		return task.transferListener;
	}

	// XOR-decodes a stored string with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 109;
					break;
				case 1:
					key = 27;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 80;
					break;
				default:
					key = 93;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Each character is XORed on its own, so the output keeps the input's length; interning
		// returns the shared canonical instance.
		return new String(chars).intern();
	}
}
