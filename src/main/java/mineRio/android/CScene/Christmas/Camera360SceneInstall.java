/*
 * An activity that installs the bundled template sets into a folder on external storage, named by
 * the path in Info.xml. Pressing start first checks whether a host app is installed; if none is
 * found, it offers a store search or a web download. Otherwise a background thread copies each
 * set's three files. The thread posts message 100 after each set to update progress and 101 when
 * all sets are done, which shows a dialog that closes the activity. The thread, the back key and
 * the Handler share mInstallStep (0 idle, 1 running, 2 done), mExitThread and mCurrCount, which
 * lets a stopped install resume at the next set.
 */
package mineRio.android.CScene.Christmas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class Camera360SceneInstall extends Activity implements View.OnClickListener
{	
	private final String mTemplateBasePath = "/sdcard/Camera360/Template/";
	
	private String mTypePath = "";
	
	/**
	 * Built in Init as the base path plus the Info.xml path plus "/"; every copied file goes
	 * directly into this folder.
	 */
	private String mTemplatePath = "";
	
	private Button btnStart;
	private ProgressBar mProgressBar;
	private TextView mProgressTxt;
	private AssetsInfo mAssetsInfo = null;
	
	/**
	 * 排序信息文件
	 */
	public static final String SORT_INFO_FILE = "sort_info.xml";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.getWindow().setFlags(
    	WindowManager.LayoutParams.FLAG_FULLSCREEN,   
    	WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	setContentView(R.layout.main);
    	// Init must run before SetViewControl, which reads the set count from mAssetsInfo.
    	Init();
    	SetViewControl();
    }
    
	private void SetViewControl()
	{
		btnStart = findViewById(R.id.btn_start);
		
		mProgressBar = findViewById(R.id.progress_bar);
		// With the maximum equal to the set count, setProgress(mCurrCount) advances the bar one
		// step per installed set.
		mProgressBar.setMax(mAssetsInfo.getCount());
		mProgressTxt = findViewById(R.id.progress_txt);
		mProgressTxt.setText("0/"+Integer.toString(mAssetsInfo.getCount()));
		
		btnStart.setOnClickListener(this);
	}
	
    private void Init()
    {
    	mCurrCount = 0;
    	mInstallStep = 0;
    	mAssetsInfo = new AssetsInfo(this);
    	mTypePath = mAssetsInfo.mTag_TypePath;
    	mTemplatePath = mTemplateBasePath + mTypePath + "/";
    }

	@Override
	public void onClick(View v)
	{
		// The check runs on every click, so a host app installed later is found on the next press.
		if(hasCamera360()){
			StartInstall();
		}else
		{
			new AlertDialog.Builder(this).setTitle(R.string.tips_TipTitle)
				.setMessage(R.string.tips_download_messege)
				.setPositiveButton(R.string.btn_download_yes, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						// If the package named GM is installed, a store search is opened;
						// otherwise the download page opens through ACTION_VIEW. The negative
						// button closes the activity.
						if(hasPackage(GM)){

							Intent intent = new Intent();  
					        intent.setAction(Intent.ACTION_VIEW);  
					        Uri content_url = Uri.parse(GOOGLE_MARKET_URL);   
					        intent.setData(content_url);  
					        startActivity(intent);  
						}else{
							Intent intent = new Intent();  
					        intent.setAction(Intent.ACTION_VIEW);  
					        Uri content_url = Uri.parse(CAMERA360_DOWNLOAD_URL);   
					        intent.setData(content_url);  
					        startActivity(intent);  
						}

					}
				})
				.setNegativeButton(R.string.btn_download_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						Camera360SceneInstall.this.finish();
					}
				}).create().show();
		}
	}
	
	private boolean hasCamera360()
	{
		boolean flag = false;
		PackageManager manager  = getPackageManager();
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		
		// Only apps with a launcher activity are considered. The first match ends the loop, and
		// every non-matching entry is logged at verbose level.
		for(ResolveInfo app : apps)
		{
			String pkg = app.activityInfo.packageName;
			String cls = app.activityInfo.name;
			// An app counts as present if its package matches or its launcher activity class is
			// named activityName.
			if(pkg.equals(CAMERA360)||pkg.equals(GPHOTO)||
					pkg.equals(GPHOTOPAID)||cls.equals(activityName))
			{
				flag = true;
				break;
			}
			else
			{
				Log.v("TAG", "pkg  :" + pkg);
				Log.v("TAG", "cls  :" + cls);
			}
		}
		
		return flag;
	}
	
	/**
	 * Like hasCamera360, this sees a package only if it has a launcher activity.
	 */
	private boolean hasPackage(String packageName)
	{
		boolean flag = false;
		PackageManager manager  = getPackageManager();
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);
		
		for(ResolveInfo app : apps)
		{
			String pkg = app.activityInfo.packageName;
			if(pkg.equals(packageName))
			{
				flag = true;
				break;
			}
		}
		
		return flag;
	}
	
    
    private int mCurrCount = 0;
    private Thread mInstallThread = null;
    private boolean mExitThread;
    private static String CAMERA360 = "mineRio.Android.Camera360";
    private static String GPHOTO = "mineRio.Android.GPhoto";
    private static String GPHOTOPAID = "mineRio.Android.GPhotoPaid";
    private static String activityName = "GPhotoMain";
    private static String GM = "com.android.vending";
    
    //1 表示正在安装，0 表示未在安装，2 表示安装完成
    private int mInstallStep = 0;
    
    private static String GOOGLE_MARKET_URL = "market://search?q=Camera360";
    private static String CAMERA360_DOWNLOAD_URL = "http://update.vendor.example/NewVersion.aspx";
    
    private void StartInstall()
    {
    	// A second click while the thread runs does nothing, because mInstallThread stays set
    	// until the loop exits.
    	if(mInstallThread == null)
    	{
    		final int iAllCount = mAssetsInfo.getCount();
	    	mInstallStep = 0;
	    	
	    	boolean bCreateSuccess = true;
	    	File myFile = new File(mTemplatePath);
			if(!myFile.exists())
			{
				// mkdirs creates the whole folder chain. If it fails, no thread starts and the
				// click has no further effect.
				bCreateSuccess = myFile.mkdirs();
			}
			
			if(bCreateSuccess)
			{
				mExitThread = false;
		    	mInstallThread = new Thread(new Runnable(){
					@Override
					public void run() 
					{
							mInstallStep = 1;
							// Starting at mCurrCount resumes after a stop. For example, stopping
							// after 3 of 10 sets leaves mCurrCount at 3, and the next run copies
							// indexes 3 to 9.
							for(int i = mCurrCount; i < iAllCount ; i++)
							{
								Log.i("Install Index", String.valueOf(i));
								InstallOne(i);
								
								// The counter advances whatever InstallOne returns, so progress
								// counts attempted sets rather than successful ones.
								mCurrCount++;
								Message msg = new Message();
								msg.what = 100;
								mHandler.sendMessage(msg);
								
								//停止状态，退出
								if(mExitThread)
								{
									break;
								}
							}
							// Cleared before the final state is set, so a later click can start a
							// new thread.
							mInstallThread = null;
							
							if(mCurrCount < iAllCount)//没有全部安装完成
							{
								mInstallStep = 0;
							}
							else // 全部安装完成
							{
								// The sort file is copied only after every set has been installed
								// and only under a Chinese locale. Its failure does not block
								// completion.
								if(isCnUser())//中国用户，拷贝文件夹排序文件
								{
									try
									{
										copySortInfo();
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
								
								mInstallStep = 2;
								Message msg = new Message();
								msg.what = 101;
								mHandler.sendMessage(msg);
							}
					}
	    		});
	    		mInstallThread.start();
			}
    	}
    }
    
    /**
     * Accepts more locales than AssetsInfo's name choice, including zh_TW and traditional Chinese.
     */
    private boolean isCnUser()
	{
		Locale locale = Locale.getDefault();
		return  locale.equals( Locale.CHINA) || 
        		locale.equals(Locale.CHINESE) ||
        		locale.equals(Locale.PRC) ||
        		locale.equals(Locale.SIMPLIFIED_CHINESE) ||
        		locale.equals(Locale.TAIWAN) ||
        		locale.equals(Locale.TRADITIONAL_CHINESE);
	}
	
	/**
	 * 拷贝排序文件到SD卡目录下的Template
	 * @throws Exception 
	 */
	private void copySortInfo() throws Exception
	{
		String strDstFile = mTemplatePath + SORT_INFO_FILE;
		mAssetsInfo.CopyFile(SORT_INFO_FILE, strDstFile);
	}
    
    /**
     * The .png and _ef.jpg copies are tried only if the .xml copy succeeded. Their results are not
     * assigned to bOK, so the return value reflects the .xml copy alone.
     */
    private boolean InstallOne(int Index)
    {
    	boolean bOK = false;
    	String strBase = mAssetsInfo.getBaseName(Index);
    	if(strBase != null)
    	{
    		String strSrcFile = strBase + ".xml";
    		String strDstFile = mTemplatePath + strSrcFile;
    	
    		bOK = mAssetsInfo.CopyFile(strSrcFile, strDstFile);
    		if(bOK)
    		{
    			strSrcFile = strBase + ".png";
    			strDstFile = mTemplatePath + strSrcFile;
    			mAssetsInfo.CopyFile(strSrcFile, strDstFile);
    		
    			if(bOK)
    			{
    				strSrcFile = strBase + "_ef.jpg";
    				strDstFile = mTemplatePath + strSrcFile;
    				mAssetsInfo.CopyFile(strSrcFile, strDstFile);
    			}
    		}
    	}
		return bOK;
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bContinue = true;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// While installing, Back shows a confirmation instead of leaving. Yes sets
			// mExitThread, and the thread stops after the current set. That returns mInstallStep
			// to 0, so the next Back press exits normally.
			if(1 == mInstallStep)//Installing
			{
				bContinue = false;
				//Confirm to Exit
				new AlertDialog.Builder(this).setTitle(R.string.tips_TipTitle)
					.setMessage(R.string.tips_Installing)
					.setNegativeButton("No", null)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							mExitThread = true;
						}
					}).show();
			}
			break;
		}
		
		if(bContinue)
		{
			return super.onKeyDown(keyCode, event);
		}
		else
		{
			// Skipping super keeps the default Back handling from closing the activity while the
			// dialog is shown.
			return false;
		}
	}
    
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and can
     * touch the views that the worker thread cannot.
     */
    private Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 100://Update Progress
				// mCurrCount is read when the message is handled, so it can already be ahead of
				// the value it had when the message was sent.
				mProgressTxt.setText(Integer.toString(mCurrCount) + "/" + Integer.toString(mAssetsInfo.getCount()));
				mProgressBar.setProgress(mCurrCount);
				break;
			case 101://Finish
				new AlertDialog.Builder(Camera360SceneInstall.this).setTitle(R.string.tips_TipTitle)
					.setMessage(R.string.tips_Quit)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int i) {
							Camera360SceneInstall.this.finish();
						}
					}).show();
				break;
			}
		}
    };
    
    //Usage statistics
    @Override
	public void onResume() {
		super.onResume();
		// The analytics agent's onResume and onPause calls are made as a pair to track each
		// visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
