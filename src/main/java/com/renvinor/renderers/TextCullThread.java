/*
 * Runs a low-priority background thread that decides which text labels are shown. addTask folds
 * every request into one earliest deadline held in cullTime, and run sleeps until that deadline,
 * then rebuilds label placement for every visible text in the text layers. Requests made before
 * startTasks are dropped, and exitThread ends the loop. A pass that shows, hides or moves any
 * label asks the renderer to redraw.
 */
package com.renvinor.renderers;

import com.renvinor.components.CameraState;
import com.renvinor.components.Components;
import com.renvinor.geometry.Text;
import com.renvinor.geometry.VectorElement;
import com.renvinor.layers.Layers;
import com.renvinor.style.TextStyle;
import com.renvinor.vectorlayers.TextLayer;
import com.renvinor.vectorlayers.VectorLayer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class TextCullThread extends Thread {
	private volatile boolean started;
	private volatile boolean stop;
	/**
	 * Earliest pending cull deadline in epoch milliseconds; Long.MAX_VALUE means nothing is
	 * scheduled, which is what isEmptyTaskList reports.
	 */
	private volatile long cullTime = Long.MAX_VALUE;
	
	private final MapRenderer mapRenderer; 
	private final Layers layers;
	
	public TextCullThread(MapRenderer mapRenderer, Components components) {
		this.mapRenderer = mapRenderer;
		this.layers = components.layers;
		setPriority(Thread.MIN_PRIORITY);
		start();
	}
	
	public void startTasks() {
		synchronized (this) {
			started = true;
			notify();
		}
	}
	
	public boolean isEmptyTaskList() {
		synchronized (this) {
			return cullTime == Long.MAX_VALUE;
		}
	}

	
	public void addTask(TextLayer textLayer, int delay) {
		synchronized (this) {
			if (!started) {
				return;
			}
			// Keeps the earlier deadline, so a request for now+500 followed by one for now+100
			// runs at now+100, and a later request never postpones a pending one.
			cullTime = Math.min(cullTime, System.currentTimeMillis() + delay);
			notify();
		}
	}

	public void run() {
		while (!stop) {
			long currentTime = System.currentTimeMillis();
			
			// Find next task
			long nextTime = 0;
			synchronized (this) {
				// A deadline at most 1 ms ahead counts as due. It is cleared before the cull runs,
				// so requests arriving during the pass schedule a fresh one. nextTime stays 0,
				// which means run now.
				if (cullTime <= currentTime + 1) {
					cullTime = Long.MAX_VALUE;
				} else {
					nextTime = cullTime;
				}
			}
			
			if (nextTime != 0) {
				// No tasks, sleep until new task or stop
				synchronized (this) {
					// wait(0) blocks until notify, which is how an empty schedule sleeps
					// indefinitely. A request or stop since the check above was notified before
					// this wait, so it is not waited for.
					long sleepTime = nextTime == Long.MAX_VALUE ? 0 : nextTime - currentTime;
					try {
						if (cullTime == nextTime && !stop) {
							wait(sleepTime);
						}
					}
					catch (InterruptedException e) { }
				}
			} else {
				// Execute text cull tasks
				if (updateTextVisibility()) {
					mapRenderer.requestRenderView();
				}
			}
		}
	}
	
	public void exitThread() {
		synchronized (this) {
			stop = true;
			notify();
		}
	}
	
	private boolean updateTextVisibility() {
		List<VectorLayer<VectorElement>> layerList = layers.getVectorLayers();
		List<Text> visibleTextList = new ArrayList<Text>();
		
		for (VectorLayer<VectorElement> layer : layerList) {
			if (!((Object)layer instanceof TextLayer)) {
				continue;
			}
			TextLayer textLayer = (TextLayer)(Object)layer;
			List<Text> elements = textLayer.getVisibleElements();
			if (elements == null) {
				continue;
			}
			
			visibleTextList.addAll(elements);
		}
		
		// Placement is needed only if some text is hidden or has a style that forbids overlap.
		// When every text is visible with a null or overlap-allowing style, the pass does nothing
		// and reports no change.
		boolean placementRequired = false;
		for (Text text : visibleTextList) {
			if ((!text.getInternalState().textVisible || (text.getInternalState().activeStyle != null && !((TextStyle)text.getInternalState().activeStyle).allowOverlap))) {
				placementRequired = true;
				break;
			}
		}
		
		if (!placementRequired) {
			return false;
		}

		// Create text list
		PriorityQueue<Text> textQueue = new PriorityQueue<Text>(1, new Comparator<Text>() {
			// Orders texts so overlap-allowing styles come first, then higher placementPriority,
			// then texts already visible. A null style counts as no overlap and priority 0. With
			// priorities 5 and 2 the result is 2 - 5 = -3, so the priority 5 text is polled first.
			public int compareByPriority(Text text1, Text text2) {
				TextStyle textStyle1 = (TextStyle)text1.getInternalState().activeStyle;
				TextStyle textStyle2 = (TextStyle)text2.getInternalState().activeStyle;
				
				// If overlap is not equal, put overlapping text first
				int overlapDiff = (textStyle2 != null && textStyle2.allowOverlap ? 1 : 0) - (textStyle1 != null && textStyle1.allowOverlap ? 1 : 0);
				if (overlapDiff != 0) {
					return overlapDiff;
				}
				
				// If priority is not equal, put higher priority text first
				int priorityDiff = (textStyle2 != null ? textStyle2.placementPriority : 0) - (textStyle1 != null ? textStyle1.placementPriority : 0);
				if (priorityDiff != 0) {
					return priorityDiff;
				}
				
				int visibleDiff = (text2.getInternalState().textVisible ? 1 : 0) - (text1.getInternalState().textVisible ? 1 : 0);
				return visibleDiff;
			}
			
			@Override
			public int compare(Text text1, Text text2) {
				return compareByPriority(text1, text2);
			}
		});
		textQueue.addAll(visibleTextList);
		
		// Perform actual text job
		boolean elementStateChanged = false;
		CameraState camera = mapRenderer.getCameraState();
		// A new generator each pass starts with no screen area taken, so texts polled earlier
		// claim space first.
		TextPlacementGenerator generator = new TextPlacementGenerator(camera);

		while (true) {
			Text text = textQueue.poll();
			if (text == null) {
				break;
			}
			
			// Fast path
			boolean oldTextVisible = text.getInternalState().textVisible;
			// A text that was already visible first tries to keep its current position; only if
			// that fails does it search for a new one.
			if (oldTextVisible && generator.add(text)) {
				continue;
			}
			
			// Slow path, search through possible placement options for the label
			boolean newTextVisible = generator.fitAndAdd(text);
			// A change is reported whenever the text is or was visible, because the slow path may
			// have moved it even when it stays visible. Only a text hidden both before and after
			// counts as unchanged.
			if (newTextVisible || oldTextVisible) {
				elementStateChanged = true;
			}
			text.getInternalState().textVisible = newTextVisible;
		}
		
		return elementStateChanged;
	}
	
}
