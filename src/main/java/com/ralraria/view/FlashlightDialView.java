/*
 * A custom view that draws a flashlight control made of a vertical on/off switch and a horizontal
 * ten-step strip, and drives a background flashing loop from them. Touch input goes through a
 * GestureDetector: onDown hit-tests the two controls, onScroll moves the strip with scrollBy or
 * the switch with moveDial, and ACTION_UP snaps whichever was dragged. A worker thread from
 * startPlayback reads the shared flags playing and restorePending and sends handler messages or
 * GuardedTasks that turn flashing on, toggle it and restore the light. In screen-light mode,
 * starting and stopping first fade the activity's cover view, and the fade's end sends the real
 * start or restore message. release must be called to end the worker and drop queued messages.
 */
package com.ralraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.ralraria.led.AppConstants;
import com.tormerio.app.alerts.AlertAgent;
import net.vallara.common.config.ConfigStore;
import com.zalrano.ledflashlight.washer.FlashlightActivity;

public class FlashlightDialView extends View implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, View.OnClickListener {
	private PaintFlagsDrawFilter drawFilter;
	private Paint paint;
	private Matrix matrix;
	/**
	 * Set when the switch is on, and read by the worker thread on each pass of its loop; while
	 * true the worker runs its start, wait, toggle, wait cycle.
	 */
	private boolean playing;
	/**
	 * Chooses whether draw paints the lit strip bitmaps over the unlit ones.
	 */
	private boolean showHighlight;
	/**
	 * Set by hitSliderArea or hitTapArea on a touch over the switch; onScroll then routes vertical
	 * movement to moveDial and ACTION_UP settles the switch.
	 */
	private boolean scrollTouched;
	/**
	 * Set by hitScrollArea on a touch over the strip; onScroll then routes horizontal movement to
	 * scrollBy and ACTION_UP calls snapToItem.
	 */
	private boolean sliderTouched;
	/**
	 * Horizontal shift of the strip in unscaled bitmap units; at rest it equals itemIndex *
	 * AppConstants.offsetY.
	 */
	private float scrollOffset;
	/**
	 * Vertical shift of the switch: 0 is the rest (off) end and AppConstants.offsetX the held (on)
	 * end, with offsetX / 2 as the midpoint used for every on/off decision.
	 */
	private float verticalOffset;
	/**
	 * Current strip step from 0 to 9, mirrored into AppConstants.stateDefault, which the worker
	 * uses to choose the flash delay and draw uses to choose the digit.
	 */
	private int itemIndex;
	private float snapThreshold;
	private GestureDetector gestureDetector = null;
	private Handler handler;
	private Thread worker;	
	/**
	 * Makes setBrightness(3) fire once per drag when the strip hits either end; cleared by
	 * snapToItem and on ACTION_UP.
	 */
	private boolean edgeReached;
	/**
	 * Once true, the worker loop exits, GuardedTasks skip their body and the handler ignores every
	 * message.
	 */
	private boolean released;

	/**
	 * One-shot guard: true once moveDial has turned the light on past the midpoint, so later moves
	 * on the same side do not repeat the start.
	 */
	private boolean latched = false;
	/**
	 * The opposite guard to latched: true once the light was turned off, so moving further toward
	 * 0 does not repeat the stop.
	 */
	private boolean atRest = false;
	/**
	 * Marks that a start was issued through beginHold or a tap; settle and the tap-off path use it
	 * with playing to decide whether a restore is needed.
	 */
	private boolean pendingAnimation = false;
	/**
	 * Asks the worker to perform the restore on its next pass while playing is false; the worker
	 * clears it before acting.
	 */
	private boolean restorePending = false;

	/**
	 * Message codes for the handler: START turns flashing on, RECOVER toggles the flash once,
	 * RESTORE turns it off, and the two LCD codes run the cover fade before START or RESTORE.
	 */
	private static final int THREAD_HS_ACTION_START = 0;
	private static final int THREAD_HS_ACTION_RECOVER = 1;
	private static final int THREAD_HS_ACTION_RESTORE = 2;
	private static final int THREAD_HS_ACTION_START_LCD_ANIM = 3;
	private static final int THREAD_HS_ACTION_RESTORE_LCD_ANIM = 4;
	
	/**
	 * Wraps work that the worker posts to the handler so that it does nothing if release ran
	 * between the post and its execution.
	 */
	private abstract class GuardedTask implements Runnable {
		public abstract void execute();

		public void run() {
			if (!released) {
				execute();
			}
		}
	}

	public FlashlightDialView(Context context) {
		super(context);

		setFocusable(true);

		setFocusableInTouchMode(true);

		gestureDetector = new GestureDetector(this);

		gestureDetector.setOnDoubleTapListener(this);

		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		paint = new Paint();
		matrix = new Matrix();
		playing = false;
		restorePending = false;

		// A drag must pass half of one step before snapToItem moves to the next step.
		snapThreshold = AppConstants.offsetY / 2;
		// Restores the strip to the step saved in AppConstants.stateDefault, so a new view shows
		// the last chosen step; e.g. with offsetY 50 and stateDefault 3 the strip starts at 150.
		scrollOffset = AppConstants.offsetY * AppConstants.stateDefault;
		itemIndex = AppConstants.stateDefault;

		// Messages are handled on the thread whose looper this Handler binds to, so the activity
		// calls below run there rather than on the worker thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Messages that were queued before release are dropped here even if
				// removeCallbacksAndMessages did not catch them.
				if (released) {
					return;
				}

				switch (msg.what) {
				// Puts the view in the running state and snaps the switch to its on end; the
				// worker starts the same way for the non-alert case, and the fade-in sends this
				// message when it ends.
				case THREAD_HS_ACTION_START:
					FlashlightActivity.getInstance().setLightVisible(false);
					FlashlightActivity.getInstance().startFlashing();
					playing = true;
					showHighlight = true;
					verticalOffset = AppConstants.offsetX;
					postInvalidate();
					break;
				case THREAD_HS_ACTION_RECOVER:
					FlashlightActivity.getInstance().toggleFlash();
					break;
				// Full stop: shows the rate alert when the config flag is set and screen-light
				// mode is off, then turns the light back on, stops flashing, resets it and returns
				// every flag to the rest state.
				case THREAD_HS_ACTION_RESTORE:
					if (ConfigStore.getBoolean(false, new String[] { "Application", "ShowRateAlertOnClose" })) {
						if (!FlashlightActivity.getInstance().isScreenLightMode()) {
							AlertAgent.showRateAlert();
						}
					}

					FlashlightActivity.getInstance().setLightVisible(true);
					FlashlightActivity.getInstance().stopFlashing();
					FlashlightActivity.getInstance().resetLight();
					showHighlight = false;
					verticalOffset = 0;
					playing = false;
					atRest = true;
					latched = false;
					pendingAnimation = false;
					
					postInvalidate();
					break;
				// Only starts the fade-in; playing is not set until that fade ends and sends
				// THREAD_HS_ACTION_START.
				case THREAD_HS_ACTION_START_LCD_ANIM:
					Log.d("Beacon App","THREAD_HS_ACTION.START_LCD_ANIMATION is entranced ******");
					animateAlpha(true);
					break;
				// Same stop as RESTORE but without resetLight; the state is reset at once and the
				// fade-out then sends RESTORE, which runs the full stop a second time, including
				// resetLight.
				case THREAD_HS_ACTION_RESTORE_LCD_ANIM:
					if (ConfigStore.getBoolean(false, new String[] { "Application", "ShowRateAlertOnClose" })) {
						if (!FlashlightActivity.getInstance().isScreenLightMode()) {
							AlertAgent.showRateAlert();
						}
					}

					FlashlightActivity.getInstance().setLightVisible(true);
					FlashlightActivity.getInstance().stopFlashing();
					showHighlight = false;
					verticalOffset = 0;
					playing = false;
					atRest = true;
					latched = false;
					pendingAnimation = false;
					
					animateAlpha(false);
					break;
				default:
					break;
				}
			}
		};

		// If the light was left on (stateUnset 1), the new view opens with the switch held and
		// playing already true, so the worker resumes flashing as soon as startPlayback runs.
		if (AppConstants.stateUnset == 1) {
			verticalOffset = AppConstants.offsetX;
			showHighlight = true;
			playing = true;
			atRest = false;
			latched = true;
			pendingAnimation = true;
		}
	}

	/**
	 * Moves the strip by one scroll step; the force argument is not read, and itemIndex changes by
	 * at most one step per call.
	 */
	private void scrollBy(float deltaX, boolean force) {
		scrollOffset -= deltaX;

		// Past the left end the strip may overshoot by a quarter of a step, then is held; e.g.
		// with offsetY 50 the offset stops at -12.5 and the step is forced to 0.
		if (scrollOffset <= 0) {
			if (scrollOffset < -AppConstants.offsetY / 4) {
				scrollOffset = -AppConstants.offsetY / 4;
			}

			itemIndex = 0;
			AppConstants.stateDefault = itemIndex;
			if (!edgeReached) {
				if (1 == AppConstants.stateActive) {
					FlashlightActivity.getInstance().setBrightness(3);
				}

				edgeReached = true;
			}
		} else if (scrollOffset >= AppConstants.bgWidth) {
			if (scrollOffset > AppConstants.bgWidth + AppConstants.offsetY / 4) {
				scrollOffset = AppConstants.bgWidth + AppConstants.offsetY / 4;
			}

			itemIndex = 9;
			AppConstants.stateDefault = itemIndex;
			if (!edgeReached) {
				if (1 == AppConstants.stateActive) {
					FlashlightActivity.getInstance().setBrightness(3);
				}

				edgeReached = true;
			}
		} else {
			// Between the ends, floor and ceil bracket the offset in steps; e.g. offsetY 50,
			// itemIndex 2, offset 160 gives floor 3 and ceil 4, so the step becomes 3.
			int nIndex_ceil = (int) Math.ceil(scrollOffset
					/ AppConstants.offsetY);

			int nIndex_floor = (int) Math.floor(scrollOffset
					/ AppConstants.offsetY);
			
			// A step is only taken when floor is exactly one above itemIndex, so a jump of two or
			// more steps in one call leaves itemIndex unchanged until a later call.
			if ((nIndex_floor >= itemIndex) && (nIndex_ceil > itemIndex)) {
				
				if (1 == (nIndex_floor - itemIndex)) {
					itemIndex = nIndex_floor;
					AppConstants.stateDefault = itemIndex;
					if (1 == AppConstants.stateActive) {
						FlashlightActivity.getInstance().setBrightness(2);
					}
				}
			} else if ((nIndex_ceil <= itemIndex) && (nIndex_floor < itemIndex)) {
				
				// Moving left mirrors this: with itemIndex 3 and offset 95, ceil is 2 and the step
				// becomes 2; at offset 140, ceil is 3 and nothing changes.
				if (1 == (itemIndex - nIndex_ceil)) {
					itemIndex = nIndex_ceil;
					AppConstants.stateDefault = itemIndex;
					if (1 == AppConstants.stateActive) {
						FlashlightActivity.getInstance().setBrightness(2);
					}
				}
			}
		}
		invalidate();
	}

	// fade the cover view in or out, then continue with the start or restore action
	private void animateAlpha(final boolean lcdDown) {
		// The set's only child is the alpha animation, so the set's listener fires exactly once at
		// the start and once at the end of the 700 ms fade.
		AnimationSet anim = new AnimationSet(true);
		Animation alpha;

		if (lcdDown) {
			alpha = new AlphaAnimation(0, 1);
		} else {
			alpha = new AlphaAnimation(1, 0);
		}
		alpha.setDuration(700);
		// Keeps the cover at its final alpha after the fade, until onAnimationEnd hides it.
		alpha.setFillAfter(true);
		alpha.setInterpolator(new AccelerateInterpolator());
		anim.addAnimation(alpha);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {				
				FlashlightActivity.getInstance().getCoverView().setBackgroundColor(Color.WHITE);
				postInvalidate();
				
				Log.d("Beacon App","animationstart************************");
			}

			@Override
			public void onAnimationEnd(Animation animation) {				
				FlashlightActivity.getInstance().getCoverView().setVisibility(View.INVISIBLE);				
				// The action follows the fade: a fade-in leads to the start of flashing and a
				// fade-out to the full restore.
				Message msg = new Message();
				if(lcdDown) {
					msg.what = THREAD_HS_ACTION_START;
				} else {
					msg.what = THREAD_HS_ACTION_RESTORE;
				}
				handler.sendMessage(msg);
				postInvalidate();
				
				Log.d("Beacon App","animationend************************");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
										
			}
		});
		
		FlashlightActivity.getInstance().getCoverView().setVisibility(View.VISIBLE);
		FlashlightActivity.getInstance().getCoverView().startAnimation(anim);
	}

	// check is click slider
	private boolean hitScrollArea(MotionEvent event) {
		// The strip's hit box runs from the strip's scaled left edge to the right edge of the
		// screen, across the strip's scaled height.
		if (event.getX() >= FlashlightActivity.getInstance().getResolutionHelper().knobX
				* FlashlightActivity.getInstance().scaleX
				&& event.getX() <= FlashlightActivity.getInstance().screenWidth
				&& event.getY() >= FlashlightActivity.getInstance().getResolutionHelper().knobY
						* FlashlightActivity.getInstance().scaleY
				&& event.getY() <= FlashlightActivity.getInstance().getResolutionHelper().knobY
						* FlashlightActivity.getInstance().scaleY
						+ FlashlightActivity.getInstance().getResolutionHelper().knobHeight
						* FlashlightActivity.getInstance().scaleY) {
			sliderTouched = true;
			Log.d("backimageview", "scroll clicked");

			return true;
		}

		return false;
	}

	// check is draged slider
	private boolean hitSliderArea(MotionEvent event) {
		// The switch's hit box moves with verticalOffset, so it follows the switch wherever it has
		// been dragged.
		if (event.getX() >= FlashlightActivity.getInstance().getResolutionHelper().switchX
				* FlashlightActivity.getInstance().scaleX
				&& event.getX() <= FlashlightActivity.getInstance().getResolutionHelper().switchX
						* FlashlightActivity.getInstance().scaleX + FlashlightActivity.getInstance().getResolutionHelper().switchWidth* FlashlightActivity.getInstance().scaleX
				&& event.getY() >= (FlashlightActivity.getInstance().getResolutionHelper().switchY + verticalOffset)	* FlashlightActivity.getInstance().scaleY
				&& event.getY() <= (FlashlightActivity.getInstance().getResolutionHelper().switchY + verticalOffset + FlashlightActivity.getInstance().getResolutionHelper().switchHeight)	* FlashlightActivity.getInstance().scaleY) {
			scrollTouched = true;
			return true;
		}

		return false;
	}

	// check is click on/off plate to slide automatically
	private boolean hitTapArea(MotionEvent event) {
		// The tap box is the empty end of the track: with verticalOffset 0 its top is switchY +
		// offsetX, the on slot; with verticalOffset at offsetX its top is switchY, the off slot.
		float left = FlashlightActivity.getInstance().getResolutionHelper().switchX	* FlashlightActivity.getInstance().scaleX;
		float top = (FlashlightActivity.getInstance().getResolutionHelper().switchY - verticalOffset + AppConstants.offsetX)	* FlashlightActivity.getInstance().scaleY;
		float right = (FlashlightActivity.getInstance().getResolutionHelper().switchX + FlashlightActivity.getInstance()
				.getResolutionHelper().switchWidth)	* FlashlightActivity.getInstance().scaleX;
		float bottom = top + FlashlightActivity.getInstance().getResolutionHelper().switchHeight	* FlashlightActivity.getInstance().scaleY;

		if (event.getX() >= left && event.getX() <= right) {
			if (event.getY() >= top && event.getY() <= bottom) {
				scrollTouched = true;
				return true;
			}
		}

		return false;
	}

	/**
	 * Adjust scrollOffset to adjust to the nearest item bound.
	 */
	private void snapToItem() {
		// Clamps to steps 0..9 first, so an overshoot from scrollBy never survives the snap.
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		if (scrollOffset > AppConstants.offsetY * 9) {
			scrollOffset = AppConstants.offsetY * 9;
		}
		float currentItemOffset = itemIndex * AppConstants.offsetY;
		// Moves at most one step from itemIndex; e.g. offsetY 50, itemIndex 4: offset 228 is 28
		// past 200, which is at least 25, so the step becomes 5 and the offset 250; offset 220
		// snaps back to 200.
		if (scrollOffset > currentItemOffset) {// Gliding to the right
			if ((scrollOffset - currentItemOffset) >= snapThreshold) {
				itemIndex += 1;
				if (1 == AppConstants.stateActive) {
					FlashlightActivity.getInstance().setBrightness(2);
				}
				AppConstants.stateDefault = itemIndex;
			}
		} else {// Gliding to the left
			if ((currentItemOffset - scrollOffset) >= snapThreshold) {
				itemIndex -= 1;
				if (1 == AppConstants.stateActive) {
					FlashlightActivity.getInstance().setBrightness(2);
				}
				AppConstants.stateDefault = itemIndex;
			}
		}
		Log.d("Beacon App", "********** final ltemindex is:" + itemIndex);
		// Each step maps to step * offsetY; any index outside 0..9 is put on step 9.
		switch (itemIndex) {
		case 0:
			scrollOffset = 0;
			break;
		case 1:
			scrollOffset = AppConstants.offsetY * 1;
			break;
		case 2:
			scrollOffset = AppConstants.offsetY * 2;
			break;
		case 3:
			scrollOffset = AppConstants.offsetY * 3;
			break;
		case 4:
			scrollOffset = AppConstants.offsetY * 4;
			break;
		case 5:
			scrollOffset = AppConstants.offsetY * 5;
			break;
		case 6:
			scrollOffset = AppConstants.offsetY * 6;
			break;
		case 7:
			scrollOffset = AppConstants.offsetY * 7;
			break;
		case 8:
			scrollOffset = AppConstants.offsetY * 8;
			break;
		case 9:
			scrollOffset = AppConstants.offsetY * 9;
			break;
		default:
			scrollOffset = AppConstants.offsetY * 9;
			break;
		}

		// Clears the end-of-strip guard so the next drag can fire setBrightness(3) again.
		edgeReached = false;

		invalidate();
	}

	/***
	 * Start the play-back
	 */
	public void startPlayback() {
		// Only one worker is ever created per view; after release the field stays set, so calling
		// this again does not start a new loop.
		if (worker != null) {
			return;
		}
		worker = new Thread() {
			// cycleStarted makes the start action run once per flash cycle; it stays true while
			// the step is 0, so the light holds steady without restarting.
			boolean cycleStarted = false;
			int speedFactor = 1;
			
			@Override
			public void run() {
				while (!released) {
					if (playing) {
						// With AppConstants.alertShown the start runs as a GuardedTask and the
						// delays are doubled; otherwise the START message does it and speedFactor
						// stays 1.
						if (!cycleStarted) {
							cycleStarted = true;

							if (AppConstants.alertShown) {
								showHighlight = true;
								AppConstants.firstRun = false;			
								speedFactor = 2;
								handler.post(new GuardedTask() {
									@Override
									public void execute() {
										FlashlightActivity.getInstance().setLightVisible(false);
										FlashlightActivity.getInstance().startFlashingImmediately();										
										verticalOffset = AppConstants.offsetX;
									}
								});

								postInvalidate();

							} else {
								speedFactor = 1;
								AppConstants.firstRun = true;

								Message msg = new Message();
								msg.what = THREAD_HS_ACTION_START;
								if (null != handler) {
									handler.sendMessage(msg);
								}
							}
						}

						// Step 0 means steady light: the loop polls every 100 ms and does not
						// toggle.
						if (0 == AppConstants.stateDefault) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							continue;
						}

						// Clearing here makes the next pass run the start action again, so each
						// cycle is start, wait, toggle, wait.
						cycleStarted = false;
						
						// The delay is read each cycle, so moving the strip changes the rate from
						// the next cycle on; e.g. if getDelayForLevel returns 100 and speedFactor
						// is 2, each of the two sleeps lasts 200 ms.
						long delayTime = AppConstants.getDelayForLevel(AppConstants.stateDefault) * speedFactor;
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							// An interrupt during this sleep, as sent by release, ends the loop at
							// once instead of toggling.
							break;
						}
						if (AppConstants.alertShown) {
							AppConstants.firstRun = false;									
							handler.post(new GuardedTask() {	
								@Override
								public void execute() {									
									FlashlightActivity.getInstance().toggleFlash();
								}
							});
						} else {
							AppConstants.firstRun = true;
							Message msg = new Message();
							msg.what = THREAD_HS_ACTION_RECOVER;
							if (null != handler) {
								handler.sendMessage(msg);
							}
						}
						showHighlight = false;
						postInvalidate();
						
						try {
							Thread.sleep(delayTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else if (restorePending) {
						restorePending = false;
						cycleStarted = false;
						if (AppConstants.alertShown) {
							AppConstants.firstRun = false;
							
							handler.post(new GuardedTask() {
								@Override
								public void execute() {									
									if (ConfigStore.getBoolean(false, new String[] { "Application", "ShowRateAlertOnClose" })) {
										if (!FlashlightActivity.getInstance().isScreenLightMode()) {
											AlertAgent.showRateAlert();
										}
									}

									FlashlightActivity.getInstance().setLightVisible(true);
									FlashlightActivity.getInstance().stopFlashing();
								}
							});

							// Only this branch sets playing itself; in the other branch the
							// RESTORE handler sets it.
							playing = false;
						} else {
							
							Message msg = new Message();
							msg.what = THREAD_HS_ACTION_RESTORE;
							if (null != handler) {
								handler.sendMessage(msg);
							}
						}
						showHighlight = false;
						postInvalidate();
					} else {
						cycleStarted = false;
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		worker.start();
	}

	/**
	 * Move dial by the specified vertical distance.
	 * 
	 * @param yOffset
	 *            Vertical distance from the current dial position. If the
	 *            resulting offset is >= 0, the dial will be placed at 0; if it
	 *            is below offsetX, the dial will be placed at offsetX.
	 */
	public void moveDial(float yOffset) {
		// onScroll passes distanceY, which is positive when the finger moves up, so an upward drag
		// moves the switch toward offsetX.
		verticalOffset -= yOffset;

		// Going past either end hands off to settle or beginHold, which fix the offset at 0 or
		// offsetX.
		if (verticalOffset >= 0) {
			settle();
		} else if (verticalOffset < AppConstants.offsetX) {
			beginHold();
		} else if (!latched && verticalOffset < AppConstants.offsetX / 2) {
			showHighlight = true;
			latched = true;
			atRest = false;

			AppConstants.stateUnset = 1;
			if (FlashlightActivity.getInstance().isScreenLightMode()) {
				Message msg = new Message();
				msg.what = THREAD_HS_ACTION_START_LCD_ANIM;			
				handler.sendMessage(msg);
				pendingAnimation = true;
			} else {
				playing = true;
			}

			if (1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}
		} else if (!atRest && verticalOffset > AppConstants.offsetX / 2) {
			atRest = true;
			latched = false;
			playing = false;
			showHighlight = false;

			AppConstants.stateUnset = 0;
			restorePending = true;
			if (FlashlightActivity.getInstance().isScreenLightMode()) {
				Message msg = new Message();
				msg.what = THREAD_HS_ACTION_RESTORE_LCD_ANIM;			
				handler.sendMessage(msg);
				pendingAnimation = false;
			} else {
				playing = false;
			}

			if (1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}

			pendingAnimation = false;
		}

		invalidate();
	}

	/**
	 * Release system resources allocated by this view, such as the worker
	 * thread.
	 */
	public void release() {
		// Setting released first stops the worker loop, GuardedTasks and the handler even before
		// the interrupt is seen.
		released = true;
		playing = false;

		if (null != worker) {
			// Wakes the worker from any sleep so it notices released without waiting out a flash
			// delay.
			worker.interrupt();
		}

		// A null token removes every pending message and posted task from this handler.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Determine whether the flashlight is now playing or not.
	 * 
	 * @return true if the flashlight is playing
	 */
	public boolean isPlaying() {
		return playing;
	}

	/**
	 * Stop playback and send the restore message.
	 */
	public void restoreState() {
		Log.d("Beacon App", "sendRestoreMsg is invoked");
		showHighlight = false;
		// Stops at once and always takes the fade-out path, whether or not screen-light mode is
		// on.
		playing = false;
		scrollTouched = false;
		sliderTouched = false;
		AppConstants.stateUnset = 0;

		Message msg = new Message();
		msg.what = THREAD_HS_ACTION_RESTORE_LCD_ANIM;
		
		handler.sendMessage(msg);

		if (1 == AppConstants.stateActive) {
			FlashlightActivity.getInstance().setBrightness(1);
		}
	}

	@Override
	public void draw(Canvas canvas) {	
		// Each bitmap is translated in unscaled bitmap units and then scaled by the activity's
		// scale factors, so every layout value is given at the bitmap's own size.
		super.draw(canvas);

		canvas.setDrawFilter(drawFilter);

		// Draw background
		matrix.reset();
		matrix.postTranslate(0, 0);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().background,
				matrix, paint);

		// Draw button
		matrix.reset();
		matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().switchX,
				FlashlightActivity.getInstance().getResolutionHelper().switchY + verticalOffset);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().switchImage,
				matrix, paint);

		// Draw strip
		matrix.reset();
		// The unlit strip is drawn as two bitmaps, the right one shifted by the width of
		// knobOffRight so they join at that width.
		matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().knobX + scrollOffset,
				FlashlightActivity.getInstance().getResolutionHelper().knobY);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().knobOffLeft,
				matrix, paint);

		matrix.reset();
		matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().knobX + scrollOffset
				+ FlashlightActivity.getInstance().getResolutionHelper().knobOffRight.getWidth(),
				FlashlightActivity.getInstance().getResolutionHelper().knobY);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().knobOffRight,
				matrix, paint);

		// Draw highlight
		matrix.reset();
		matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().shadowX,
				FlashlightActivity.getInstance().getResolutionHelper().shadowY);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().knobShadow,
				matrix, paint);

		// Draw active strip
		matrix.reset();
		matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().knobX + scrollOffset,
				FlashlightActivity.getInstance().getResolutionHelper().knobY);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		// The lit strip uses the same position as the unlit one, so it covers it exactly when
		// showHighlight is true.
		if (showHighlight) {
			canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().knobOnLeft,
					matrix, paint);

			matrix.reset();
			matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().knobX + scrollOffset
					+ FlashlightActivity.getInstance().getResolutionHelper().knobOnRight.getWidth(),
					FlashlightActivity.getInstance().getResolutionHelper().knobY);
			matrix.postScale(FlashlightActivity.getInstance().scaleX,
					FlashlightActivity.getInstance().scaleY);
			canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().knobOnRight,
					matrix, paint);
		}

		// Draw numbers
		matrix.reset();
		// The digit shown is taken from AppConstants.stateDefault, which scrollBy and snapToItem
		// keep equal to itemIndex.
		matrix.postTranslate(FlashlightActivity.getInstance().getResolutionHelper().bgWidth, FlashlightActivity.getInstance().getResolutionHelper().bgHeight);
		matrix.postScale(FlashlightActivity.getInstance().scaleX, FlashlightActivity.getInstance().scaleY);
		canvas.drawBitmap(FlashlightActivity.getInstance().getResolutionHelper().getDigitBitmap(AppConstants.stateDefault),
				matrix, paint);

	}

	/** Lights the dial's strip, as when the light was turned on from outside this screen. */
	public void showPanel() {
		showHighlight = true;
		postInvalidate();
	}

	/** Dims the dial's strip, as when the light was turned off from outside this screen. */
	public void hidePanel() {
		showHighlight = false;
		postInvalidate();
	}

	/**
	 * Clears the flags without invalidating or touching the worker's restorePending.
	 */
	public void resetState() {
		showHighlight = false;
		playing = false;
		scrollTouched = false;
	}

	/**
	 * Only moves the strip back to step 0; AppConstants.stateDefault and the drawing are not
	 * updated here.
	 */
	public void resetIndex() {
		scrollOffset = 0;
		itemIndex = 0;
	}

	public void resumePlayback() {
		// Restarts the worker's cycle only if the light was left on and the loop is not already
		// running.
		if (1 == AppConstants.stateUnset && !playing) {
			showHighlight = true;
			playing = true;

			if (1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}
		}
	}

	/**
	 * Puts the switch at its off end; called by moveDial when the offset reaches 0 and may be
	 * called from outside.
	 */
	public void settle() {
		verticalOffset = 0;

		// A start that is still marked pending is undone: in screen-light mode through the
		// fade-out, otherwise by asking the worker to restore.
		if (pendingAnimation && playing) {
			if (FlashlightActivity.getInstance().isScreenLightMode()) {
				Message msg = new Message();
				msg.what = THREAD_HS_ACTION_RESTORE_LCD_ANIM;				
				handler.sendMessage(msg);
			} else {
				restorePending = true;
			}

			if (1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}
		}

		// Outside screen-light mode a restore is always queued for the worker, even if the block
		// above did not run.
		if (!FlashlightActivity.getInstance().isScreenLightMode() && !restorePending) {
			restorePending = true;

			if (!atRest && 1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}
		}

		pendingAnimation = false;
		playing = false;
		showHighlight = false;
		latched = false;
		atRest = true;

		AppConstants.stateUnset = 0;
	}

	/**
	 * Puts the switch at its on end; called by moveDial past offsetX and may be called from
	 * outside.
	 */
	public void beginHold() {
		showHighlight = true;

		// The start is issued only once: pendingAnimation or playing already being set means a
		// start is under way.
		if (!pendingAnimation && !playing) {
			AppConstants.stateUnset = 1;

			if (FlashlightActivity.getInstance().isScreenLightMode()) {
				Message msg = new Message();
				msg.what = THREAD_HS_ACTION_START_LCD_ANIM;				
				handler.sendMessage(msg);
			} else {
				playing = true;
			}

			if (1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}

			pendingAnimation = true;
		}

		// Outside screen-light mode playing is forced on even if a start was already pending.
		if (!FlashlightActivity.getInstance().isScreenLightMode() && !playing) {
			playing = true;

			if (!latched && 1 == AppConstants.stateActive) {
				FlashlightActivity.getInstance().setBrightness(1);
			}
		}

		verticalOffset = AppConstants.offsetX;
		atRest = false;
		latched = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All events go through the gesture detector, and the method always returns true so the
		// view keeps receiving the rest of the gesture.
		super.onTouchEvent(event);

		if (gestureDetector != null) {
			gestureDetector.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// The strip snaps to a step; the switch is decided below by which side of the midpoint
			// it was released on.
			if (sliderTouched) {
				snapToItem();
			} else if (scrollTouched) {
				// Nearer to 0 the switch turns off and the worker is asked to restore; nearer to
				// offsetX it turns on and the worker starts flashing.
				if (verticalOffset > AppConstants.offsetX / 2) {
					verticalOffset = 0;
					atRest = true;
					latched = false;
					showHighlight = false;
					playing = false;
					restorePending = true;
				} else {
					verticalOffset = AppConstants.offsetX;
					atRest = false;
					latched = true;
					showHighlight = true;
					playing = true;
					restorePending = false;
				}
			}
			sliderTouched = false;
			scrollTouched = false;
			edgeReached = false;
			postInvalidate();
			break;
		}
		return true;
	}

	/* OnClickListener implementation */

	@Override
	public void onClick(View arg0) {

	}

	/* End of OnClickListener implementation */

	/* OnDoubleTapListener Implementation */

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {

		return false;
	}

	// * End of OnDoubleTapListener implementation */

	/* OnGestureListener Implementation */

	@Override
	public boolean onDown(MotionEvent e) {
		// Both flags are cleared before the hit tests so that a touch outside both controls leaves
		// neither set.
		sliderTouched = false;
		scrollTouched = false;

		// The strip is tested first, so where the two boxes overlap the touch goes to the strip.
		if (hitScrollArea(e)) {
		} else if (hitSliderArea(e)) {
		} else {
			sliderTouched = false;
			scrollTouched = false;
		}

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Only one control moves per gesture, chosen by the flags set in onDown.
		if (sliderTouched) {
			scrollBy(distanceX, false);
		} else if (scrollTouched) {
			moveDial(distanceY);
		}

		invalidate();

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (hitTapArea(event)) {
			// Reflects the offset across the track: e.g. if offsetX is -80, an offset of 0 becomes
			// -80 (on) and -80 becomes 0 (off).
			verticalOffset = AppConstants.offsetX - verticalOffset;

			// The off branch repeats the steps of settle on the same flags.
			if (verticalOffset >= 0) {
				verticalOffset = 0;

				if (pendingAnimation && playing) {
					if (FlashlightActivity.getInstance().isScreenLightMode()) {
						Message msg = new Message();
						msg.what = THREAD_HS_ACTION_RESTORE_LCD_ANIM;					
						handler.sendMessage(msg);
					} else {
						restorePending = true;
					}

					if (1 == AppConstants.stateActive) {
						FlashlightActivity.getInstance().setBrightness(1);
					}
				}

				if (!FlashlightActivity.getInstance().isScreenLightMode() && !restorePending) {
					restorePending = true;

					if (!atRest && 1 == AppConstants.stateActive) {
						FlashlightActivity.getInstance().setBrightness(1);
					}
				}

				pendingAnimation = false;
				playing = false;
				showHighlight = false;
				latched = false;
				atRest = true;

				AppConstants.stateUnset = 0;
			} else if (verticalOffset <= AppConstants.offsetX) {

				verticalOffset = AppConstants.offsetX;
				showHighlight = true;

				if (!pendingAnimation && !playing) {
					AppConstants.stateUnset = 1;

					if (FlashlightActivity.getInstance().isScreenLightMode()) {
						Message msg = new Message();
						msg.what = THREAD_HS_ACTION_START_LCD_ANIM;					
						handler.sendMessage(msg);
					} else {
						playing = true;
					}

					if (1 == AppConstants.stateActive) {
						FlashlightActivity.getInstance().setBrightness(1);
					}

					pendingAnimation = true;
				}

				if (!FlashlightActivity.getInstance().isScreenLightMode() && !playing) {
					playing = true;

					if (!latched && 1 == AppConstants.stateActive) {
						FlashlightActivity.getInstance().setBrightness(1);
					}
				}

				atRest = false;
				latched = true;
			}
		}

		invalidate();
		// The return value does not affect delivery, since onTouchEvent already consumes every
		// event.
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		
		return false;
	}
	/* End of OnGestureListener implementation */
}
