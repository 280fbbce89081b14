/*
 * Runs both ends of a file hand-off over HTTP between two devices on Wi-Fi. As sender, it answers
 * /download with files from ScanActivity's list and hears back on /result. As receiver, it takes a
 * /confirm and shows a dialog on the handler's thread; once the user accepts, a DownloadTask pulls
 * each file by index from the peer's /download and posts each outcome to the peer's /result. The
 * peer is hostName as set by the latest request, and requestKey ties one hand-off together. Losing
 * Wi-Fi stops the server.
 */
package mobi.elrora.wifitransfer;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class TransferHttpServer extends HttpServer{

	/**
	 * Used for strings, the Wi-Fi receiver and RequestSender; dialogs prefer the listener's
	 * context when it has one.
	 */
	private Context context;
	private ProgressDialog progressDialog;
	private AlertDialog confirmDialog;
	/**
	 * Byte total from the latest /confirm; progress is measured against it, and zero turns
	 * progress reporting off.
	 */
	private long fileSize;
	/**
	 * Key from the latest /confirm; /cancel must present it, and each DownloadTask keeps its own
	 * copy.
	 */
	private String requestKey;
	/**
	 * Names from the latest /confirm in index order; index i is the flag sent to the peer's
	 * /download for that file.
	 */
	private List<String> fileNames = new ArrayList<String>();
	/**
	 * Receiver side: told of each file's outcome through onRequest and of the end of the batch
	 * through onFinish.
	 */
	private TransferListener callback;
	/**
	 * Sender side: told of each result the peer posts to /result, and its context is used for
	 * dialogs when present.
	 */
	private FileResultListener listener;
	
	/**
	 * Null until the user accepts an offer; /cancel and the progress dialog's cancel act on it.
	 */
	private DownloadTask transferTask=null;
	
	public interface FileResultListener{
		public void onFileResult(String fileName,boolean succeed);
		public Context getContext();
	}
	 
	/**
	 * Created during construction, so it posts to the Looper of the constructing thread, which
	 * must have one; the dialogs are built there. Message 111 opens the confirm dialog and 222
	 * reports one file's outcome.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 111:{
				Context ctx = context;
				// Falls back to the constructor's context when the listener gives none.
				if(listener != null && listener.getContext() != null){
					ctx = listener.getContext();
				}
				// Built here but shown only by DownloadTask.onPreExecute, after the user accepts.
				progressDialog = new ProgressDialog(ctx);  
				progressDialog.setMessage(context.getString(R.string.transferring));  
				progressDialog.setIndeterminate(true);  
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
				progressDialog.setCanceledOnTouchOutside(false);  
				progressDialog.setCancelable(true);
				
				int fileNums = fileNames.size();
				AlertDialog.Builder builder = new Builder(ctx);  
	            builder.setTitle(context.getString(R.string.confirm));  
	            // Shows the last name only. With names a.txt and b.txt, it shows b.txt, then
	            // "...", then a line with 2 and the item string; a single name shows no count.
	            builder.setMessage(hostName + " "+ context.getString(R.string.will_send) + " " + fileNames.get(fileNums-1) 
	            		+ (fileNums>1? "..." + "\n" + fileNums + " " + context.getString(R.string.item):"") 
	            		+ "\n" + context.getString(R.string.size) + TransferUtils.formatFileSize(fileSize));  
	            builder.setPositiveButton(context.getString(R.string.ok), new OnClickListener() {  
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {
	                	// The task gets the key now, so a later /confirm does not change the key
	                	// it sends.
	                	transferTask = new DownloadTask(requestKey);  
						transferTask.execute(new String[] { "" });  
						progressDialog.setOnCancelListener(new OnCancelListener() {

	                		@Override
	                		public void onCancel(DialogInterface dialog) {
	                			// The loop sees this at its next chunk and returns; onCancelled
	                			// then closes the dialog.
	                			transferTask.cancel(true);
	                		}
	                		
	                	});  
	                }  
	            });  
	            builder.setNegativeButton(context.getString(R.string.cancel), new OnClickListener() {  
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {
	                	 // Android refuses network calls on the main thread, so the reject is sent
	                	 // from a new thread.
	                	 new Thread(new Runnable() {
	  	                       public void run() {
	  	                    	   // Tells the peer the offer was declined; the peer answers with
	  	                    	   // an empty response.
	  	                    	   RequestSender rs = new RequestSender(context,"http://" + hostName + ":" + TransferServer.port + "/reject");
	  	               				rs.sendPost(null);
	  	           			}
	  	                   }).start();
	                }  
	            });  
	            // show() returns the dialog, which is kept so /cancel can dismiss it.
	            confirmDialog = builder.show();  
	            confirmDialog.setCanceledOnTouchOutside(false);
			}
				
				break;
			case 222:{
				// These keys match the ones the download task puts into the bundle.
				Bundle data = msg.getData();
				String fileName = data.getString("file_name");
				boolean succeed = data.getBoolean("succeed");
				
				if(callback!=null){
					// Runs on the handler's thread, once for each attempted file.
					callback.onRequest(fileName,succeed);
				}
				break;
			}
			default:
				break;
			}
		}

	};
	
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a network state change with Wi-Fi down stops the server; the supplicant action
			// also reaches this receiver but never passes this test on its own.
			if (intent.getAction().equals(
					WifiManager.NETWORK_STATE_CHANGED_ACTION)
					&& !TransferUtils.isWifiConnected(TransferHttpServer.this.context)) {
				stop();
			}

		}
		
	};
	
	/**
	 * Receiver-side download: the background thread fetches each file and reports each result,
	 * while the pre, progress and post callbacks drive the progress dialog on the UI thread.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Shadows the server's requestKey; every use inside the task means this copy.
         */
        private String requestKey;
		
		public DownloadTask(String requestKey) {
			this.requestKey = requestKey;
		}
		
		@Override
		protected String doInBackground(String... params) {
			
			// Counted across all files and never reset, so the percentage is of the whole batch.
			long receivedBytes = 0;
			
			 InputStream is = null;  
			 OutputStream os = null;
			 HttpClientWrapper httpClient=null;
			 boolean result=true;
			// Files are fetched one at a time in index order, and a failed file does not stop the
			// next one; fileNames is read from the server as it stands.
			for(int i = 0; i< fileNames.size(); i++){
				 is = null;  
				 os = null;  
				 // Reset for each file, so a file counts as sent only when a branch below sets it
				 // true.
				 result=false;
				 httpClient = null;
				 
				 String fileName = fileNames.get(i);
				
				String url = "http://" + hostName + ":" + TransferServer.port + "/download";
				List<NameValuePair> downloadParams = new ArrayList<NameValuePair>();  
		        // The flag is the file's index, which the peer's /download looks up in its own
		        // list.
		        downloadParams.add(new BasicNameValuePair("flag", i + ""));  
		        downloadParams.add(new BasicNameValuePair("request_key", requestKey));  
		        // only the last part of the received name is used, so the file stays inside the storage folder
		        String filePath = TransferServer.storagePath + "/" + new File(String.valueOf(fileName)).getName();
		        
		        httpClient = HttpClientWrapper.create(RequestSender.buildUserAgent());
		        // A 60-second socket read timeout, so a stalled peer fails this file with an
		        // IOException.
		        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
		        HttpPost post = new HttpPost(url);
		        try {
					post.setEntity(new UrlEncodedFormEntity(downloadParams, "utf-8"));
					HttpResponse response = httpClient.execute(post);
			        if(response.getStatusLine().getStatusCode()!=200){
			        	result=false;
			        	// continue still runs the finally block, so the peer gets result=false for
			        	// this file.
			        	continue;
			        }
			        
			        HttpEntity entity = response.getEntity();
			        is = entity.getContent();  
			        File file = new File(filePath);  
			        if (!file.exists()) {  
			            file.createNewFile();  
			        }  
			        os = new FileOutputStream(file);  
			        byte[] bs = new byte[4096];  
			        int len = is.read(bs, 0, bs.length);  
			        if (len == -1) {
			        	// nothing received: the file is empty, it is kept and the next file follows
			        	is.close();
			        	// continue passes through finally, which reports this empty file as sent.
			        	result=true;
			        	continue;
			        }
			        while (len != -1) {  
			            // Checked for each chunk; returning from inside try still runs finally,
			            // which reports this file as failed, and no later file is fetched.
			            if(isCancelled()){
			            	is.close();
			            	result=false;
			            	return null;
			            }
			            receivedBytes += len;
			            if(fileSize!=0){
			            	// Example: fileSize 10000 after 4096 bytes gives 100*4096/10000 = 40;
			            	// the product is taken in long.
			            	int ratio = (int) (100 * receivedBytes / fileSize);
			            	publishProgress(ratio);
			            }
			            os.write(bs, 0, len);  
			            len = is.read(bs, 0, bs.length);  
			        }  
			        os.flush();  
			        result=true;
			      
		        } catch (IOException e) {
		        	// Network and file errors both land here and fail only this file.
		        	result=false;
		        	e.printStackTrace();
		        }finally {  
		        	if(httpClient!=null)
		        		httpClient.cancel();
		        	 try {  
		                 if (os != null) {  
		                     os.close();  
		                 }  
		                 if (is != null) {  
		                     is.close();  
		                 }  
		             } catch (IOException e) {  
		          
		             }
		        	// Reached on every path out of the try, including continue and the cancelled
		        	// return, so the peer hears one result for each attempted file.
		        	List<NameValuePair> sendData = new ArrayList<NameValuePair>();  
			        sendData.add(new BasicNameValuePair("result", result+""));
			        sendData.add(new BasicNameValuePair("request_key", this.requestKey)); 
			        sendData.add(new BasicNameValuePair("file_name", fileName));
					String resultUrl = "http://" + hostName + ":" + TransferServer.port + "/result";
		    		RequestSender rs = new RequestSender(context,resultUrl);
		    		// Sent from the task's background thread.
		    		rs.sendPost(sendData);
		    		
		    		Message msg = new Message();
		    		msg.what = 222;
		    		Bundle data = new Bundle();
					data.putBoolean("succeed", result);
					data.putString("file_name", fileName);
		    		msg.setData(data);
		    		// Passed to the handler so the callback runs on the handler's thread rather
		    		// than on this background one.
		    		handler.sendMessage(msg);
		        }  
		        
		    }  

			return null;
		}
		
		@Override  
	    protected void onPreExecute() {  
	        super.onPreExecute();  
	        // Shows the dialog that message 111 created.
	        progressDialog.show();
	    }  
	   
	    @Override  
	    protected void onProgressUpdate(Integer... values) {  
	        super.onProgressUpdate(values);  
	        // The first update switches the bar from indeterminate to a 0 to 100 scale.
	        progressDialog.setIndeterminate(false);
	        progressDialog.setMax(100);
	        progressDialog.setProgress(values[0]);
	        // A Wi-Fi loss seen here cancels the task, and the loop stops at its next chunk.
	        if(!TransferUtils.isWifiConnected(TransferHttpServer.this.context)){
	        	cancel(true); 
	        }
	    }  
	   
	    @Override  
	    protected void onPostExecute(String result) {  
	        super.onPostExecute(result);  
	        
	        progressDialog.dismiss();
	        if(callback!=null){
	        	callback.onFinish();
	        }
	    }  

	    @Override
	    protected void onCancelled(String result) {
	        // a cancelled task ends here instead, and closes its dialog and reports the finish the same way
	        onPostExecute(result);
	    }
		
	}
	
	/**
	 * Registers the Wi-Fi receiver right away, so each instance must be stopped to unregister it.
	 */
	public TransferHttpServer(int port, Context context, TransferListener callback) {
		super(port, context);
		this.context = context;
		this.callback = callback;
		
		registerReceiver();
	}
	
	/**
	 * Answers /host_name with the device model as plain text.
	 */
	private HttpServer.Response handleHostName() {
		return new HttpServer.Response(TransferUtils.getDeviceModel());
	}
	
	private HttpServer.Response handleConfirm(Request request) {
		Map<String, String> params = request.getParams();
		// Cleared before the checks, so a rejected /confirm still empties the previous list.
		fileNames.clear();
		
		if(params.get("request_key") ==null || params.get("file_length")==null || params.get("file_name0")==null){
			return new HttpServer.Response("error");
		}
		
		try {
			// A non-numeric length answers error and leaves fileSize at its previous value.
			fileSize =Long.parseLong(params.get("file_length"));
		} catch (NumberFormatException e) {
			return new HttpServer.Response("error");
		}
		// Stored only after every check has passed.
		requestKey=params.get("request_key");
		
		int fileNums = params.size()-3;//all parameters but three are file names
		for(int i=0;i<fileNums ;i++){
			String fileName = params.get("file_name" + i);
			fileNames.add(fileName);
		}
		
		Message msg = new Message();
		msg.what = 111;
		// The dialog is built on the handler's thread, not on the server thread that serves this
		// request.
		handler.sendMessage(msg);
		
		// Only acknowledges that the offer arrived; acceptance happens later through the dialog.
		return new Response("received");
	}
	
	private Response handleReject() {
		
		// Null makes HttpServer send an empty 200 response.
		return null;
	}
	
	private HttpServer.Response handleDownload(Request request) {
		Map<String, String> params = request.getParams();
		String fileIndex = params.get("flag");
		String requestKey = params.get("request_key");
		
		// The key must equal the one ScanActivity holds for the current offer.
		if(fileIndex == null || !ScanActivity.requestKey.equals(requestKey)){
			return new HttpServer.Response("error");
		}
		
		int index;
		try {
			index = Integer.parseInt(fileIndex);
		} catch (NumberFormatException e) {
			return new HttpServer.Response("error");
		}
		// Example: flag "2" with three files is served, while "3" or "-1" answers error.
		if(index < 0 || ScanActivity.files == null || index >= ScanActivity.files.size()){
			return new HttpServer.Response("error");
		}
		try {
			String filePath = ScanActivity.files.get(index);
			FileInputStream fis = new FileInputStream(new File(filePath));
			// Streams the file through HttpServer.Response, which reports progress and closes the
			// stream once it is sent.
			return new Response(Response.Status.OK,"multipart/form-data", fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Reached only when the file could not be opened.
		return new Response("error");
	}
	
	private Response handleResult(Request request) {
		Map<String, String> params = request.getParams();
		String fileName = params.get("file_name");
		String requestKey = params.get("request_key");
		String result = params.get("result");
		if(fileName == null || !ScanActivity.requestKey.equals(requestKey)){
			return new HttpServer.Response("error");
		}
		
		if(result == null){
			return new HttpServer.Response("error");
		}
					
		if(listener != null)
			listener.onFileResult(fileName, "true".equals(result));
		
		// The base serve answers "ok".
		return super.serve(request);
	}
	
	private Response handleCancel(Request request) {
		Map<String, String> params = request.getParams();
		String requestKey = params.get("request_key");
		// Compared with the key of this side's latest /confirm; before any /confirm it is null and
		// the request gets error.
		if(this.requestKey == null || !this.requestKey.equals(requestKey)){
			return new HttpServer.Response("error");
		}
		if(transferTask!=null)
        	transferTask.cancel(true);

		if(progressDialog!= null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		if(confirmDialog != null && confirmDialog.isShowing()){
        	confirmDialog.dismiss();
        	// Cleared so that a later /cancel skips it.
        	confirmDialog = null;
        }
		
		return super.serve(request);
	}
	
	@Override
	public HttpServer.Response serve(HttpServer.Request request) {
		// The base answer is discarded; the base method only builds a response.
		super.serve(request);
		String uri = request.getUri();
		if ("/host_name".equals(uri)) {
			return handleHostName();
		}
		if("/confirm".equals(uri)){
			return handleConfirm(request);
		}
		if("/reject".equals(uri)){
			return handleReject();
		}
		if("/download".equals(uri)){
			return handleDownload(request);
		}
		if("/result".equals(uri)){
			return handleResult(request);
		}
		if("/cancel".equals(uri)){
			return handleCancel(request);
		}
		// Unknown paths answer error.
		return new HttpServer.Response("error");
	}
	
	public void setListener(FileResultListener listener) {
		this.listener = listener;
	}
	
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		context.registerReceiver(wifiReceiver, filter);
	}
	
	@Override
	public void stop() {
		try{
			// Unregistering a receiver twice throws, which happens when the Wi-Fi receiver already
			// stopped the server and the owner stops it again, so the exception is swallowed.
			context.unregisterReceiver(wifiReceiver);
		}catch(Exception e){
			//doNothing
		}
		super.stop();
	}
}
