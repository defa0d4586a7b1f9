/*
 * Lets the user edit either side of one flashcard in a single text box, writing the text back to
 * the card whenever the side flips, the user swipes or navigates, or state is saved. onCreate
 * resolves the deck and card from intent extras, or builds a new card, optionally filled from the
 * deck's template. It then routes touches on the text box to a swipe detector and a pinch
 * detector. Swipes flip the side, delete the card or start a new one, and a double tap saves and
 * hands a result back. The text scale is shared through the "webscale" preference. Image insertion
 * copies the picked file on a worker thread and inserts a markup tag through the UI handler.
 */
package com.prilevio.android.flashcards2;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Implements both callback interfaces so the swipe detector and DeckDbHelper report gestures and
 * database changes back to this activity.
 */
public class EditCard extends Activity implements OnSwipeTouchListener.OnSwipeTouch, DeckDbHelper.DeckShare {
	DisplayMetrics dm;
	Deck myDeck;
	FlashCard myCard;
	/**
	 * True while the back side is shown; it decides which side loadDisplay shows and which side
	 * updateCard writes.
	 */
	boolean isFlipped=false;
	/**
	 * Set when the title changes or cards are added, deleted or renamed; onDoubleTap then returns
	 * RESULT_OK with the card ids instead of RESULT_CANCELED.
	 */
	boolean needsReload = false;
	/**
	 * True when no card id was given or the id did not resolve; it enables templates in onCreate
	 * and makes onDoubleTap open ShowCard directly.
	 */
	boolean openedToNewCard = false;
	DeckDbHelper dbh;
	EditText myEditText;
	ActionBar bar;
	/**
	 * Static, and reassigned by every onCreate; it is read for the "scrollonly" swipe setting and
	 * the "webscale" text scale.
	 */
	static SharedPreferences sharedPreferences;
	private Handler messageHandler = new Handler();
	
	private int imageResult=2;
	/**
	 * Set just before the image chooser starts, and used as the image source when the result comes
	 * from a camera.
	 */
	private Uri outputFileUri;

	private ScaleGestureDetector mScaleDetector;
	private float mScaleFactor = 1.f;
	/**
	 * Last committed scale; updateScale restores it when a pinch turns out to be part of a
	 * two-finger swipe.
	 */
	private float lastScale = 1.f;
	private boolean twoFingerSwipe=false;
	 
	// 2-Fingers gestures (zoom/font-size)
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scales only while the swipe detector counts exactly two pointers; otherwise it
			// returns false and the gesture is left unconsumed.
			if(EditCard.this.detector.buttonCount == 2) {
				float oldScale=mScaleFactor;
	            mScaleFactor *= detector.getScaleFactor();
	            // Clamped to 0.3 to 10. For example, 9 times a detector factor of 1.2 gives 10.8,
	            // which is clamped to 10, giving a text size of 160.
	            mScaleFactor = Math.max(0.3f, Math.min(mScaleFactor, 10.0f));
	            myEditText.setTextSize(mScaleFactor * 16);
	    		// A change in scale cancels any pending commit, so updateScale runs once, 500 ms after
	    		// the last actual change in scale.
	            if(oldScale != mScaleFactor)  {
	            	messageHandler.removeCallbacks(updateScale);
	            	messageHandler.postDelayed(updateScale, 500);
	    			twoFingerSwipe=false;			// NULLs 2-finger-swipe if scale-updates are going on
	            }
	    		return true;
	        }
		return false;
		}
	}
	 
	private Runnable updateScale = new Runnable() {
		// Runs 500 ms after the last scale change. If a two-finger swipe was flagged since then,
		// the pinch is treated as accidental and the scale reverts to lastScale; otherwise the
		// current scale becomes the new committed value.
		public void run() {
			if(twoFingerSwipe) {
				twoFingerSwipe=false;
				mScaleFactor = lastScale;
	            myEditText.setTextSize(mScaleFactor * 16);
			} else {
				lastScale=mScaleFactor;
			}
		}
	};
	
	// Runs r on the UI handler after the given delay
	public void post(Runnable r,int delay) {
		messageHandler.postDelayed(r,delay);
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		ThemeAdjuster ta=new ThemeAdjuster(this,sharedPreferences);
		getWindow().setBackgroundDrawable(ta.transparent());
		setContentView(R.layout.edit_card);

		// The extras must be present, and "deckid" must parse as an int, or this fails before any
		// view is set up.
		Bundle extras = getIntent().getExtras();
		String deckID = extras.getString("deckid");
		String cardID = extras.getString("cardid");
		String flip=extras.getString("flipped");
		// Any non-null "flipped" extra, whatever its value, opens the editor on the back side.
		if(flip!=null) { isFlipped=true; }
		int decknumber = Integer.valueOf(deckID);

		dbh=new DeckDbHelper(this,this);
		myDeck=Deck.findDeck(decknumber);
		
		// KEEP EDITING OFF VIRTUAL DECKS
		if(myDeck.isVirtual()) {
			displayError("Sorry, editing of virtual decks is not yet supported!");
			finish();
		} else {
			// Created before the touch listener below, which uses it on every event.
			detector = new OnSwipeTouchListener(this,this);
			if(cardID != null) {
				myCard=FlashCard.findCard(Integer.parseInt(cardID));
				// An id that finds no card falls back to a fresh card and counts as a new-card
				// session.
				if(myCard == null) {
					myCard = new FlashCard(myDeck);
					openedToNewCard=true;					
				}
			} else { 
				openedToNewCard=true;
				myCard = new FlashCard(myDeck);
			}
			
			myEditText = (EditText)findViewById(R.id.editText);
			//
			// TEMPLATES
			//
			String preload = extras.getString("preload");
			// Check for template (only if part of us new card)
			if(myDeck.template()!= null && myDeck.template().compareTo("None") != 0 && openedToNewCard) {
				FlashCard template = FlashCard.findCard(myDeck.template());
					myCard = new FlashCard(myDeck);
				if(template!= null) {
					myCard.setFront(template.front());
					myCard.setBack(template.back());
				}
				// Each "====" token followed by word characters is replaced by the preload text,
				// or removed when there is none. For example, a front of "====Word\nmeaning" with
				// preload "cat" becomes "cat\nmeaning"; quoteReplacement keeps any $ or \ in the
				// preload literal.
				if(preload != null && myCard.front() != null) {
					myCard.setFront(myCard.front().replaceAll("====\\w+", Matcher.quoteReplacement(preload)));
				} else if(myCard.front() != null) {
					myCard.setFront(myCard.front().replaceAll("====\\w+", ""));
				}
			} else if(preload != null && openedToNewCard) {
				myCard.setFront(preload);
			}
	        bar = getActionBar();
			if(bar != null) {
		        bar.setDisplayShowTitleEnabled(true);
				bar.setTitle(myDeck.name());
				bar.setBackgroundDrawable(ta.tbGradient());
			}
			loadDisplay();	
			// GET TOUCHES ONLY FROM EDIT TEXT
			myEditText.setOnTouchListener(new View.OnTouchListener() {
		       // Returns false so the EditText still handles the event for cursor placement and
		       // scrolling; the pinch detector is fed only while two pointers are down.
		       public boolean onTouch(View v, MotionEvent event) {
		    	   if(detector.buttonCount == 2) {
		    		   mScaleDetector.onTouchEvent(event);
		    	   }
					detector.setTarget(myEditText);
		    	   detector.onTouchEvent(event);
		           return false;
		       }
		    });

			// Text-Sizing
			dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// onResume, which runs after onCreate, sets the size again to 16 times the stored
			// scale.
			mScaleFactor=sharedPreferences.getFloat("webscale", 1);
	        myEditText.setTextSize(6 * mScaleFactor);
	        mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
		}
	}	

	/**
	 * Shows the side chosen by isFlipped. The subtitle is either the new-card label or the card
	 * title split out of camel case.
	 */
	public void loadDisplay() {
		if(isFlipped) {
			myEditText.setHint("Edit The Back Of The Card\nSwipe UP/DOWN to go back to the front");
		    myEditText.setText(myCard.back());
		} else {
			myEditText.setHint("Edit The Front Of The Card\nSwipe UP/DOWN to edit the back");
		    myEditText.setText(myCard.front());
		}
		if(bar != null) {
			if(myCard.isNewCard())
				bar.setSubtitle("Create New FlashCard");
			else
				bar.setSubtitle(wikiformatter.fromCamelCase(myCard.title()));
		}	 
	} 

	public void updateCard() {
		// The old title is kept so a change can be detected. wikiformatter.checkTitle sees the
		// edited text before it is stored, and a title that differs, or that appears for the first
		// time, sets needsReload. The card is then saved with update(true).
		String oldTitle = myCard.title();
		String text=myEditText.getText().toString();
		wikiformatter.checkTitle(myCard,text);
		if(isFlipped) {
			myCard.setBack(text);
		} else {
			myCard.setFront(text);
		}
		if((oldTitle != null && oldTitle.compareTo(myCard.title()) != 0) || 
				(oldTitle == null && myCard.title() != null)) {
			needsReload=true;
		}
		myCard.update(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
	    super.onSaveInstanceState(state);
	    Log.d("EditDeck","onSaveInstanceState");
		// Get Current UI Content
		if(myCard != null) {
			updateCard();
		}
	    
	    // Save Important State
        state.putString("deck", myDeck.name());
        state.putLong("deckid", myDeck._id());
        state.putLong("cardid", myCard._id());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle b) {
		// Falls back to the help deck when the state has no deck id.
		myDeck=Deck.findDeck(b.getLong("deckid",DeckDbHelper.DECK_HELP));
		// A missing "cardid" reads as 0. loadDisplay then redraws the text from the restored card.
		myCard = FlashCard.findCard(b.getLong("cardid"));
	    loadDisplay();	
	}
	
	@Override
	public boolean onNavigateUp() {
	    // Saves the text, then reuses the double-tap path, which saves again, sets the result and
	    // finishes.
	    updateCard();
	    onDoubleTap(null,1);
	    saveScale();
	    return super.onNavigateUp();
	}
	
	@Override
	public void onBackPressed() {
		saveScale();
	    super.onBackPressed();
	}

	@Override
	public void onPause() {
		// The detector is paused and the scale is saved; onResume restarts the detector and
		// reloads the scale, so a scale saved elsewhere under "webscale" is picked up.
		detector.pause();
	    saveScale();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		detector.start();
		mScaleFactor=sharedPreferences.getFloat("webscale", 1);
        myEditText.setTextSize(mScaleFactor * 16);
	}
	
	private void saveScale() {
		// Save Web-Scale 
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putFloat("webscale", mScaleFactor);
		// apply() writes the preference asynchronously and does not report failure.
		editor.apply();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_card, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			Intent intent = new Intent(EditCard.this, SettingsActivity.class);
			// Uses request code 0; onActivityResult acts only on imageResult, so the result from
			// settings is ignored.
			startActivityForResult(intent,0,null);
			return true;
		} else if (id == R.id.action_clear) { 
			// Text under 2 characters is reloaded from the card (or given a
			// default title); anything longer is cleared
			String current=myEditText.getText().toString();
			// For example, an empty box is refilled from the card's current side; if that side is
			// also shorter than 2 characters, the box gets "====" plus the card's default title.
			if (current.length() < 2) {
				loadDisplay();
				if(myEditText.getText().toString().length() < 2) {
					myEditText.setText("===="+myCard.defaultTitle());
				}
			} else { 
				myEditText.setText("");
			}
		} else if (id == R.id.action_fmthelp) {
			// Saves the edits before the help deck's "WikiMarkup" card is shown.
			updateCard();
			Intent intent = new Intent(EditCard.this, ShowCard.class);
			intent.putExtra("deckid", String.valueOf(DeckDbHelper.DECK_HELP));
			intent.putExtra("title","WikiMarkup");
			startActivity(intent);
		} else if (id == R.id.action_rename) {
			renameCard();
		} else if(id == R.id.action_image) {
			// The cursor position is kept in a static field, because the image arrives later and
			// is inserted by updateText.
			insertionPoint=myEditText.getSelectionStart();
			openImageIntent();
		}
		
		// Every branch falls through to the superclass call, so its return value is what the menu
		// receives.
		return super.onOptionsItemSelected(item);
	}
	
	public void renameCard() {
		class RenameDialog implements DialogInterface.OnClickListener {
			public Activity activity;
			public CustomTextBox renameBox;
			
			public RenameDialog(Activity act,String title,String text,String button) {
				activity=act;
				renameBox=new CustomTextBox(activity,title,text,button,this,null);
			}
			public void show() {
				renameBox.show();
			}
			public void onClick(DialogInterface di, int i) {
				// The old title is resolved in order from the card's title, then a title checked
				// from the edited text, then the default title, so there is always something to
				// search for.
				String oldTitle=myCard.title();
				// WE AUTO-RENAME THE CARD [ALWAYS] (it's why you clicked the action)
				// FIRST CONFIRM TITLE IS DEFINED
				if(oldTitle == null) {
					wikiformatter.checkTitle(myCard,myEditText.getText().toString());
					oldTitle=myCard.title();
				}
				if(oldTitle == null) {
					oldTitle=myCard.defaultTitle();
				}
	
				// Replacement is plain text, not a regex, and replaces every occurrence on both
				// sides of this card and of each card found below.
				String newTitle=renameBox.editbox.getText().toString();
				// UPDATE MYCARD TEXT 
				if(myCard.front() != null)
					myCard.setFront(myCard.front().replace(oldTitle,newTitle));
				if(myCard.back() != null)
					myCard.setBack(myCard.back().replace(oldTitle,newTitle));
				
				// NOW FIND OTHER CARDS & UPDATE THEM
				Cursor c=dbh.findInCard(oldTitle);
				// The loop reads the current row before moveToNext, so it relies on findInCard
				// returning a cursor already positioned on its first row; an empty cursor is
				// skipped.
				if(!c.isAfterLast()) do {
					FlashCard temp = new FlashCard(c);
					if(temp.front() != null)
						temp.setFront(temp.front().replace(oldTitle,newTitle));
					if(temp.back() != null)
						temp.setBack(temp.back().replace(oldTitle,newTitle));
					temp.update(false);
				} while(c.moveToNext());
				c.close();

				// REFRESH EVERYTHING JUST IN CASE
				loadDisplay();
				// OTHER only sets needsReload, so the caller reloads on return; loadDisplay above
				// has already shown the renamed text.
				EditCard.this.dataChanged(DeckDbHelper.dbOperation.OTHER);
			}
		}
		RenameDialog dialog = new RenameDialog(this,"Rename","This feature lets you intelligently rename the"+" card.  You can change the title in wikiformatting manually, but this option will find all links to the current card and "+"change all references globally.\n\nSet the new title to:\n","Rename");
		dialog.show();
	}
	
	OnSwipeTouchListener detector;
	
	@Override
	public boolean onScroll(View v, int count, MotionEvent e, MotionEvent me, float distx, float disty) { return false; }

	@Override
	public boolean onSwipe(View v, int fingers, int direction, float velocity) { 
		boolean handled=true;
		
		boolean twofingerscroll=sharedPreferences.getBoolean("scrollonly",false);
		switch (direction) {
		case OnSwipeTouchListener.SWIPE_UP:
			if(fingers>1 || !twofingerscroll) {
				if(fingers == 2 ) {
					twoFingerSwipe=true;
				}
				flipcard();
			} else {
				handled = false;
			}
			break;
		case OnSwipeTouchListener.SWIPE_DOWN:
			if(fingers>1 || !twofingerscroll) {
				if(fingers == 2) {
					twoFingerSwipe=true;
				}
				flipcard();
			} else {
				handled = false;
			}
			break;
		case OnSwipeTouchListener.SWIPE_LEFT:
			// Two-finger horizontal swipes are left unhandled; they only cancel the pinch scale.
			if(fingers>1) {
				twoFingerSwipe=true;
				handled = false;
				break;
			}
			// If this is a blank card - the undo just takes us to the main screen
			if(!myCard.isNewCard()){
				myCard.delete();
			} else {
				this.dataChanged(DeckDbHelper.dbOperation.DEL);
			}
			break;
		case OnSwipeTouchListener.SWIPE_RIGHT:
			if(fingers>1) {
				twoFingerSwipe=true;
				handled = false;
				break;
			}
			// Start New Card In This Deck
		    updateCard();
			myCard = new FlashCard(myDeck);
			isFlipped=false;
			if(myDeck.template()!= null) {
				// TRY FINDING TEMPLATE FILE(s)
				FlashCard template = FlashCard.findCard(myDeck.template());
				myCard = new FlashCard(myDeck);
				if(template != null) {
					myCard.setFront(template.front());
					myCard.setBack(template.back());
				}
				if(myCard.front() != null)
					// We do not copy over ==== title templates when swiping
					myCard.setFront(myCard.front().replaceAll("====\\w+",""));
			} 
			loadDisplay();
			break;
		default:
			break;
		}
		
		return handled;
	}
	
	private void flipcard() {
		// Saving before the toggle stores the text on the side it was typed on; reversing the
		// order would write it to the other side.
		updateCard();
		isFlipped=!isFlipped;
		loadDisplay();				
	}
	
	@Override
	public void onDoubleTap(View v, int count) {
		// Save Card
	    updateCard();
		// Close Edit-Card View - Go back To Showing This Card
		// CHECK openedToNewCard & jump directly to viewing this card since
		// this is a new card
		saveScale();
		if(openedToNewCard) {
			myDeck.update(false);
			Intent intent = new Intent(EditCard.this, ShowCard.class);
			intent.putExtra("deckid", String.valueOf(myDeck._id()));
			intent.putExtra("cardid", String.valueOf(myCard._id()));
			intent.putExtra("title",myCard.title());
			startActivityForResult(intent,1);
		} else if(needsReload) {
			myDeck.update(false);
			Intent result=new Intent(EditCard.this, ShowCard.class);
			result.putExtra("deckid", String.valueOf(myDeck._id()));
			result.putExtra("cardid", String.valueOf(myCard._id()));
			result.putExtra("title",myCard.title());
			setResult(RESULT_OK,result);
		} else {
			Intent result=new Intent();
			setResult(RESULT_CANCELED,result);
		}
	    finish();
	}
	
	@Override
	public void select(View v) { }

	@Override
	public void unselect(View v) { }

	@Override
	public void onLongPress(View v) { }
	@Override
	public void feedback(View v) { }
	
	@Override
	public void displayError(final String errorText) {
		// Posted through the UI handler so it can be called from the image-copy thread.
		Runnable doDisplayError =	new Runnable() {
			public void run() {
	  	        Toast baloon = Toast.makeText(getApplicationContext(),errorText,Toast.LENGTH_LONG);
	  	        baloon.show();
			}
		};
		messageHandler.post(doDisplayError);
	}
	
	// MUST bring up keyboard
	@Override
	public void onClick(View v,int count) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(myEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void dataChanged(DeckDbHelper.dbOperation op) {
		if(op == DeckDbHelper.dbOperation.DEL) {
			needsReload=true;
			if(myDeck.count() > 0) {
				myDeck.setCount(myDeck.count()-1);
				myDeck.update(false);
			}
			Intent result=new Intent();
			setResult(RESULT_OK,result);
	        finish();
		} else {
			if(op == DeckDbHelper.dbOperation.ADD) {
				needsReload=true;
				myDeck.setCount(myDeck.count()+1);
				myDeck.update(false);
			}
			if(op == DeckDbHelper.dbOperation.OTHER) {
				needsReload=true;
			} else {
				loadDisplay();
			}
		}
	}

	private void openImageIntent() {
		// Determine Uri of camera image to  save.
		File root = new File(styles.FimgPath);
		// Camera shots are named cam plus the current milliseconds and go under styles.FimgPath.
		String fname="cam"+System.currentTimeMillis()+".jpg";
		File sdImageMainDirectory = new File(root, fname);
		outputFileUri = Uri.fromFile(sdImageMainDirectory);

		// Camera.
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		// Each camera app found gets its own explicit capture intent with EXTRA_OUTPUT. The
		// gallery picker is the chooser's main intent, and the cameras are added as extra entries.
		for(ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents.add(intent);
		}
		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

		startActivityForResult(chooserIntent, imageResult);
	}

	/**
	 * Static fields shared by all instances: they are written by the menu handler and the worker
	 * thread and read by updateText on the UI thread.
	 */
	private static StringBuilder textToInsert=null;
	private static int insertionPoint=0;
	private Runnable updateText = new Runnable() {
		public void run() {
			Editable str = myEditText.getText();
			str.insert(insertionPoint, textToInsert);
       }
	};
	
	@Override
	protected void onActivityResult(int req, int res, Intent result) {
		// A null result, or an IMAGE_CAPTURE action, means the camera, which wrote to
		// outputFileUri; otherwise the picked item's data URI is used.
		if(res == RESULT_OK && req == imageResult) {			
	        boolean isCamera=false;
	        if(result == null) {
	            isCamera = true;
	        } else {
	            String action = result.getAction();
	            if(action == null) {
	                isCamera = false;
	            } else {
	                isCamera = (action.equals(MediaStore.ACTION_IMAGE_CAPTURE));
	            }
	        }
	        final Uri uri=isCamera?outputFileUri : (result==null?null:result.getData());
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// A null uri makes getPath throw, which lands in the catch and appears as
						// a toast.
						String filename = uri.getPath();
						if(filename != null && filename.contains("/")) {
							filename=filename.substring(filename.lastIndexOf("/")+1);
						}
						if(filename == null) {
							filename="cam"+System.currentTimeMillis()+".jpg";
						}
						InputStream is = getContentResolver().openInputStream(uri);
						String fullpath=uri.getPath();
						String relpath="/"+filename;
						// An image outside FimgPath is copied there under its own file name. For
						// example, /x/pic.jpg is copied to FimgPath/pic.jpg and yields [img
						// "img/pic.jpg" fit:1]. An image already inside is referenced by its path
						// with FimgPath removed, and that removal uses replaceAll, which treats
						// FimgPath as a regex.
						if(!fullpath.contains(styles.FimgPath)) {
							displayError("Copying this image");
							DeckDbHelper.CopyStream(EditCard.this,is,styles.FimgPath+relpath);
						} else {
							relpath=fullpath.replaceAll(styles.FimgPath, "");
							is.close();
						}
						textToInsert =new StringBuilder();
						textToInsert.append("[img \"img").append(relpath).append("\" fit:1]");
						// The tag is inserted on the UI thread through the handler, because the
						// EditText must not be changed from this worker thread.
						messageHandler.post(updateText);
			        } catch(Exception err) {
			        	displayError(err.toString());
			        }
				}
			}).start();
		}
	}
}
