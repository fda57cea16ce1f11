/*
 * Opens a downloaded book in the reader screen. startActivity passes the order item's local path
 * as an extra, onCreate makes that path the shared DLReader's current book, and onResume asks
 * TouchHelper to refresh. A lifted finger is checked with TouchHelper for a link at the tap point:
 * a hit is logged and consumed, and anything else goes to the default handling.
 */
package com.pf.inktera.activities.rmsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.datalogics.dlreader.jni.RMBook;
import com.datalogics.dlreader.jni.RMLinkInfo;
import com.versentbooks.core.Application;
import com.versentbooks.model.OrderItem;

/**
 * Shows an order item's book through the RMSDK reader. A tap goes to TouchHelper, which finds the
 * page link under it.
 */
public class ReaderActivity extends Activity {
	private static final String TAG = Application.TAG("ReaderActivity");
	private static final String EXTRA_PATH = "path";

	/** Maps page coordinates to the screen. */
	private final Matrix mNavMatrix = new Matrix();
	private final TouchHelper mTouchHelper = new TouchHelper();

	public static void startActivity(Activity activity, OrderItem orderItem) {
		Intent intent = new Intent(activity, ReaderActivity.class);
		intent.putExtra(EXTRA_PATH, orderItem.getLocalPath());
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This replaces whatever book the process-wide reader held. The path is null if the
		// activity was started without the extra that startActivity puts.
		Application.getDLReader().currentBook = new RMBook(getIntent().getStringExtra(EXTRA_PATH));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the page is shown: fetch its links
		mTouchHelper.refresh();
	}

	public Matrix getNavMatrix() {
		return mNavMatrix;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP is checked, so a tap is tested once when the finger lifts, not on the
		// press or on every move.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			RMLinkInfo link = mTouchHelper.getLinkInfoAt(this, event.getX(), event.getY());
			if (link != null) {
				Log.i(TAG, "link tapped at " + event.getX() + "," + event.getY());
				// Returning true consumes the event, so the superclass never sees a tap that hit a
				// link.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
