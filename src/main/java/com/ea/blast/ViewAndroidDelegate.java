package com.ea.blast;

import android.view.View;
import android.widget.RelativeLayout;

class ViewAndroidDelegate
{
	public ViewAndroidDelegate()
	{

	}
	
	public void SetViewFrame( 	final int nativeViewAndroid,
									final Object view,
									final int x, 
									final int y, 
									final int width, 
									final int height)
	{
		if( view == null) return;

		// Layout changes must run on the UI thread, so the update is posted, and the native
		// callback fires after the new params are applied.
		MainActivity.instance.runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				if( view instanceof View)
				{
					View nativeView = (View) view;
					RelativeLayout.LayoutParams lp;

					// A zero width or height also ignores x and y.
					if( width != 0 && height != 0)
					{
						lp = new RelativeLayout.LayoutParams( width, height);
						//Position the view through its layout margins.
						lp.leftMargin = x;
						lp.topMargin = y;
					}
					else
					{
						//Without a size, the view fills its parent.
						lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
					}

					MainActivity.instance.mRelativeLayout.updateViewLayout( nativeView, lp);

					//Call in native code to process layout callback native events.
					NativeSetViewFrameCallback( nativeViewAndroid);
				}
			}
		});
	}
	
	public int GetViewZOrder( Object view)
	{
		if( view == null) return 0;
		// Returns -1 when the view is not a child of the layout.
		return MainActivity.instance.mRelativeLayout.indexOfChild( (View)view);
	}
	
	public void SetViewZOrder( Object view, int zorder)
	{
		View androidView = (View) view;

		//Re-insert the view at the requested index; negative values count from the end.
		RelativeLayout rl = MainActivity.instance.mRelativeLayout;
		MainActivity.instance.mRelativeLayout.removeView( androidView);

		int childCount =  rl.getChildCount();

		// Negative values count from the end, and the final index is never below 0.
		if( zorder < 0) zorder = childCount + 1 + zorder;
		if( zorder > childCount) zorder = childCount;
		rl.addView( androidView, zorder < 0 ? 0 : zorder);
	}
	
	public void SetViewState( Object view, int state)
	{
		View androidView = (View) view;
		// Any nonzero state makes the view visible.
		if( state == 0) //hidden
		{
			//INVISIBLE keeps the view's space in the layout, unlike GONE.
			androidView.setVisibility( View.INVISIBLE);
		}
		else
		{
			androidView.setVisibility( View.VISIBLE);
		}
	}

	public static native void NativeSetViewFrameCallback( int nativeViewAndroid);
}
