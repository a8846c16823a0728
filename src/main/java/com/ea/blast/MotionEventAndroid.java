/*
 * Splits each touch event into per-pointer engine calls with the masked action, so the engine
 * never sees the pointer-index bits.
 */
package com.ea.blast;

import android.view.MotionEvent;

/**
 * Hands touches to the engine, one call per pointer: for a pointer going down or up only that
 * pointer, for a move or a cancel every pointer.
 */
class MotionEventAndroid
{
	public void onTouchEvent(MotionEvent event)
	{
		MainView view = MainActivity.instance.mGLView;
		int action = event.getActionMasked();

		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL)
		{
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				view.NativeOnTouch(action, event.getPointerId(i), event.getX(i), event.getY(i));
			}
		}
		else
		{
			// For example, with two fingers down, lifting the second gives ACTION_POINTER_UP at
			// index 1, and only that pointer's id and position are sent.
			int index = event.getActionIndex();
			view.NativeOnTouch(action, event.getPointerId(index), event.getX(index), event.getY(index));
		}
	}
}
