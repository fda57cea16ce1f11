/*
 * Hit-tests touch points against the links on the current book page. refresh submits a task that
 * fetches the page links through Application.submitRMSDKOperation. getLinkInfoAt blocks until that
 * task finishes, maps each link rectangle through the reader's navigation matrix, and returns the
 * first link whose rectangle contains the point. refresh must run before getLinkInfoAt, because
 * mLinkInfoTask starts out null.
 */
package com.pf.inktera.activities.rmsdk;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.datalogics.dlreader.jni.RMBook;
import com.datalogics.dlreader.jni.RMLinkInfo;
import com.versentbooks.core.Application;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TouchHelper {
	public static final String TAG = Application.TAG("TouchHelper");
	private static final boolean DEBUG = false;
	
	RMLinkInfo[] mLinks;
	FutureTask<RMLinkInfo[]> mLinkInfoTask;
	
	
	public RMBook getBook() {
		return Application.getDLReader().currentBook;
	}
	
	public void refresh() {
		// Get page links from the RMSDK
		mLinkInfoTask = new FutureTask<RMLinkInfo[]>(new Callable<RMLinkInfo[]>() {
			@Override
			public RMLinkInfo[] call() throws Exception {
				return getBook().getPageLinks();
			}
		});
		Application.submitRMSDKOperation(mLinkInfoTask);

	}
	
	private void waitForLinks() {
		try {
			// Blocks the caller until the submitted task completes. An interrupt or a failure in
			// getPageLinks leaves no links, so getLinkInfoAt returns null.
			mLinks = mLinkInfoTask.get();
		} catch (InterruptedException e) {
			mLinks = null;
		} catch (ExecutionException e) {
			mLinks = null;
		}
	}
	
	public RMLinkInfo getLinkInfoAt(ReaderActivity reader, float x, float y) {
		waitForLinks();
		
		Matrix m = reader.getNavMatrix();
		RMLinkInfo[] links = mLinks;

		if (links != null) {
			for (RMLinkInfo link : links) {
				RectF[] rects = link.getRects();
				for (RectF rect : rects) {
					RectF mappedRect = new RectF();
					// The mapped rectangle, not the raw link rectangle, is what gets compared with
					// x and y.
					m.mapRect(mappedRect, rect);
					
					if (mappedRect.contains(x, y)) {
						return link;
					}
				}
			}
		}
		
		return null;
	}
	

}
