/*
 * Wraps the platform WebView with a fixed setup of JavaScript, DOM storage, cookies and a user
 * agent with a marker appended, and reports page events to one optional listener. Every URL passed
 * to loadUrl is recorded in a history list. Each navigation goes through the inner client's
 * String-based shouldOverrideUrlLoading, which checks URL prefixes and patterns in order.
 * Depending on the match, it launches an external intent, starts a download, calls the listener,
 * or loads the URL again in this view. Scripts in the page reach the listener through a bridge
 * object. The requestCount field is shared by onPageFinished and onReceivedError: a failed
 * main-frame load is retried at most twice before the count resets. Each callback site checks the
 * listener for null, so no listener means events are dropped.
 */
package org.ralsavik.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.ralsavik.R;
import org.ralsavik.SERIApplication;
import org.ralsavik.log.DebugLogger;

public class SERIWebView extends WebView{

	private static String TAG = SERIWebView.class.getName();

	public static final String WEBVIEW_NETWORK_ERROR = "WEBVIEW_NETWORK_ERROR";

	/**
	 * Passed to onError in two cases: storage permission is missing when a download link is
	 * reached, or enqueuing a download fails while write permission is not granted.
	 */
	public static final String WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR = "WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR";

	public static final String WEBVIEW_PHONE_CALL_PERMISSION_ERROR = "WEBVIEW_PHONE_CALL_PERMISSION_ERROR";

	/**
	 * Used to start every external activity, read string resources and check runtime permissions.
	 */
	private Context mContext;

	private SERIWebViewCallBackListener webViewCallBackListener;

	/**
	 * Created lazily by the first loadUrl, so getWebUrlHistory returns null until then. Duplicates
	 * are kept, and onReceivedError removes the last entry only when it equals the failed URL.
	 */
	private ArrayList<String> webUrlHistory;

	public void setSERIWebViewCallBack(SERIWebViewCallBackListener callBack){
		this.webViewCallBackListener = callBack;
	}

	public SERIWebView(Context context) {
		super(context);
		mContext = context;
		initView();
	}


	public SERIWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	/**
	 * Counts automatic reloads of a failed main-frame request. The delayed retry increments it;
	 * any finished page resets it, and so does a failure that arrives while the count is already
	 * 2.
	 */
	private  int requestCount = 0;

	/**
	 * Runs from both constructors. Text zoom is pinned at 100 so page layout ignores the system
	 * font scale. From Lollipop on, mixed content is refused and third-party cookies are accepted
	 * for this view.
	 */
	private void initView(){
		WebSettings settings= getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setDomStorageEnabled(true);
		settings.setSupportZoom(false);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			settings.setTextZoom(100);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(this, true);
		}

		// The combined string is also stored on the application singleton, so the same user agent
		// is available outside this view.
		String userAgent = settings.getUserAgentString() +" APP_USERAGENT_Android";
		settings.setUserAgentString(userAgent);

		setWebViewClient(new SERIWebViewClient());
		setWebChromeClient(new SERIWebChromeClient());

		// Each name gets its own bridge instance with the same methods, so a page script can call
		// either sericeo.setMessage or audioUrl.setMessage.
		addJavascriptInterface(new JavaScriptBridge(), "sericeo");
		addJavascriptInterface(new JavaScriptBridge(),"audioUrl");

		SERIApplication.getInstance().setUserAgent(userAgent);


	}

	/**
	 * Records the URL after starting the load. The client's own view.loadUrl calls and the error
	 * retries also land here, so intercepted URLs appear in the history too.
	 */
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		if(webUrlHistory == null)
			webUrlHistory = new ArrayList<>();

		DebugLogger.e("song", "loadUrl: " +url);

        webUrlHistory.add(url);

	}


	/**
	 * Returns the live list itself, which onReceivedError may shrink later.
	 */
	public ArrayList<String> getWebUrlHistory(){
		return webUrlHistory;
	}

	/**
	 * JavascriptInterface methods run on a WebView background thread rather than the UI thread.
	 * playContent calls the listener directly on that thread, while setMessage posts to the view's
	 * handler so playAudio runs on the UI thread.
	 */
	class JavaScriptBridge{
		@JavascriptInterface
        public void playContent(String menu, String seq) {
			if(webViewCallBackListener != null){
				webViewCallBackListener.playContent(menu, seq);
			}
		}
		@JavascriptInterface
        public void setMessage(final String audioUrl, final String menuName, final String title, final String menuCode, final String regseq, final int contNum){
			DebugLogger.e("song", "audio audioUrl: " +audioUrl);
			DebugLogger.e("song", "audio menuName: " +menuName);
			DebugLogger.e("song", "audio title: " +title);
			DebugLogger.e("song", "audio menuCode: " +menuCode);
			DebugLogger.e("song", "audio regseq: " +regseq);
			DebugLogger.e("song", "audio contNum: " +contNum);
			// The null check on the listener happens when the runnable runs, not when the script
			// makes the call.
			SERIWebView.this
					.getHandler()
					.post(new Runnable() {
						@Override
						public void run() {
							if(webViewCallBackListener != null){
								webViewCallBackListener.playAudio(audioUrl, menuName, title, menuCode, regseq, contNum);
							}
						}
					});

		}
	}

	/**
	 * Progress values from 0 to 100 are forwarded to the listener. onCreateWindow keeps the
	 * default, which returns false, so no new window is created.
	 */
	private class SERIWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if(SERIWebView.this.webViewCallBackListener != null){
				webViewCallBackListener.onProgressChanged(newProgress);
			}
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			DebugLogger.e("song", "console : " +consoleMessage.message() + "\n" + consoleMessage.messageLevel() + "\n"+ consoleMessage.sourceId());
			return super.onConsoleMessage(consoleMessage);
		}

	}

	private class SERIWebViewClient extends WebViewClient {

		/**
		 * The rules are checked top to bottom, and the first matching branch decides. Returning
		 * true stops the WebView from loading the URL by itself. When the device is offline, the
		 * navigation is swallowed without any callback.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DebugLogger.e(TAG, "shouldOverrideUrlLoading url: " +url);


			if (!SERIApplication.getInstance().isOnline()) {
				return true;

			}

			if(url == null || url.length() < 1){
				//  address 빈 값
				view.loadUrl(mContext.getString(R.string.home_url));
				return true;
			}else if (url.startsWith("tel:")) {
				Intent tel = new Intent(Intent.ACTION_CALL, Uri.parse(url));
				if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE)
						== PackageManager.PERMISSION_GRANTED){
					mContext.startActivity(tel);
				}
				return true;
			} else if (url.startsWith("mailto:")) {
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				mContext.startActivity(email);
				return true;
			} else if (url.startsWith("market://details?id=")) {
				Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				try{ mContext.startActivity(marketLaunch); }
				catch (Exception ex1) {
					// MARKET_APP 실행 불가 상태라면 Mobile Web 으로 연결
					try {
						String packageName = url.substring(url.lastIndexOf("id=") +3);
						String storeUrl = "https://play.google.com/store/apps/details?id=";

						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl + packageName)));
					}
					catch (Exception ex2) {
						return false;
					}
				}
				return true;

			} else if(url.matches(".*pptDownload.*") || url.matches(".*p_proc=pdf.*")){
				DebugLogger.e("song", "download?");
				if(ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
					// Loading the URL after installing the listener makes the response trigger
					// onDownloadStart instead of rendering a page.
					view.setDownloadListener(new DownloadListener() {
						@Override
						public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
							try{
								DebugLogger.e("song", "Download: " +mimetype);
								Uri download_uri = Uri.parse(url);
								DebugLogger.v(TAG, "userAgent:" + userAgent);
								// The file name comes from Content-Disposition, the URL and the
								// MIME type. The file is saved to the public Downloads directory.
								String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
								DownloadManager.Request downloadRequest = new DownloadManager.Request(download_uri);

								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
									downloadRequest.allowScanningByMediaScanner();
									downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
								}else{
									downloadRequest.setShowRunningNotification(true);
								}

								downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

								DownloadManager manager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
								manager.enqueue(downloadRequest);
							}catch (Exception e){
								if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED){
									if(webViewCallBackListener != null)
										webViewCallBackListener.onError(WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR);
								}
							}
						}
					});
					view.loadUrl(url);
					Toast.makeText(mContext, "다운로드를 시작합니다.", Toast.LENGTH_LONG).show();
				}else{
					if(webViewCallBackListener != null)
						webViewCallBackListener.onError(WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR);
				}

				return true;
			} else if(url.matches(".*twitter.com.*")) {
				// The URL opens in an external handler, and goBack returns this view to the page
				// that held the link.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( url));
				mContext.startActivity(i);
				view.goBack();
				return true;
			} else if(url.matches(".*m.facebook.com.*")) {
				DebugLogger.e("song", "sns url: " +url);
				mContext.getPackageManager();
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Calling setData after setDataAndType clears the MIME type, so the launched
				// intent carries only the URI and the browsable category.
				intent.setDataAndType(uri, "text/html");
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(uri);

				mContext.startActivity(intent);
				view.goBack();
				return true;
			} else if(url.matches(".*intent://cddr_dnp/download.*") || url.matches(".*intent://cddr_dnp/webstream.*")){
				try {
					String downUrl = url.split("#")[0];
					String[] parts = downUrl.split("://");

					DebugLogger.v(TAG, "downloadPlayer[1]:" + parts[1]);
					Intent viewer = new Intent(Intent.ACTION_VIEW, Uri.parse("cdnmp://" + parts[1]));
					mContext.startActivity(viewer);
				} catch (Exception e) {
					e.printStackTrace();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.cdn.aquanmanager")));
				}

				return true;
			} else if(url.matches(".*call=callMobileWeb.*")) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opens the configured server host over http in an external handler, not in this
				// view.
				intent.setData(Uri.parse("http://" + mContext.getString(R.string.svr_host)));
				mContext.startActivity(intent);
				return true;
			} else if(url.matches(".*briniclemobile.*")) {
				try {

					// parts[1] is the text between the first and any second "scheme=". If the
					// marker is absent, the index throws and the catch opens the store page. The
					// two goBack calls step back two history entries.
					String[] parts = url.split("scheme=");
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(parts[1])));
					goBack();
					goBack();
				} catch (Exception e) {
					e.printStackTrace();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.briniclemobile.wibeetalk")));
				}
				return true;
			} else if (url.matches(".*p_proc=kakao.*")){
				// no return here: the remaining URL rules below still apply
				PackageManager pm = mContext.getPackageManager();
				// This returns null when the package is not installed or has no launcher activity,
				// and only then is the store page opened.
				Intent launchIntent = pm.getLaunchIntentForPackage("com.kakao.talk");
				if (launchIntent == null) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.kakao.talk")));
				}
			} else if(url.matches(".*intent:kakaolink.*")){

				// If the URL starts with "intent:", parts[0] is empty and parts[1] is everything
				// after that prefix.
				String[] parts = url.split("intent:");
				mContext.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(parts[1])));

				return true;
			}
			if (url.startsWith("intent:")) {
				// The result of intentFallbackUrl is ignored, so these URLs are never loaded by
				// the WebView directly.
				intentFallbackUrl(view, url);
				return true;
			} else if(url.matches(".*ahnlabv3mobileplus:.*")){

				intentFallbackUrl(view, url);

				return true;
			}

			else if(url.matches(".*index.html.*") ){
				// Page URLs without p_nextUrl make the listener set cookies and send FCM, then
				// fall through to the in-view load below.
				if(!url.matches(".*p_nextUrl.*") ){
					if(webViewCallBackListener != null)
						webViewCallBackListener.setCookie(url);
					if(webViewCallBackListener != null)
						webViewCallBackListener.sendFCM();

				}
			}
			if(url.matches(".*pointmall.*") ){
				view.loadUrl(url);
				return true;
			}
			// Anything unmatched is loaded in this view through the overridden loadUrl, so it is
			// also recorded in the history.
			view.loadUrl(url);
			return true;
		}


		/**
		 * Adding the browsable category and clearing the component and selector means only normal
		 * intent matching can pick the target. A parse error leaves intent null, so doFallback
		 * returns false.
		 */
		public boolean intentFallbackUrl(WebView webView, String url) {

			Intent intent = null;
			try {
				intent = Intent.parseUri(url, 0);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					intent.setSelector(null);
				}
				mContext.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return doFallback(webView, intent);
			} catch (URISyntaxException e) {
				return doFallback(webView, intent);
			}
		}

		/**
		 * A "browser_fallback_url" extra takes priority and loads in this view. Next comes the
		 * store page for the intent's package; otherwise the method returns false.
		 */
		public boolean doFallback(WebView webView, Intent intent) {
			if (intent == null) {
				return false;
			}
			String fallbackUrl = intent.getStringExtra("browser_fallback_url");
			if (fallbackUrl != null) {
				webView.loadUrl(fallbackUrl);
				return true;
			}

			String packageName = intent.getPackage();
			if (packageName != null) {
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				return true;
			}

			return false;
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			DebugLogger.e(TAG, "shouldOverrideUrlLoading url 222: " );

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				DebugLogger.e(TAG, "shouldOverrideUrlLoading: " +request.getUrl());
			}
			// The superclass forwards to the String overload, so the routing rules above still
			// apply to calls made through this overload.
			return super.shouldOverrideUrlLoading(view, request);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			DebugLogger.e("song", "onPageStarted");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cookies are written to persistent storage after each page, through CookieSyncManager
			// before Lollipop and CookieManager.flush after.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.getInstance().sync();
			} else {
				CookieManager.getInstance().flush();
			}
			if(SERIWebView.this.webViewCallBackListener != null)
				webViewCallBackListener.onPageFinished();
			DebugLogger.e("song", "onPageFinished: " +url);
			if(requestCount > 0) requestCount = 0;
		}

		/**
		 * The listener receives the error description text for every failed request, including
		 * subresources. Automatic reloads are limited to main-frame requests.
		 */
		@TargetApi(android.os.Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			DebugLogger.e("song", "onReceivedError: ");
			// 네이티브 에러 함수 호출
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(SERIWebView.this.webViewCallBackListener != null){
					SERIWebView.this.webViewCallBackListener.onError(error.getDescription() + "");
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				DebugLogger.e(TAG, "WebView error: " + error.getErrorCode() + " / " + error.getDescription());
				DebugLogger.e(TAG, "WebView request: "+ request.toString() + " / " + request.getUrl());

				final String requestUrl = request.getUrl().toString();

				if(webUrlHistory != null && webUrlHistory.size() > 0){
					int nSize = webUrlHistory.size() -1;
					if(requestUrl.equals(webUrlHistory.get(nSize))){
						webUrlHistory.remove(nSize);
					}
				}

				// Requests containing "-vod" or the download markers are not retried, so a failed
				// download does not reload its URL.
				if(requestUrl != null && request.isForMainFrame() && !requestUrl.contains("-vod") && !requestUrl.contains("pptDownload")
						&&  !requestUrl.contains("p_proc=pdf")) {
					// Trace: the first failure sees 0 and schedules a reload that sets the count
					// to 1, and the second does the same and sets it to 2. A third failure sees 2,
					// resets the count to 0 and stops retrying.
					if(requestCount < 2){
						// The reload waits 300 ms and goes through SERIWebView.loadUrl, which
						// appends the URL to the history again.
						view.postDelayed(new Runnable() {
							@Override
							public void run() {

								SERIWebView.this.requestCount++;
								DebugLogger.e(TAG, "web error reload");
								SERIWebView.this.loadUrl(requestUrl);
							}
						},300);

					}else{
						requestCount = 0;
					}
				}
			}
		}

	}



	/**
	 * playContent arrives on the bridge's background thread, and playAudio on the UI thread. The
	 * remaining methods come from the WebView client callbacks.
	 */
	public interface SERIWebViewCallBackListener{
		void playContent(String menu, String seq);
		void playAudio(String audioUrl, String menuName, String title, String menuCode, String regseq, int contNum);

		void onError(String error);

		void onPageFinished();

		void sendFCM();

		void setCookie(String url);

		void onProgressChanged(int newProgress);
	}

}
