/*
 * Shows every launchable app on the device in one focusable eight-column grid, and clicking an
 * item starts that app's package. initViews asks the package manager for activities that match the
 * MAIN/LAUNCHER intent. It hands them to an AppAdapter whose single page is large enough to hold
 * all of them, then adds the grid to the layout. A counter text view shows the total and, while an
 * item is selected, that item's one-based place in the total. The back key closes the activity.
 */
package com.welroren.melelauncher2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AllAppList extends Activity
{
	private Context mContext;

	private LinearLayout mScrollLayout;

	private CommonUtility mUtil;
	
	private int app_count = 0;

	TextView allapp_num;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The click listener keeps this activity so it can launch apps and show the toast through
		// it.
		mContext = this;

		setContentView(R.layout.myapp);
		mUtil = new CommonUtility(this);
		
		mScrollLayout = (LinearLayout) findViewById(R.id.ScrollLayoutTest);
		allapp_num = (TextView) findViewById(R.id.allapp_num);

		initViews();
	}

	public void initViews()
	{
		PackageManager packageManager = this.getPackageManager();
		Intent mainintent = new Intent(Intent.ACTION_MAIN, null);
		mainintent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = packageManager.queryIntentActivities(mainintent, 0);

		GridView appPage = new GridView(this);
		// Page 0 with a page size of 99999 makes the adapter keep every entry from index 0 to the
		// end of the list, apart from its hidden packages. Value 0 selects the regular item layout
		// with colored backgrounds.
		AppAdapter app_adapter = new AppAdapter(this, apps, 0, 0, 99999);
		// mInterface is set by a field initializer, so it already exists when onCreate calls this.
		// Its hasApp always answers false, so no item shows the mark view.
		app_adapter.setInterface(this.mInterface);
		appPage.setAdapter(app_adapter);

		appPage.setNumColumns(8);
		
		appPage.setFocusable(true);
		appPage.setOnItemClickListener(listener);
		
		appPage.setHorizontalSpacing(30);
		appPage.setVerticalSpacing(3);
		
		appPage.setSelector(R.drawable.menu_selector);

		appPage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Example: selecting the third item out of 50 shows 3/50.
				AllAppList.this.allapp_num.setText(position + 1 + "/" + AllAppList.this.app_count);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				AllAppList.this.allapp_num.setText(AllAppList.this.app_count + "");
			}

		});

		mScrollLayout.addView(appPage);

		// The count comes from the adapter, not from apps, so hidden packages are not counted.
		app_count = app_adapter.getCount();
		allapp_num.setText(app_count + "");
		// Forty items per page, rounded up: 41 apps give 2 pages. The value is only written to the
		// log.
		int PageCount = (int) Math.ceil(app_adapter.getCount() / (float) 40);

		Log.e("ScrollLayoutTest", "size:" + app_count + " page:" + PageCount);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			ResolveInfo info = (ResolveInfo) parent.getItemAtPosition(position);
			// Starts the package's own launch intent rather than the listed activity, adding
			// NEW_TASK so it runs in its own task.
			Intent mainintent = mContext.getPackageManager().getLaunchIntentForPackage(
					info.activityInfo.packageName);
			mainintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try
			{
				mContext.startActivity(mainintent);
			} catch (android.content.ActivityNotFoundException noFound) {
				Toast.makeText(mContext, getString(R.string.package_no_found), Toast.LENGTH_SHORT).show();
				noFound.printStackTrace();
			}
		}
	};

	private AppAdapter.IAppAdapter mInterface = new AppAdapter.IAppAdapter()
	{
		public boolean hasApp(ResolveInfo info)
		{
			return false;
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back closes the list and consumes the key; every other key gets the default
			// handling.
			AllAppList.this.finish();
			return true;

		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
