/*
 * Moves files to and from one FTP server through an ftp4j client configured from an XML element's
 * attributes. getDefaultFtp(Element) builds one shared instance on its first call, and ResetFtp
 * starts a disconnect and drops that instance. The retrying uploads first call changeDir, which
 * connects, logs in and moves into the target directory, while DownloadFile connects by itself.
 * Both single-shot transfers go through transFile, whose listener adds moved bytes to trans_size
 * and sets the status flags. The retrying overloads zero trans_size, loop on bResult and pass
 * trans_size back as the restart offset.
 */
package Device;

import com.welvedor.log.LOG;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FtpUtils {
	boolean DEBUG=false; 
	/**
	 * Direction codes kept in trans_type; transFile checks it to choose between upload and
	 * download.
	 */
	private static int FTPUP = 0;
	private static int FTPDOWN = 1;
	private int trans_type = FTPUP;
	/**
	 * Bytes reported by the transfer listener. The retrying overloads zero it once, and each retry
	 * passes it as the restart offset.
	 */
	private long trans_size = 0L;	
	private String addr;
	private int port;
	private String pwd;
	private String user;
	
	/**
	 * Message of the last caught transfer exception, which the retrying upload logs.
	 */
	private String error_note;
	
	private String uprecord_path = "";
	private String annexfile_path = "";
	
	private String root_path = "";
	
	private int retrytimes = 3;
	private int timeout = 30;
	
	/**
	 * Outcome of the latest single-shot transfer, which the retrying overloads loop on; DeleteFile
	 * also sets it to true.
	 */
	private boolean bResult = false;
	
	private static FtpUtils instance = null;
	/**
	 * Set once the shared instance is built; ResetFtp does not clear it.
	 */
	private static boolean isFtp = false;
	public boolean IsFtp(){return isFtp;}
	
	FTPClient client = null;
	/**
	 * Attribute names must match exactly, including case. Unknown names are ignored and absent
	 * ones keep the defaults, so port stays 0. Port, RetryTimes and TimeOut go through
	 * Integer.parseInt, so non-numeric text throws NumberFormatException out of the constructor.
	 */
	public FtpUtils(Element ele) {
		 
		NamedNodeMap nm = ele.getAttributes();
		for (int k = 0; k < nm.getLength(); ++k) {
			Node n = nm.item(k);
			String name;
			if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
				name = n.getNodeName();
				if (name.equals("Addr"))
					addr = n.getNodeValue();
				else if (name.equals("Port"))
					port = Integer.parseInt(n.getNodeValue(), 10);
				else if (name.equals("User"))
					 user = n.getNodeValue();
				else if (name.equals("Pwd"))
					 pwd = n.getNodeValue();
				else if(name.equals("RetryTimes"))
				    retrytimes=Integer.parseInt(n.getNodeValue(), 10);
				else if(name.equals("TimeOut"))
					timeout=Integer.parseInt(n.getNodeValue(), 10);
				else if(name.equals("UpRecordPath"))
					uprecord_path=n.getNodeValue();
				else if(name.equals("AnnexFilePath"))
					annexfile_path=n.getNodeValue();
				else if(name.equals("RootPath"))
					root_path=n.getNodeValue();
			}
		}
	}
	public String getRemoteResultFilePath()
	{
		return uprecord_path;
	}
	public String getRemoteAnnexFilePath()
	{
		return annexfile_path;
	}
	public String getRemoteRootPath()
	{
		return root_path;
	}
	public int getRetryTimes()
	{
		return retrytimes;
	}
	/**
	 * Read only by DownloadFile, which logs in on every call while this is true, even over an
	 * existing connection. changeDir always logs in after connecting.
	 */
	private boolean needlogin=true;
	
	public void NeedLogin(boolean bneed)
	{
	    this.needlogin = bneed;
	}
	public static FtpUtils getDefaultFtp()
	{
		return instance;
	}
	
	/**
	 * Only the first call reads ele. Later calls return the same instance and ignore their
	 * argument until ResetFtp clears it.
	 */
	public static FtpUtils getDefaultFtp( Element ele)
	{
		if(instance==null){
			instance = new FtpUtils(ele);
			instance.trans_size = 0L;
			instance.bResult = false;
			isFtp = true;
		}
		return instance;
	}
	/**
	 * Disconnect runs on a new thread. The static sleep pauses the calling thread for 3 s, after
	 * which the instance is dropped whether or not the disconnect has finished or succeeded.
	 */
	public static void ResetFtp()
	{
		if(instance!=null){
			try {				
				Thread taskThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							instance.Disconnect();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (FTPIllegalReplyException e) {
							e.printStackTrace();
						} catch (FTPException e) {
							e.printStackTrace();
						}
					}
				});
				taskThread.start();
				
				taskThread.sleep(3000);
			} catch (Exception e) {
				 e.printStackTrace();
			} finally{
			     instance = null;
			}
		}
	}
	/**
	 * Connects when not already connected, but does not log in.
	 */
	public boolean Connect( String host,int port) throws IllegalStateException,
			IOException, FTPIllegalReplyException, FTPException {
		if(client  == null)
			client = new FTPClient();
			
		if(!client.isConnected())
		   client.connect(host,port);
		return client.isConnected();
	}
	public boolean Disconnect() throws IllegalStateException, IOException,
			FTPIllegalReplyException, FTPException {
		if (client != null) {
			if (client.isConnected()) {
				client.abortCurrentDataTransfer(true);
				client.disconnect(true);
			}
		}
		// True when no client exists or the client is no longer connected.
		return client == null || !client.isConnected();
	}
	public long getRestartAt() {
		return trans_size;
	}
	/**
	 * Moves into the file's parent through changeDir, without creating it, and deletes by name
	 * there. Delete failures are only printed and bResult still becomes true. A failed changeDir
	 * returns early and leaves bResult as it was.
	 */
	public void DeleteFile(File file)
	{
		if(file!=null){
			try {				
				File dir = file.getParentFile();
				if(!changeDir(dir))
					return;
				String sname  = file.getName();
				try{
					LOG.Log("delete file:"+sname);
					client.deleteFile(sname);
				}catch(Exception e){
					e.printStackTrace();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		bResult = true;
		return ;
	}
	/**
	 * The count is compared before it is decremented, so retrycount 3 allows up to 5 attempts.
	 * The first attempt starts at 0 and later ones resume from what this download moved.
	 */
	public boolean DownloadFile(File remoteFile,File local_file,boolean bRetry,int retrycount)
	{
		trans_size = 0L;
		do{
			DownloadFile(remoteFile,local_file,getRestartAt());
		}while(!bResult&&bRetry&&retrycount-->=0);
		return bResult;
	}
	public void DownloadFile(File remoteFile,File local_file)
	{
		DownloadFile(remoteFile,local_file,0);
	}
	/**
	 * Connects when needed and logs in while needlogin is true. Each FTP or I/O failure is caught
	 * and recorded in bResult and error_note instead of being thrown.
	 */
	public void DownloadFile(File remoteFile, File local_file, long at) {
		try {
			trans_type = FTPDOWN;
			if(client  == null)
				client = new FTPClient();
			
			if(!client.isConnected())
			   client.connect(addr,port);
			
			if(needlogin)
				client.login(user, pwd,null);
			
			client.setAutoNoopTimeout(30000); 

			transFile(client, local_file, remoteFile, at);
			bResult = true;
		} catch (IllegalStateException ex) {
			bResult = false;
			error_note = ex.getMessage();
		} catch (IOException ex) {
			bResult = false;
			error_note = ex.getMessage();
		} catch (FTPIllegalReplyException ex) {
			bResult = false;
			error_note = ex.getMessage();
		} catch (FTPException ex) {
			bResult = false;
			error_note = ex.getMessage();
		} catch (FTPDataTransferException ex) {
			bResult = false;
			error_note = ex.getMessage();
		} catch (FTPAbortedException ex) {
			bResult = false;
			error_note = ex.getMessage();
		}
	}
	/**
	 * Each file's result overwrites the previous one, so only the last file decides the return
	 * value. A missing local file counts as success, an empty list returns false, and each
	 * per-file call repeats changeDir.
	 */
	public boolean UploadFile(List<File> files,File remote_file,boolean bRetry,int retrycount)
	{
		boolean _bresult = false;
		changeDir(remote_file, true);
		for(File file:files){
			if(file.exists()){
				_bresult = UploadFile(file,remote_file,bRetry,retrycount);
			}else{
				LOG.Log("not find "+file.getAbsolutePath());
				_bresult = true;
			}
		}
		return _bresult;
	}
	/**
	 * Stops on success, when the local file is gone, when bRetry is false or when retrycount runs
	 * out. The count is compared before it is decremented, so retrycount 3 gives 4 attempts: it
	 * reads 3, 2 and 1, and then 0 ends the loop.
	 */
	public boolean UploadFile(File file,File remote_file,boolean bRetry,int retrycount)
	{
		if(!changeDir( remote_file,true))
			return false;
		trans_size = 0L;
		do{
		UploadFile(file,remote_file,getRestartAt());
		
		if(bResult){
			LOG.Log("UploadFile '"+file+"' success");
		}
		else{
			LOG.Log("UploadFile faile " + error_note);
			if(!file.exists()){
				LOG.Log("UploadFile '"+ file+ "' not find");
				break;
			} 
			if(bRetry == false)	
				break;
			LOG.Log("UploadFile " + file+ " faile retry "+retrycount );
			if(retrycount--<=0)
				break;
		}
		}while(!bResult);
		return bResult;
	}
	public void UploadFile(File file)
	{
		UploadFile(file,null,0);
	}
	public boolean changeDir( File remote_file)
	{
		return changeDir( remote_file,false);
	}
	/**
	 * Connects and logs in when not connected. With create set, the last segment is split off for
	 * creation: "/data/up/run1" gives dir "/data/up" and createdir "run1". Returns false when the
	 * connection, the login or the change to the target directory fails.
	 */
	public boolean changeDir( File remote_file,boolean create)
	{
		try {
			if(client  == null){
				client = new FTPClient();
				LOG.Log("new FTPClient");
			}
			if(!client.isConnected()){
				LOG.Log("reconnect");
				client.connect(addr,port);

				LOG.Log("login");
				client.login(user, pwd,null);

				LOG.Log("setAutoNoopTimeout");
				client.setAutoNoopTimeout(30000); 
			}
			LOG.Log("connect "+client.isConnected());
			LOG.Log("host:"+client.getHost()+",user:"+client.getUsername());
			if(remote_file!=null){				
				String dir = remote_file.getAbsolutePath();
				LOG.Log("change dir:"+dir);
				String createdir = "";
				if(create){
					int index=dir.lastIndexOf("/");
					createdir = dir.substring(index+1);
					dir = dir.substring(0,index);
				}
				
				try{
					// Tries dir first. If the change fails, or lands on "/" or on a directory not
					// found in the target path, the leading segment is removed and dir is tried
					// again. For example "/a/b/c" becomes "/b/c", then "/c", and the next step
					// leaves "c", which has no "/" and ends the loop.
					for(;;){
						try{
							client.changeDirectory(dir);
							String cur=client.currentDirectory();
							if(remote_file.getAbsolutePath().contains(cur)){
								if(!cur.equals("/"))
							    	break;//已经找到目录
							}
						}catch(Exception e1){
						}
						//切换失败或落在根目录、路径之外的目录时去掉最前一级目录再试
						if(dir.length()<1)
							break;
						else
						{							
							dir = dir.substring(1);
							if(!dir.contains("/"))
								break;
							dir = dir.substring(dir.indexOf("/"));
						}
					}
					// Creation errors, such as a directory that already exists, are ignored; the
					// change below decides the outcome.
					if(create){
						try {
							client.createDirectory(createdir);
						} catch (Exception e) {
						}
					}
					// Without create, createdir is empty, so this is dir with a trailing slash.
					// When the loop ended on a dir with no slash, such as "c", the path is
					// relative to the server's current directory.
					client.changeDirectory(dir+"/"+createdir);
					LOG.Log("currentDirectory:"+client.currentDirectory());
				}catch(Exception ex){
					return false;
				}
			}
        
		}catch(Exception e){
			LOG.Log(e.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Sends a local ".tmp" copy and renames it on the server, e.g. "log.txt" goes up as
	 * "log.txt.tmp" and becomes "log.txt". The copy is made from the file first, so each attempt
	 * sends it. The local copy, never the file itself, is deleted whether or not the transfer
	 * succeeded. Nothing sent counts as a failure.
	 */
	public void UploadFile(File file, File remote_file, long at) {
		File tmpfile = null;
		bResult = false;
		try {
			LOG.Log("start UploadFile:"+file+",remote:"+remote_file);
			trans_type = FTPUP;
			// lastIndexOf > 0 matches ".tmp" anywhere after the first character. For example
			// "a.tmp.log" is sent as is, and the rename keeps its name.
			if(file.getName().lastIndexOf(".tmp")>0)
				tmpfile = file;
			else {
			    tmpfile = new File(file.getAbsolutePath()+".tmp");
			    Files.copy(file.toPath(), tmpfile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			LOG.Log("tmpfile:"+tmpfile);
			if(tmpfile!=null&&tmpfile.exists()){
				LOG.Log("start transfile");
				// The server directory is the client's current one, usually the one changeDir
				// selected; remote_file only appears in the log.
				transFile(client, tmpfile, null, at);
				LOG.Log("finish transfile");
				client.rename(tmpfile.getName(), file.getName());
				LOG.Log("rename");
				bResult = true;
			}
		}catch (IllegalStateException ex) {
			bResult = false;
			error_note = "IllegalStateException:"+ex.getMessage();
		} catch (IOException ex) {
			bResult = false;
			error_note = "IOException:"+ex.getMessage();
		} catch (FTPIllegalReplyException ex) {
			bResult = false;
			error_note = "FTPIllegalReplyException:"+ex.getMessage();
		} catch (FTPException ex) {
			bResult = false;
			error_note = "FTPException:"+ex.getMessage();
		} catch (FTPDataTransferException ex) {
			bResult = false;
			error_note ="FTPDataTransferException:"+ ex.getMessage();
		} catch (FTPAbortedException ex) {
			bResult = false;
			error_note ="FTPAbortedException:"+ ex.getMessage();
		}
		finally{
			try{
			if(tmpfile!=null&&tmpfile!=file&&tmpfile.exists()){
				tmpfile.delete();
			}
			}catch(Exception e){}
		}
	}
	
	/**
	 * Set to true by transFile's listener; no method here resets them.
	 */
	boolean isstarted=false;
	boolean istransferred=false;
	boolean iscompleted=false;
	boolean isaborted=false;
	boolean isfailed=false;
	
	private boolean isStarted()
	{
		return isstarted;
	}
	private boolean isTransferred()
	{
		return istransferred;
	}
	private boolean isCompleted()
	{
		return iscompleted;
	}
	private boolean isAborted()
	{
		return isaborted;
	}
	private boolean isFailed()
	{
		return isfailed;
	}
	
	/**
	 * Only downloads read restart_file, whose path names the remote file, and there file is the
	 * local target; for uploads file is the local source. Uploads resume only when at is above 0,
	 * while downloads use the restart form for any at of 0 or more.
	 */
	private void transFile(FTPClient client, File file, File restart_file,
			 long at) throws IllegalStateException,
			FileNotFoundException, IOException, FTPIllegalReplyException,
			FTPException, FTPDataTransferException, FTPAbortedException {
		FTPDataTransferListener listener = new FTPDataTransferListener() {
			public void started() {
				// Transfer started
				LOG.Log("ftp:started");
				isstarted = true;
			}

			public void started(long size_) {
				isstarted = true;
			}

			public void transferred(int length) {
				// accumulate the transferred size for resuming
				trans_size = trans_size + length;
				istransferred = true;
			}

			public void transferred(long length) {
				trans_size = trans_size + length;
				istransferred = true;
			}

			public void completed() {
				LOG.Log("ftp:completed");
				iscompleted = true;
			}

			public void aborted() {
				LOG.Log("ftp:aborted");
				isaborted = true;
			}

			public void failed() {
				// Transfer failed
				LOG.Log("ftp:failed");
				isfailed=true;
			}

		};
		if (trans_type == FTPUP) {
			if (!file.exists())
				throw new FTPException(1024, "no file exists");
			if (at > 0)
				client.upload(file, at, listener);
			else
				client.upload(file, listener);
		} else if (trans_type == FTPDOWN) {
			if (file == null)
				throw new FTPException(1024, "ftp save null");

			if (at >= 0) {
				client.download(restart_file.getPath(), file,  at,
						listener);
			} else
				client.download(restart_file.getPath(), file,  listener);
		}

	}
}
