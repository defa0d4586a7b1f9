package com.prilevio.android.flashcards2;

import android.app.Activity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns raw touches into card gestures for one target view. Two-finger events are handled here
 * with a VelocityTracker. All other events go to a GestureDetector, which calls back into this
 * class.
 */
public class OnSwipeTouchListener extends GestureDetector.SimpleOnGestureListener {
	/*
	 * provide mechanism to support simultaneous touch event and gestures
	 * Default mode (MODE_TRANSPARENT) = does not consume the event if it is a 
	 * gesture event.
	 * Solid Mode (MODE_SOLID) = never allow touch event to reach cards.
	 * Dynamic mode (MODE_DYNAMIC) = assume any Up event is unique and allow it 
	 * to reach cards, other up events will consume event.
	 */
	public static final int MODE_TRANSPARENT = 0;
	public static final int MODE_SOLID = 1;
	public static final int MODE_DYNAMIC = 2;
	/**
	 * Negative so it cannot match any MotionEvent action constant. onSingleTapConfirmed stamps it
	 * on the event it re-dispatches in dynamic mode; onTouchEvent sees its masked value.
	 */
	private static final int ACTION_FAKE = -13; // action to send to trigger single tap
	// Available swipe actions
	public static final int SWIPE_ABORT = 0; 
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;
	/**
	 * Static, so it is shared by every instance; each constructor overwrites both limits with the
	 * values for its own context.
	 */
	public static  int maxVelocity = 0; // set in constructor via ViewConfiguration	
	public static int minVelocity = 0; // set in constructor via ViewConfiguration
	
	private GestureDetector detector; // Detector object
	private Activity context; // activity making use of this class
	private OnSwipeTouch listener; // listener set by caller
	private View WantsToOpen; // which view to act upon
	// minimum travel distances for a swipe to be reported
	private int swipe_Min_XDistance = 250; 
	/**
	 * These are raw pixel distances, not scaled for screen density.
	 */
	private int swipe_Min_YDistance = 450;
	private boolean paused = false; // set to true to leave all actions off stack
	private MotionEvent lastEvent; // used when dealing with multiple events
	private int mode = MODE_TRANSPARENT; // default mode
	public int buttonCount = 0; // monitor how many fingers on screen
	// Velocity Tracker for figuring out velocity scroll
	private VelocityTracker mVelocityTracker = null;
	
	// construct the object and store the context used by the caller
	public OnSwipeTouchListener(Activity context, OnSwipeTouch sgl) {
		this.context = context;
		// With a null handler the detector posts its timed callbacks on the constructing thread's
		// looper, so build this on the UI thread.
		detector = new GestureDetector(context, this, null, false);
		listener = sgl;
		
		// get default velocity from device
		minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		maxVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
	}
	
	// target view is set once we determine where the up action occurred
	public void setTarget(View v) {
		WantsToOpen = v;
	}
	
	// set modes
	public void setTransparent() {
		mode = MODE_TRANSPARENT;
	}
	
	public void setSolidMode() {
		mode = MODE_SOLID;
	}
	
	public void setDynamicMode() {
		mode = MODE_DYNAMIC;
	}
	
	public int getMode() {
		return mode;
	}
	
	// prevent gestures from activity paused is true
	public void pause() {
		paused = true;
	}

	// allow gestures again
	public void start() {
		paused = false;
	}

	// Overriden touch event listener
	public boolean onTouchEvent(MotionEvent event) {
		if (paused) {
			// if touch is disabled, ignore the event
			return false;
		}
		
		float velocityX = 0;
		float velocityY = 0;
		
		boolean foundgesture = false;
		buttonCount = event.getPointerCount(); // number of fingers down (or up))
		int index = event.getActionIndex(); // the index of the last POINTER up or down
        int action = event.getActionMasked();

		switch(action) {
		// used to propogate nth FINGER down or up
        case MotionEvent.ACTION_POINTER_DOWN:
        	Log.d("TE", "Pointer Down " + buttonCount);
        	// A pointer count of 2 on POINTER_DOWN means the second finger just landed. The
        	// obtained copy keeps the fling's start point after the system reuses the event.
        	if (buttonCount == 2) {
        		// copy the beginning of the fling
        		lastEvent =  MotionEvent.obtain(event);
        		Log.d("TE", "Start X:" + event.getX(index) + " Y:" + event.getY(index));
   		        if (mVelocityTracker == null) {
		            // Retrieve a new VelocityTracker object to watch
		            // the velocity of a motion.
        		    Log.d("TE", "Obtain Tracker");
		            mVelocityTracker = VelocityTracker.obtain();
		        }
   		        else {
   		        	Log.d("TE", "Clearing Tracker");
   		        	mVelocityTracker.clear();
   		        }
   		        
            	// Add a user's movement to the tracker.
   		        mVelocityTracker.addMovement(event);	
        	}
        	// anchor two-finger selection using a single finger tap
        	listener.onClick(WantsToOpen, buttonCount);
        	foundgesture = true;
        	break;

		case MotionEvent.ACTION_SCROLL:
			Log.d("TE", "SCROLL ACTION " + buttonCount);
        	break;
			
       case MotionEvent.ACTION_MOVE: 
        	Log.d("TE", "MOVE ACTION " + buttonCount);
        	// Two-finger moves return here without reaching the detector, so they never also fire
        	// a one-finger scroll.
        	if(buttonCount == 2) {
        		Log.d("TE", "End X:" + event.getX(index) + " Y:" + event.getY(index));
           		mVelocityTracker.addMovement(event);
   		        // The 1000 unit gives pixels per second, the same scale as minVelocity.
   		        mVelocityTracker.computeCurrentVelocity(1000);
   		        velocityX = mVelocityTracker.getXVelocity();
   		        velocityY = mVelocityTracker.getYVelocity();
        		foundgesture = onScroll(lastEvent, event, velocityX, velocityY);
        		return foundgesture;
        	}
        	break;
       
       case MotionEvent.ACTION_POINTER_UP: 
       		Log.d("TE", "ACTION_POINTER_UP " + buttonCount);
       		// The count still includes the finger being lifted, so 2 means dropping from two
       		// fingers to one.
       		if (buttonCount == 2) { // two fingers means it ends now
       			 // 1000 provides pixels per second
    	        // Compute velocity of last motion
       			mVelocityTracker.computeCurrentVelocity(1000);
       			velocityX = mVelocityTracker.getXVelocity();
       			velocityY = mVelocityTracker.getYVelocity();
       			// Check velocity for minimum values to guard against accidental swipe moves
       			if (Math.abs(velocityY) > minVelocity) {
       				foundgesture = onFling(lastEvent, event, velocityX, velocityY);
       			}
       			else if (Math.abs(velocityX) > minVelocity) {
       				foundgesture = onFling(lastEvent, event, velocityX, velocityY);
       			}
       			// The start event and tracker are released here so the next two-finger gesture
       			// starts fresh.
       			Log.d("TE", "Recycling Tracker");
       			// clean up
       			lastEvent.recycle();
       			lastEvent = null;
       			if (mVelocityTracker != null) {
    	            // Return a VelocityTracker object back to be re-used by others.
       				mVelocityTracker.recycle();
       				mVelocityTracker = null;
    	        }
       			
       			return foundgesture;
       		}
       		break;
		}
		
		// process all other event types
		event.setAction(action); // set the action used
		// check if gesture seized the event
		foundgesture = detector.onTouchEvent(event);
		// Runs after the detector, so tap callbacks on this up still see the target. unSelect only
		// schedules the target's release.
		if (action == MotionEvent.ACTION_UP) {
			unSelect(); // unselect view if it is still selected
		}
		
		// Based on mode, tweak the event or return a result on whether it was seized
		if (mode == MODE_SOLID) {
			//	change the action to cancel further handling of the event
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		else if (mode == MODE_DYNAMIC) {
			//	change the action up to allow a regular UP handling to occur
			// this assumes that all Single Tap up events are unique
	        if ((event.getAction() == (ACTION_FAKE & MotionEvent.ACTION_MASK))) { 
				event.setAction(MotionEvent.ACTION_UP);
			}
			else {
				// In dynamic mode, events the detector consumed are cancelled and the rest pass
				// through unchanged.
				if (foundgesture) { // cancel the event
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
		//else do nothing, this is the transparent mode
		
		return foundgesture;
	}
	
	// track velocity and actual direction of move gesture
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null ) {
			// null events can not be processed further
			return false;
		}
		
		boolean result = false;
		boolean retval = false;
		int index = e1.getActionIndex();
		float distanceX = Math.abs(e1.getX(index) - e2.getX(index));
		float distanceY = Math.abs(e1.getY(index) - e2.getY(index));
		Log.d("TE", "onFling " + buttonCount);
		if (WantsToOpen != null) {
			// Both axes are tested independently. For example, dx 300 and dy 500 reports a
			// vertical swipe and then a horizontal one, and the horizontal result decides retval.
			if (distanceY > swipe_Min_YDistance) {
				retval = false;
				if (e1.getY(index) > e2.getY(index)) {
					retval = listener.onSwipe(WantsToOpen, buttonCount, SWIPE_UP, velocityY); // up
				} 
				else {
					retval = listener.onSwipe(WantsToOpen, buttonCount, SWIPE_DOWN, velocityY); // down
				} 
			} 

		 	if (distanceX > swipe_Min_XDistance) {
		 		retval = false;
		 		if (e1.getX(index) > e2.getX(index)) {
		 			retval = listener.onSwipe(WantsToOpen, buttonCount, SWIPE_LEFT, velocityX); // left
		 		} 
		 		else { 
		 			retval = listener.onSwipe(WantsToOpen, buttonCount, SWIPE_RIGHT, velocityX); // right 
		 		} 
		 	}
		 	
		 	// If no swipe was reported or accepted, the move goes to the listener as a scroll,
		 	// with the X minimum as the offset.
		 	if (!retval) {
		 		result = listener.onScroll(WantsToOpen, swipe_Min_XDistance, e1, e2, velocityX, velocityY);
		 	}
		 	else {
		 		result = true;
		 	}
		}
	    return result;
	}
	
	// tap up results in click and feedback
	@Override
	public boolean onSingleTapUp (MotionEvent e) {
		Log.d("TE", "tapUp");
		if (WantsToOpen != null) {
			listener.select(WantsToOpen);
			listener.feedback(WantsToOpen); // give user feedback
		}
	   // Returning false leaves the event unconsumed by the detector.
	   return false;
	}
	
	// double tap notifies the listener and releases the view
	@Override
	public boolean onDoubleTap(MotionEvent arg) {
		Log.d("TE", "doubleTap");
		if (WantsToOpen != null) {
			listener.onDoubleTap(WantsToOpen, arg.getPointerCount());
			// Clearing the target stops later callbacks for this touch from acting on the view.
			WantsToOpen = null;
		}

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent arg) {
		Log.d("TE", "doubleTapEvent");
		return false;
	}

	// double taps causes single tap to be delayed, it will be launched on confirm only
	@Override
	public boolean onSingleTapConfirmed(MotionEvent arg) {
		Log.d("TE", "singleTapConfirmed");

		// Re-dispatch through the activity so views below get the tap, which only becomes certain
		// after the double-tap timeout.
		if (mode == MODE_DYNAMIC) {
			arg.setAction(ACTION_FAKE);
			context.dispatchTouchEvent(arg); // refire event to trigger select of single tap
		}
				
		if (WantsToOpen != null) {
			listener.onClick(WantsToOpen, arg.getPointerCount());
			WantsToOpen = null;
		}

		return false;
	}

	// safe method to unselect
	private void unSelect() {
		Log.d("TE", "unSelect");
		if (WantsToOpen != null) {
			listener.unselect(WantsToOpen);
			dropView(); // remove the view after a short delay
		}
	}
	
	// scroll results in movement notification to the listener
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float vX, float vY) {
		boolean result = false;
		Log.d("TE", "onScroll");
		if (e1 != null && e2 != null) {
			if (WantsToOpen != null) {
				result = listener.onScroll(WantsToOpen, swipe_Min_XDistance, e1, e2, vX, vY);
			}
		}
		else {
			// null events can not be processed further
			result = false;
		}
		
		return result;
	}

	// show press notification to get short time feedback
	@Override
	public void onShowPress(MotionEvent e1) {
		Log.d("TE", "onShowPress");
		if (WantsToOpen != null) {
			listener.select(WantsToOpen);
			listener.feedback(WantsToOpen);
		} 
	}

	// longpress is passed on to the listener
	@Override
	public void onLongPress(MotionEvent e1) {
		Log.d("TE", "onLongPress");
		if (WantsToOpen != null) {
			listener.onLongPress(WantsToOpen);
			WantsToOpen = null; // cant double tap
		} 
	}

	// detector pickup of touch event
	@Override
	public boolean onDown(MotionEvent e1) {
		Log.d("TE", "OnDown " + buttonCount);
		return false;
	}

	// set up a dropview message, this will delay dropping the view
	// so it stays available for a short time after the tap
	private void dropView() {
		Runnable dropView = new Runnable() {
			@Override
			public void run() {
				WantsToOpen = null;
			}
		};

		// The target stays set for 300 ms after the up, so callbacks arriving just after release
		// still find the view.
		listener.post(dropView, 300);
	}

	/*
	 * Interface to allow setting of listening
	 */
	interface OnSwipeTouch {
	  boolean onSwipe(View v, int fingers, int direction, float f);
	  void onDoubleTap(View v, int fingerCount);
	  void onClick(View v, int fingerCount);
	  void onLongPress(View v);
	  boolean onScroll(View v, int offsetY, MotionEvent e1, MotionEvent e2, float vX, float vY);
	  void select(View v);
	  void unselect(View v);
	  void feedback(View v);
	  void post(Runnable task, int delay);
	}
}
