/*
 * Downloads one file over HTTP into an .apk under the package directory, resuming from byte ranges
 * saved through Dao and reporting progress to a Handler and a status-bar notification. download()
 * starts a DownloadThread, which reads any saved ranges through getDownloaderInfors and then
 * starts one MyThread per saved range, or a single MyThread when nothing is saved yet. On a first
 * download that MyThread measures the file, presizes it on disk, saves the range split and
 * registers this downloader in MyApp.downloaders before fetching. The state field is shared by all
 * threads: pause() makes each running MyThread return after its current chunk, and a later
 * download() continues from the saved counts.
 */
package com.bralalio.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.bralalio.dao.Dao;
import com.bralalio.entity.DownloadInfo;
import com.bralalio.entity.LoadInfo;
import com.sun.ymb.DownloadManagerActivity;
import com.sun.ymb.MyApp;
import com.sun.ymb.R;
import com.sun.ymb.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//下载器 

public class Downloader {  
	private String urlstr;//下载的地址  
	private String localfile;//保存路径  
	private int threadcount;//线程数  
	private Handler mHandler;//消息处理器  
	/**
	 * Set to DOWNLOADING by DownloadThread and to PAUSE by pause(); each MyThread checks it after
	 * every chunk it writes.
	 */
	private int state = INIT;//下载器状态   
	
	private static final int INIT = 1;//定义三种下载的状态：初始化状态，正在下载状态，暂停状态   
	private static final int DOWNLOADING = 2;   
	private static final int PAUSE = 3;   
	
	private String name;//文件名称  
	private Dao dao;//数据库访问类  
	/**
	 * Total bytes, taken from the saved ranges on resume or from the response's content length on
	 * a first download; it is the denominator of the progress percentage.
	 */
	private int fileSize;//所要下载的文件的大小  
	/**
	 * Per-thread ranges, loaded from the database by getDownloaderInfors or built fresh by the
	 * first MyThread; DownloadThread reads it to decide how many MyThreads to start.
	 */
	private List<DownloadInfo> infos;//存放下载信息类的集合  
	private String PACKAGE_DIR = "";
	private Context mContext;
	private Notification notification;
	private NotificationManager nm;
	private RemoteViews contentView;
	/**
	 * Kept so that MyThread can register the outer downloader in MyApp.downloaders under its URL.
	 */
	private Downloader thisDownloader;
	
	public Downloader(String urlstr, String name, int threadcount,Context context, Handler mHandler){    
		PACKAGE_DIR = Utils.getRootDir() + "/package/";
		this.urlstr = urlstr;   
		// The target path depends only on name, so two downloaders given the same name write to
		// the same file.
		this.localfile = PACKAGE_DIR + name +".apk";   
		this.threadcount = threadcount;   
		this.mHandler = mHandler;
		this.name = name;
		dao = new Dao(context);   
		mContext = context;
		thisDownloader = this;
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}   
	
	public String getFileName(){     
		return name;
	}   
	
	public boolean isdownloading(){     
		return state == DOWNLOADING;
	}    
	
	public boolean ispaused(){    
		return state == PAUSE;
	} 
	
	/**  
	* 得到downloader里的信息  
	* 如果是第一次下载，返回null  
	* 否则从数据库中读出之前下载的信息（起始位置，结束位置…）  
	* 并将下载信息返回给调用者  
	*/  
	public LoadInfo getDownloaderInfors(){  
		if(isFirst(urlstr)){  
			return null;
		}else{     
			infos = dao.getInfos(urlstr);
			Log.v("TAG", "not isFirst size="+infos.size());
			int size = 0;     
			int compeleteSize = 0;
			// Each range counts endPos-startPos+1 bytes, so the saved ranges together add up to
			// the whole file size.
			for(DownloadInfo info:infos){
				compeleteSize += info.getCompeleteSize();  
				size += info.getEndPos()-info.getStartPos()+1;  
			}   
			fileSize = size;
			return new LoadInfo(size, compeleteSize,urlstr);
		}  
	}
	
	/**  
	* 判断是否是第一次下载  
	*/  
	private boolean isFirst(String urlstr){ 
		return dao.hasNoInfos(urlstr);   
	}
	
	/**  
	* 利用线程开始下载数据 
	*/  
	public void download(){
		new DownloadThread().start();
	}   
	
	public class DownloadThread extends Thread {
		@Override
		public void run() {

			boolean hasServ = false;
			// Retries reading the saved state up to 1000 times, 50 ms apart (about 50 seconds at
			// most), while getDownloaderInfors throws; after the last failure it goes on with
			// whatever infos holds.
			for (int i=0; !hasServ&&i<1000; i++) {
				hasServ = false;
				try {
					getDownloaderInfors();
					hasServ = true;
				} catch (Exception e) {
					try {
						sleep(50);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			
          // Stops a second call, during a first download too, from starting a duplicate set of
          // threads over the same byte ranges.
          if(state == DOWNLOADING)
          	return;
          state = DOWNLOADING;
          // infos stays null when nothing is saved for this URL, so the single MyThread with zero
          // bounds takes the first-download path and sets its own end.
          if(infos != null){     
	            for(DownloadInfo info:infos) 
	            	new MyThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(),info.getUrl()).start();
          }else{     
        	  new MyThread(0, 0, 0, 0, urlstr).start();  
          }  
      }   
	}  
	/**  
	* 将下载过程封装在MyThread线程里 
	*/  
	public class MyThread extends Thread{  
		private int threadId;  
		private int startPos;   
		private int endPos;   
		private int compeleteSize;   
		private String urlstr; 
		
	    public MyThread(int threadId, int startPos, int endPos, int compeleteSize, String urlstr){    
	    	this.threadId = threadId;    
	    	this.startPos = startPos;    
	    	this.endPos = endPos;    
	    	this.compeleteSize = compeleteSize;    
	    	this.urlstr = urlstr; 
	    }   
	    @Override    
	    public void run(){    
	    	HttpURLConnection conn = null;    
	    	RandomAccessFile randOut = null;    
	    	InputStream inStream = null;    
	    	
	    	// The notification id is the hash of the name, so each thread cancels and reposts the
	    	// same entry; tapping it opens DownloadManagerActivity.
	    	nm.cancel(name.hashCode());
			String tickerText = name + " - 正在下载...";
			notification = new Notification(R.drawable.download_notify, tickerText,
					System.currentTimeMillis());
			contentView = new RemoteViews(MyApp.getInstance().getPackageName(), R.layout.notifi_progressbar);
			contentView.setTextViewText(R.id.notificationTitle, tickerText);
			notification.contentView = contentView;

	    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					new Intent(mContext, DownloadManagerActivity.class), 0);
	    	notification.contentIntent = contentIntent;
			nm.notify(name.hashCode(), notification);
	    	
	    	try {    
	    		URL url = new URL(urlstr);
	    		// On a first download the file is sized, presized on disk and split into saved
	    		// ranges before any data is read.
	    		if(isFirst(urlstr)){      
	    			conn =(HttpURLConnection) url.openConnection();      
	    			conn.setConnectTimeout(5000);       
	    			conn.setRequestMethod("GET");      
	    			fileSize = conn.getContentLength();//根据响应获取文件大小         
	    			conn.disconnect();  
	    			
	    	    	Utils.chmod("755", PACKAGE_DIR);
	    			File file = Utils.openFile(PACKAGE_DIR, name+".apk");
					if (!file.exists()) {
						file.createNewFile();
					}
	    	    	Utils.chmod("755", localfile);
	    	    	
	    			//根据文件保存路径获取文件         
	    			//如果不用RandomAccessFile（随机访问文件），而是用FileOutputStream（文件输出流）的话，         
	    			//那只能顺序写文件，而不能在文件的任意位置开始写文件，这就需要RandomAccessFile类来实现了。         
	    			RandomAccessFile raf = new RandomAccessFile(file, "rwd");      
	    			raf.setLength(fileSize);      
	    			raf.close();        
	    			// Splits fileSize into threadcount ranges with the last one taking the
	    			// remainder: 1000 bytes over 3 threads gives range 333 and ranges 0-332,
	    			// 333-665 and 666-999.
	    			int range = fileSize/threadcount;         
	    			infos = new ArrayList<DownloadInfo>();     
	    			for(int i=0; i<threadcount-1; i++){
	    				DownloadInfo info = new DownloadInfo(i, i*range, (i+1)*range-1, 0, urlstr, name);         
	    				infos.add(info);        
	    			}         
	    			DownloadInfo info = new DownloadInfo(threadcount-1, (threadcount-1)*range, fileSize-1, 0, urlstr, name);        
	    			infos.add(info);       
	    			dao.saveInfos(infos);       
	   		
	    			MyApp.downloaders.put(urlstr, thisDownloader);
	    			// This thread started with endPos 0, so its end moves to the last byte and, as
	    			// thread 0, it fetches the whole file by itself while the saved rows hold the
	    			// full split.
	    			endPos = fileSize-1;
	     }       
	     //设置范围，格式为Range：bytes x-y;    
	     conn = (HttpURLConnection) url.openConnection();      
	     conn.setConnectTimeout(5000);       
	     conn.setRequestMethod("GET");        
	     // Asks only for the bytes this range still lacks: a range starting at 333 with 100 bytes
	     // done requests bytes=433-665.
	     conn.setRequestProperty("Range", "bytes="+(startPos+compeleteSize)+"-"+endPos);
	     // Reading a header opens the connection; if the server answers Accept-Ranges: none, a
	     // plain request is sent instead and compeleteSize drops to 0, so writing restarts at
	     // startPos.
	     String value = conn.getHeaderField("Accept-Ranges");
	     if (value!=null && value.equals("none")) {
	    	 conn.disconnect();
		     conn = (HttpURLConnection) url.openConnection();      
		     conn.setConnectTimeout(5000);       
		     conn.setRequestMethod("GET");
		     compeleteSize=0;
		     Utils.LogInfo("not support 断点续传");
	     }
	     //保存文件   
	     //因为上面对范围的设置，所以conn访问页面上的资源只能获取到startPos-endPos
	     //之间的数据得到的InputStream也只是这一部分数据的流
	     randOut = new RandomAccessFile(localfile, "rwd");       
	     // Seeking to startPos+compeleteSize puts each chunk at its own place in the shared file,
	     // and rwd mode writes the content through to the device.
	     randOut.seek(startPos+compeleteSize);       
	     byte[] buffer = new byte[20480];  //20K   
	     inStream = conn.getInputStream();
	     for(int times=0, length; (length=inStream.read(buffer)) != -1; ++times) { 
	    	 compeleteSize+=length;      
	    	 randOut.write(buffer, 0, length);        
	    	 // The running count is saved after every chunk, so a pause or a failure resumes from
	    	 // the last written byte.
	    	 dao.updataInfos(threadId, compeleteSize, urlstr);
	    	 
	    	// Progress goes out on every tenth chunk (about 200 KB with this buffer) or once
	    	// compeleteSize reaches fileSize; message what 1 carries the URL and this thread's
	    	// byte count in arg1.
	    	if(times%10 ==0 || compeleteSize>=fileSize){
		         if(mHandler != null){  
		             Message message = Message.obtain();  
		             message.what = 1;  
		             message.obj = urlstr;  
		             message.arg1 = compeleteSize;  
		             mHandler.sendMessage(message);  	
		         }
		         // Percent of the whole file from this thread's count: 512000 of 1024000 gives 50;
		         // at 100 the notification is removed instead of updated.
		         int percent =  (int)(compeleteSize/(float)fileSize*100);
		         if(percent>=100)
		        	 nm.cancel(name.hashCode());
		         else{
			         contentView.setTextViewText(R.id.notificationPercent, percent+"%");
			         contentView.setProgressBar(R.id.notificationProgress, 100,percent, false);
			         nm.notify(name.hashCode(), notification);
		         }
	    	}  
	     
	     // A pause takes effect only after the current chunk is written and saved; finally then
	     // closes the stream, file and connection.
	     if(state == PAUSE){   
	    	 return;
	       }       
	      }             
	     } catch (Exception e) { 
	    	 // Any failure is reported as message what 2 with the URL, and the saved counts are
	    	 // left in place for a later resume.
	    	 if(mHandler != null){  
	             Message message = Message.obtain();  
	             message.what = 2;  
	             message.obj = urlstr;  
	             mHandler.sendMessage(message);  
	         } 
	    	 Utils.LogInfo("downloader1:"+e.toString());     
	     }finally{         
	    	 try{
	    		 if(inStream != null)inStream.close(); 
	    		 if(randOut != null)randOut.close(); 
	    		 if(conn != null)conn.disconnect();
	    		 dao.closeDb();
	    	 }catch(Exception e){
		    	 Utils.LogInfo("downloader2:"+e.toString());  
	    		 
	    	 }
	     }   
	     
	    }
	    
	}  
	
	/**  
	* 删除数据库中urlstr对应的下载信息  
	* @param urlstr  
	*/  
	public void delete(String urlstr){  
		// With the rows gone, the next download of this URL takes the first-download path again.
		dao.delete(urlstr);  
	}   
	
	/**  
	* 设置暂停  
	*/  
	public void pause(){   
		// Only flags the state; running MyThreads return after their next chunk.
		state = PAUSE;  
	}   
	
	/**  
	* 重置下载状态  
	*/  
	public void reset(){   
		// DownloadThread only refuses to start while state is DOWNLOADING, so a start from INIT or
		// PAUSE both go ahead.
		state = INIT;  
	} 
	
}
