/*
 * Screen for writing a short story, prefilled from the clipboard, with a live character counter
 * against a 255-character limit. On send, the trimmed text is kept in the shared queue from
 * CachedObjects under a new id and posted to the server by an AsyncTask that tries up to twice. A
 * progress dialog held by the activity and shown by the task covers the screen meanwhile. Success,
 * the back button and the back handler all return to TokenList_Activity and finish this screen.
 * The queue is loaded in onCreate and saved again in onPause.
 */
package com.bradarix.client3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarix.client3.util.RestTemplateUtil;
import com.bradarix.client3.util.Utils;

public class SendShareActivity extends Activity {
	
	private Context m_context; 
	// ref to input
    private EditText m_tokenDataView = null;
    private TextView m_lengthText = null;
    
    /**
     * Upper bound shown in the counter; sendStory accepts only lengths strictly below it, so at
     * most 254 characters.
     */
    final int MAX_LENGTH = 255;

    // progress shown while sending the story
    ProgressDialog dialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_share);

		m_context = this;
		// Loads stored stories into the queue before any send can add to it; onPause writes them
		// back.
		CachedObjects.getIntf().loadStoryToQueue();
		
        inflateUI();

	}

    private void inflateUI() {
    	
    	Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		// Views are looked up only once; later calls reuse the cached references.
		if (m_tokenDataView == null)
            m_tokenDataView = (EditText) findViewById(R.id.editText_importToken);
		if (m_lengthText == null)
			m_lengthText = (TextView) findViewById(R.id.textView_rsaBar_length);
		
        // prefill the input with the clipboard text
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Any exception while reading the clipboard, such as a missing clip, is swallowed
                // and leaves the field as the layout set it.
                String clipText = clipboard.getText().toString();
                if (!Utils.isStringEmpty(clipText)) {
                	m_tokenDataView.setText(clipText);
                	// Selecting all lets the user type over a prefilled clip in one step.
                	m_tokenDataView.selectAll();
                	setLengthText();
                }
            }
        } catch(Exception pe) {
        }

        m_tokenDataView.setOnTouchListener(new OnTouchListener() {
        	
        	/*
        	 *  keep the parent from intercepting touches until the finger is lifted.
        	 */        	
			public boolean onTouch(View v, MotionEvent event) {
        		if (v.getId() == R.id.editText_importToken) {
        			
        			// Stops an enclosing scrolling parent from taking over the gesture so the
        			// field can scroll its own text; interception is allowed again on ACTION_UP.
        			v.getParent().requestDisallowInterceptTouchEvent(true);
        			
        			switch (event.getAction() & MotionEvent.ACTION_MASK){
    		        case MotionEvent.ACTION_UP:
    		            v.getParent().requestDisallowInterceptTouchEvent(false);
    		            break;
        			}
            	}
            	// Returning false leaves the event to the EditText's own handling, so cursor
            	// placement and selection still work.
            	return false;
        	}
    	});

        
        m_tokenDataView.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
						// The counter refreshes on every edit, including the rewrite done by
						// getTokenDataFromUi.
						setLengthText();
			}

			public void afterTextChanged(Editable s) {
			}
        
        });

        resetFocus();
    }
    
    private void setLengthText() {
    	// Counts characters of the raw field text, so leading and trailing spaces are counted
    	// until a send trims them.
    	m_lengthText.setText(String.valueOf(m_tokenDataView.getText().toString().length()) + " of " + MAX_LENGTH);
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Called from inflateUI and here so the keyboard is requested again whenever the screen
    	// returns to the foreground.
    	resetFocus();
	}

    
    private void resetFocus() {
        final EditText tokenDataView = (EditText) findViewById(R.id.editText_importToken);
        tokenDataView.requestFocus();

        // The 200 ms delay gives the field time to take focus before the keyboard is requested.
        tokenDataView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline.
                keyboard.showSoftInput(tokenDataView, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }


    
    public void sendStory(View v) {

    	String cleanTokenData = getTokenDataFromUi();
    	
    	// Accepts 5 to 254 characters after trimming; for example 4 characters gives the too-short
    	// message and 255 the too-long one.
    	if (cleanTokenData.length() > 4 && cleanTokenData.length() < MAX_LENGTH) {
    		
    		// queue the story under the id below the last one sent
    		int count = CachedObjects.getIntf().getLastSendCount() - 1;
    		
    		// keep the story in the queue
    		CachedObjects.getIntf().keepStoryInQueue(String.valueOf(count), cleanTokenData);
    		// Ids count downward from the saved value: with 0 saved, the story is kept under "-1"
    		// and -1 is saved, so the next send uses "-2".
    		CachedObjects.getIntf().saveLastSendCount(count);
    		
    		// send it to server
    		PerformImportTask sendTask = new PerformImportTask(m_context);
    		sendTask.setContent(cleanTokenData);
        	
        	// The constructor has already shown the dialog; execute runs onPreExecute on the UI
        	// thread, then the send off it.
        	sendTask.execute();
    		
    	} else {
    		String msg = "";
    		if (cleanTokenData.length() > 4)
    			msg = m_context.getResources().getString(R.string.story_too_long);
    		else
    			msg = m_context.getResources().getString(R.string.story_too_short);
    		
    		Utils.showToast(m_context, msg, Toast.LENGTH_LONG, true);
    	}
    }

    private class PerformImportTask extends AsyncTask<Void, String, Void> {

        /**
         * Single-element array holding the error text from the last server call; empty or null
         * means the send succeeded.
         */
        private String[] error = new String[1];
        private Context context; // context to keep the show in
        private String content = null;

        public PerformImportTask(Context cxt) {
        	this.context = cxt;
        	
        	// The dialog lives in the activity field, so it is created on the first send and
        	// reused by later tasks.
        	if (dialog == null) {
        		dialog = new ProgressDialog(this.context);
        	}
        	dialog.show();
        	
        }
        
        @Override
        protected void onPreExecute() {
            // prompt saying "loading..."
        	String msg1 = m_context.getResources().getString(R.string.wait_title);
        	String msg2 = m_context.getResources().getString(R.string.wait_message);
        	// Title and message are set here because the constructor shows the dialog without
        	// text.
        	dialog.setTitle(msg1);
        	dialog.setMessage(msg2);
    		dialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
        	
        	// The first attempt always runs; a second runs only if the first returned an error,
        	// since the loop stops once i exceeds 2. A 1000 ms pause follows only the second
        	// attempt.
        	int times = 2;
        	
            // send once, and retry while it failed and attempts remain
            for (int i = 1; (i == 1 || (!Utils.isStringEmpty(error[0]) && (i <= times)) ); i++) {
            	
            	// Each attempt overwrites the error, so onPostExecute sees the result of the last
            	// try.
            	error[0] = RestTemplateUtil.sendStory(this.content, false);
                
                if (i > 1) {
                    try {
                       Thread.sleep(1000);
                    }
                    catch ( InterruptedException e ) {
                    	Log.d("audit", "send again");
                    }
                }
            }

            return null; 
        }

        @Override
        protected void onPostExecute(Void v) {
        	
        	// The dialog is closed before the outcome is reported either way.
        	dismissProgressDialog();

            if (Utils.isStringEmpty(error[0])) {
					
            	String msg = m_context.getResources().getString(R.string.send_story_success);
            	Utils.showToast(this.context, msg, Toast.LENGTH_LONG, true);
            	
            	// Only a successful send leaves this screen; on failure the user stays with the
            	// text still in the field.
            	startTokenListActivity();
            	
            } else {
            	String msg = m_context.getResources().getString(R.string.send_story_failed);
            	Utils.showToast(this.context, msg, Toast.LENGTH_LONG, false);
            }
        }
        
    	public void setContent(String content) {
    		this.content = content;
    	}

    }
    
    /**
     * A placeholder fragment containing a simple view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_ad, container, false);
            return rootView;
        }
    }



    @Override
    protected void onDestroy() {
    	// Closing the dialog here keeps it from outliving the activity if a send is still running.
    	dismissProgressDialog();
    	super.onDestroy();
    }
    
	private void dismissProgressDialog() {
		// Guarded so it can be called from both onPostExecute and onDestroy; exceptions from
		// dismissing, such as when the window is already gone, are ignored.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (final Exception e) {
			}
		}
	}

    
    /**
     * Same exit as the back button.
     */
    public void back(View v) {
		startTokenListActivity();
	}

    private String getTokenDataFromUi() {
        String retTokenData = "";
        if (m_tokenDataView.getText() != null) {
                retTokenData = m_tokenDataView.getText().toString().trim();
                // Writes the trimmed text back so the field and counter match what is sent.
                m_tokenDataView.setText(retTokenData);
        }
        return retTokenData;
    }
    
    @Override
    public void onBackPressed() {
    	// Back goes through the same route as a successful send instead of the default finish.
    	startTokenListActivity();
    }

    @Override
	public void onPause() {
		super.onPause();
		// Persists the queue, including any story kept by sendStory, each time the screen leaves
		// the foreground.
		CachedObjects.getIntf().saveStoryFromQueue();
	}

    private void startTokenListActivity() {
    	Intent i = new Intent(this, TokenList_Activity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing list instance and drops activities above
        // it, and finish removes this screen as well.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(i);
        finish();
    }
}
