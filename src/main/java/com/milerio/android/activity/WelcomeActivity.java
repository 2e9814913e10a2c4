/*
 * Runs a first-start flow of swipeable HTML welcome pages, ending in a wait page, while an
 * app-supplied backup task runs on a background thread. The backup state lives in backupFinished,
 * which the TaskQueue callbacks, the intent extra and the saved state update; the pager adapter
 * tracks the current page. launchMainActivity is called both when the last page is selected and
 * from onFailure. It proceeds only once both conditions hold, then stores the version code, starts
 * the class named in the main-activity extra and finishes. Page index and backup state survive
 * recreation.
 */
package com.milerio.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.ui.setup.TaskQueue;

import com.milerio.android.TApplication;
import com.milerio.android.bluescanner.full.R;

public class WelcomeActivity extends FragmentActivity implements TaskQueue.Callback {

	public TextView infoText;
	public WelcomePagerAdapter pagerAdapter;
	/**
	 * True once nothing remains to wait for; launching the main activity and hiding the wait page
	 * both depend on it.
	 */
	public boolean backupFinished;


	// Backup mechanism in welcome activity
	public static abstract class BackupResult implements TaskQueue.Task {
		/**
		 * Shown as a toast by onFailure when non-null; null means the run ended with no message to
		 * show.
		 */
		public abstract String getErrorMessage();
		public BackupResult withContext( Context context ) { return this; }			// <= default implementation
	}

	@Override
	public void onSuccess( int what, TaskQueue.Task task ) {
		// 100 is the what code that startBackup assigns to the backup run, so only that run's
		// callbacks are handled.
		if( what == 100 ) {
			// Neither onSuccess nor onCancel marks the backup finished; they keep it false and
			// log.
			this.backupFinished = false;
			TApplication.logMessage("Backup thread started");
		}
	}
	
	@Override
	public void onCancel( int what, TaskQueue.Task task ) {
		if( what == 100 ) {
			this.backupFinished = false;
			TApplication.logMessage("Backup thread running");
		}
	}
	
	/**
	 * Start thread which handles the backup task.
	 */
	private void startBackup() {

		TApplication tapplication = (TApplication) this.getApplication();
		BackupResult backup = tapplication.getWelcomeHandler();
		if( backup != null ) {
			backup.withContext( this );								// <= bind context

			// run backup in a separate thread, unless the executor is busy or already has a thread
			TaskQueue queue = TaskQueue.getInstance();
			// A thread is started only when the runner is not running and holds no thread;
			// otherwise nothing starts here and backupFinished keeps its value.
			if( !queue.runner.isRunning() ) {
				TaskQueue.TaskRunner executor = queue.runner;
				if( executor.thread == null ) {
					executor.task = backup;
					executor.what = 100;
					// The runner is handed to the thread as its Runnable after its task and what
					// are set.
					executor.thread = new Thread( executor, "Task executor" );
					executor.thread.start();
					// Reports the start to the queue's static handler with the same what code.
					TaskQueue.handler.onSuccess( 100, backup );
				}
			}
		} else {
			this.backupFinished = true;								// <= no backup => nothing to wait for
		}
	}

	/**
	 * Launch the main activity. This may be done only if the backup has finished and the last page
	 * of the welcome text has shown up. The current version code is stored beforehand.
	 *
	 * The main activity is taken from the activity intent extra "main-activity".
	 */
	public final void launchMainActivity() {

		// Example: with pageCount 4, page index 3 must be current and backupFinished true; either
		// event alone returns without action, and the other event calls this again later.
		if( (pagerAdapter.currentPage == pagerAdapter.pageCount - 1) && backupFinished ) {

			String activityClass = null;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );

			int latestCode = this.getLatestCode();
			// Written before the launch attempt, so the version code is recorded even if the class
			// cannot be started.
			prefs.edit().putInt( "LAST_VERSION_CODE", latestCode ).apply();
			
			if( this.getIntent() != null ) {
				activityClass = this.getIntent().getStringExtra( "main-activity" );
			}
			if( activityClass != null ) {
				try {
					// The class name arrives as text in the intent; a failed lookup or start is
					// logged, and the activity still finishes.
					this.startActivity( new Intent( this, Class.forName( activityClass ) ) );
				} catch( Throwable exc ) {
					String message = "Error while launching main activity " + activityClass;
					TApplication.logger.error( message, exc );
				}
			}
			// Finishes even when no main-activity extra was given.
			this.finish();
		}
	}

	private int getLatestCode() {
	    return ((TApplication)WelcomeActivity.this.getApplication()).getVersionCode();
    }

	// Implementation of TaskQueue.Callback interface
	@Override
	public void onFailure( int what, TaskQueue.Task task, Throwable thr ) {
		if( what == 100 ) {
			// Marks the backup done before trying to launch, so the guard in launchMainActivity
			// can pass if the last page is already shown.
			this.backupFinished = true;
			String error = ((BackupResult)task).getErrorMessage();
			if( error != null ) {
				Toast.makeText( this, error, Toast.LENGTH_LONG).show();
			} else {
				TApplication.logMessage( "Backup thread finished" );
			}

			this.launchMainActivity();
		}
	}

	
	// Implementation of FragmentActivity class
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.commons_welcome_activity );
		
		ViewPager   viewPager   = (ViewPager) this.findViewById( R.id.activity_welcome_pager );
		ViewGroup   buttonGroup = (ViewGroup) this.findViewById( R.id.activity_welcome_buttons );
		this.infoText = (TextView) this.findViewById( R.id.activity_welcome_info );


		// The adapter attaches itself to the pager and the indicator buttons in its constructor,
		// so it must exist before the current item is set.
		this.pagerAdapter = new WelcomePagerAdapter( this.getSupportFragmentManager(), viewPager, buttonGroup );

		Intent intent = this.getIntent();
		if( intent != null ) {
			// A caller whose backup has already run says so; a restored state overrides it below.
			this.backupFinished = intent.getBooleanExtra( "backup-finished", false );
		}
		if( savedInstanceState != null)  {
			// Restored values replace the intent extra read above.
			this.pagerAdapter.pager.setCurrentItem( savedInstanceState.getInt( "page-index", 0 ) );
			this.backupFinished = savedInstanceState.getBoolean( "backup-finished", false );
		} else {
			this.pagerAdapter.pager.setCurrentItem( 0 );
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK) ) {
	    	// Back steps to the previous page; only on the first page does it fall through to the
	    	// default handling.
	    	if(pagerAdapter.currentPage > 0) {
	    		pagerAdapter.pager.setCurrentItem(pagerAdapter.currentPage -1);
	    		return true;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onPause() {
	    super.onPause();
	    // Detaches this activity from the queue while paused; onResume attaches it again.
	    TaskQueue.getInstance().clearCallback();
	}
	
	
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );

		// Repeats the restore done in onCreate, with the same keys and defaults.
		this.pagerAdapter.pager.setCurrentItem( savedInstanceState.getInt( "page-index", 0 ) );
		this.backupFinished = savedInstanceState.getBoolean( "backup-finished", false );

	}

	
	@Override
	public void onResume() {
		super.onResume();
		
		TaskQueue.getInstance().setCallback( WelcomeActivity.this );
		// The callback is registered first; the backup is then started on each resume until it is
		// marked finished.
		if( !this.backupFinished ) {
			this.startBackup();
		}

	}
	
	
	@Override
	public void onSaveInstanceState( Bundle savedInstanceState ) {
		super.onSaveInstanceState( savedInstanceState );

		savedInstanceState.putInt( "page-index", pagerAdapter.currentPage );
		savedInstanceState.putBoolean( "backup-finished", this.backupFinished );

	}
	

	

	// Pager mechanism
	public class WelcomePagerAdapter extends FragmentPagerAdapter implements View.OnClickListener, ViewPager.OnPageChangeListener {
		
		public ViewPager pager;

		public String languageFolder;
		public int pageCount;
		public ViewGroup buttonGroup;
		public int currentPage;
		
		public WelcomePagerAdapter(
			FragmentManager fragmentManager,
			ViewPager pager, ViewGroup buttonGroup
		) {
			super( fragmentManager );
			
			this.languageFolder = WelcomeActivity.this.getResources().getString( R.string.commons_welcome_activity_languages );
			// One page beyond the configured count is added for the wait page. Example: a
			// configured 3 gives pageCount 4, with pages 0 to 2 as HTML and page 3 as the wait
			// page.
			this.pageCount = WelcomeActivity.this.getResources().getInteger( R.integer.commons_welcome_activity_pages ) + 1;			
			// -1 means no page has been selected yet; onPageSelected treats it as 0.
			this.currentPage = -1;
			
			this.pager = pager;
			this.buttonGroup = buttonGroup;
			
			this.pager.setAdapter( this );
			this.pager.setOnPageChangeListener( this );
			
			
			int count = this.buttonGroup.getChildCount();
			for( int ix = 0; ix < count; ++ix ) {
				// Only indicators below pageCount-1 get click handlers; those from that index on
				// are hidden, so the wait page has no button.
				if( ix < this.pageCount - 1 ) {
					this.buttonGroup.getChildAt( ix ).setOnClickListener( this );
				} else {
					this.buttonGroup.getChildAt( ix ).setVisibility( View.GONE );
				}
			}
		}
		
		
		// Number of pages
		@Override
		public int getCount() {
			return this.pageCount;
		}
		
		
		// Scroll state changes are ignored
		@Override
		public void onPageScrollStateChanged(int state) {
		}


		// Scroll progress is ignored
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}


		// A page has been selected: swap the indicator images and update the info text
		@Override
		public void onPageSelected(int position) {
			int current = this.currentPage;
			if( current < 0 ) {
				current = 0;
			}
			
			ImageView current_button = (ImageView) this.buttonGroup.getChildAt( current );
			// The two indicators trade images. Example: going from page 0 to page 2, button 2 gets
			// button 0's image and button 0 gets button 2's.
			Drawable current_background = current_button.getDrawable();
			
			ImageView new_button = (ImageView) this.buttonGroup.getChildAt( position );
			current_button.setImageDrawable( new_button.getDrawable() );
			new_button.setImageDrawable( current_background );
			
			this.currentPage = position;
			
			// number counts pages from the end. Example: with pageCount 4, position 2 gives 2 and
			// the start hint, and position 3 gives 1, which clears the text and tries to launch.
			int number = this.pageCount - this.currentPage;
			switch( number ) {
				case 2:
					WelcomeActivity.this.infoText.setText( R.string.commons_welcome_activity_swipe_start );
					break;
				case 1:
					WelcomeActivity.this.infoText.setText( "" );

					WelcomeActivity.this.launchMainActivity();
					break;
				default:
					WelcomeActivity.this.infoText.setText( R.string.commons_welcome_activity_swipe_more );
					break;
			}
		}


		// Creates the fragment for the given page
		@Override
		public Fragment getItem(int page) {	
			Fragment fragment;
	
			// The last index gets the wait page; every other index maps to a one-based HTML file,
			// so page 0 loads welcome_01.html.
			if( page == this.pageCount - 1 ) {
				fragment = new WaitFragment();
			} else {
				int pageNumber = page + 1;
				String fileName = "welcome_0" + pageNumber + ".html";
				
				String filePath = TApplication.getHtmlBasePath( this.languageFolder ) + fileName; 
	
				TApplication.logMessage( "Create fragment for page #" + page +" => " + filePath );
				
				fragment = PageFragment.newInstance( filePath );
			}
	
			return fragment;
		}


		@Override
		public void onClick(View v) {
			// indexOfChild returns -1 for a view outside the group, and such a click is ignored.
			int index = this.buttonGroup.indexOfChild( v );
			if( index >= 0 ) {
				this.pager.setCurrentItem( index );
			}
		}
		
	}

	
	
	// Page fragment
	public static class PageFragment extends Fragment {
		
		public static PageFragment newInstance( String filePath ) {
			PageFragment fragment = null;	

			Bundle args = new Bundle();
			// The path travels in the arguments rather than in a field, so it is available again
			// when the framework recreates the fragment.
			args.putString( "url", filePath );

			fragment = new PageFragment();
			fragment.setArguments( args );
			
			return fragment;
		}


		// Creates the fragment's view
		@Override
		public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
		) {
			Bundle arguments = this.getArguments();
			// Missing arguments give a null path, which is passed to loadUrl as it is.
			String filePath = arguments == null ? null : arguments.getString( "url" );

			WebView webView = new WebView( this.getActivity() );
			
			webView.loadUrl( filePath );
			TApplication.logMessage( "Create page " + filePath );
			
			return webView;
		}
	}

	
	
	// Wait fragment
	public static class WaitFragment extends Fragment {

		// Creates the fragment's view
		@Override
		public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
		) {
			View waitView = inflater.inflate( R.layout.commons_welcome_wait, container, false );

 			WelcomeActivity welcomeActivity = (WelcomeActivity) this.getActivity();
			if( welcomeActivity != null ) {
				if( welcomeActivity.backupFinished ) {
					// INVISIBLE hides the wait content but keeps its space; the check runs only
					// when the view is created, so a backup that finishes later does not change
					// it.
					waitView.setVisibility( View.INVISIBLE );
				}
			}

			return waitView;
		}
	}
}
