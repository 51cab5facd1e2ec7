/*
 * Activity that shows used and total memory in MB with one of three coloured progress bars, and
 * cleans memory on a button press. A daemon Timer ticks every second; while mRefreshFlag is 1 it
 * posts message 99, so the handler refreshes the bars on the UI thread. The clean button stops the
 * refresh, records current usage and calls cleanMemory. 600 ms later, message 11 compares usage
 * with the recorded value, toasts the difference if it is positive, and turns the refresh back on.
 * The stored "processnum" preference picks which limit radio button starts checked.
 */
package com.welroren.melelauncher2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MemManage extends Activity{

	private CommonUtility mUtil;
	private TextView mem_usage;
	private TextView mem_released;
	private RadioButton limit_open;
	private RadioButton limit_close;

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	private ProgressBar seekbar_green;
	private ProgressBar seekbar_yellow;
	private ProgressBar seekbar_red;

	private Timer mRefreshTimer;
	private TimerTask mRefreshTask;

	private long mUsedMem = 0;
	private long mTotalMem = 0;

	/**
	 * 1 while resumed, 0 when paused or while a clean is pending. The UI thread writes it and the
	 * timer thread reads it. It starts at 0, so ticks before onResume post nothing.
	 */
	private int mRefreshFlag ;

	/**
	 * Thresholds on the used/total ratio: above 0.8 shows red, above 0.6 yellow, otherwise green.
	 */
	public final float MEM_HIGH = 0.8f;
	public final float MEM_MEDIUM = 0.6f;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mUtil = new CommonUtility(MemManage.this);

		// Daemon timer, so it does not keep the process alive. It keeps ticking after onPause but
		// posts 99 only while mRefreshFlag is 1. onDestroy cancels it.
		mRefreshTimer = new Timer(true);
		mRefreshTask = new TimerTask(){
			public void run(){
				if(mRefreshFlag == 1)
				{
					Message msg = new Message();
					msg.what = 99;
					mHandler.sendMessage(msg);
				}
			}
		};
		// The first run has no delay, but it posts nothing because mRefreshFlag is still 0 until
		// onResume.
		mRefreshTimer.schedule(mRefreshTask, 0, 1000);
		setContentView(R.layout.mem_manage_layout);

		mem_usage = (TextView)findViewById(R.id.mem_usage);
		mem_released =(TextView)findViewById(R.id.mem_released);

		limit_open = (RadioButton) findViewById(R.id.limit_open);
		limit_close = (RadioButton) findViewById(R.id.limit_close);

		seekbar_green = (ProgressBar) findViewById(R.id.seekbar_green);
		seekbar_yellow =(ProgressBar) findViewById(R.id.seekbar_yellow);
		seekbar_red = (ProgressBar) findViewById(R.id.seekbar_red);

		// mTotalMem must be set before updateMemUsage, which divides by it.
		mTotalMem = getTotalMemory(getApplicationContext());
		updateMemUsage();

		//using SharedPreferences to save/get current process limit state
		shared = getSharedPreferences("processlimite", Context.MODE_PRIVATE);
		editor = shared.edit();
		try{
			// -1 means no limit value is stored, which checks the "close" button; any stored value
			// checks "open".
			int limit_process_num = shared.getInt("processnum", -1);
			if(limit_process_num == -1){
				limit_close.setChecked(true);
			}else {
				limit_open.setChecked(true);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void onResume()
	{
		super.onResume();
		mRefreshFlag = 1;
	}

	protected void onPause()
	{
		super.onPause();
		mRefreshFlag = 0;
	}

	protected void onDestroy()
	{
		super.onDestroy();
		mRefreshTimer.cancel();
	}

	// 11: memory clean finished, 99: periodic refresh
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				long usedmem = 0;
				long mem_clean;
				// Both values are in MB. For example, 700 recorded before the clean and 650 now
				// gives mem_clean = 50 and a toast; no drop gives no toast.
				usedmem = mTotalMem - getAvailMemory(getApplicationContext());
				mem_clean = mUsedMem - usedmem;
				if(mem_clean > 0)
				{
					updateMemUsage();
					Toast.makeText(MemManage.this, String.format(getString(R.string.released_mem),mem_clean),Toast.LENGTH_SHORT).show();
				}
				// Periodic refresh resumes whether or not anything was freed.
				mRefreshFlag = 1;
				break;
			case 99:
				updateMemUsage();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Manager memory usage
	 **/
	public void updateMemUsage()
	{
		float usable_rate;
		mUsedMem = mTotalMem - getAvailMemory(getApplicationContext());
		mem_usage.setText(String.format(getString(R.string.mem_usage),mUsedMem,mTotalMem));
		// For example, 1536 used of 2048 gives 0.75, so the yellow bar shows with progress 75.
		usable_rate = (float)mUsedMem/mTotalMem;
		if(usable_rate > MEM_HIGH)
		{

			seekbar_green.setVisibility(View.GONE);
			seekbar_yellow.setVisibility(View.GONE);
			seekbar_red.setVisibility(View.VISIBLE);
			seekbar_red.setProgress((int)(usable_rate * 100));
		}
		else if(usable_rate > MEM_MEDIUM)
		{
			seekbar_green.setVisibility(View.GONE);
			seekbar_yellow.setVisibility(View.VISIBLE);
			seekbar_red.setVisibility(View.GONE);
			seekbar_yellow.setProgress((int)(usable_rate * 100));

		}
		else
		{
			seekbar_green.setVisibility(View.VISIBLE);
			seekbar_yellow.setVisibility(View.GONE);
			seekbar_red.setVisibility(View.GONE);
			seekbar_green.setProgress((int)(usable_rate * 100));
		}
	}

	public long getAvailMemory(Context context){
		ActivityManager.MemoryInfo mi =new ActivityManager.MemoryInfo();
		mUtil.getActivityManager().getMemoryInfo(mi);
		// 1048576 = 1024 × 1024 bytes per MB; integer division truncates.
		return mi.availMem/1048576;
	}

	/**
	 * @function:得到手机全部内存数
	 */
	public long getTotalMemory(Context context){
		String memInfoPath = "/proc/meminfo";// 系统内存信息文件
		String firstLine;
		String[] fields;
		long initial_memory = 0;
		long canUsedMem;

		try {
		FileReader fileReader = new FileReader(memInfoPath);
		BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);

		firstLine = bufferedReader.readLine();// 读取meminfo第一行，系统总内存大小
		fields = firstLine.split("\\s+");
		// The first /proc/meminfo line has the form "MemTotal: N kB"; field 1 is N in kB.
		initial_memory = Integer.valueOf(fields[1]).intValue();
		bufferedReader.close();
		} catch (IOException e) {}
		canUsedMem = initial_memory/1024;//换算为MB，内存的取整
		//ajust to get the real osize of the memory
		if(canUsedMem > 1300 )
		mTotalMem = 2048;
		else if(canUsedMem > 800 )
		mTotalMem = 1024;
		else if(canUsedMem > 300 )
		mTotalMem = 512;
		// The reported total is rounded up to a nominal size. For example, 1900000 kB / 1024 =
		// 1855 MB, which is above 1300, so the result is 2048. At 300 MB or less, mTotalMem keeps
		// its previous value, 0 on the first call. The field is both assigned and returned.
		return mTotalMem;
	}

	public void memClean(){
		mUtil.cleanMemory();
		Message msg = mHandler.obtainMessage(11);
		// Usage is measured again 600 ms after the clean call; message 11 then reports and resumes
		// refresh.
		mHandler.sendMessageDelayed(msg,600);
		}
	/**
	 * Only the mem_clean view is handled. Usage is recorded before cleaning so message 11 can
	 * compute the amount freed.
	 */
	public void clickProcess(View view) {
		switch (view.getId()) {
			case R.id.mem_clean:
				mRefreshFlag = 0;
				mUsedMem = mTotalMem - getAvailMemory(getApplicationContext());
				memClean();
			break;
		}
	}
}
