// Stand-in for the Facebook SDK's web dialog (no registry serves the SDK): a plain dialog that
// shows its action and parameters. Closing it reports a cancel to the completion listener.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder
	{
		private final Context mContext;
		private final String mAction;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		/**
		 * This stub ignores the session. The real builder takes the dialog's access token from it.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters)
		{
			mContext = context;
			mAction = action;
			mParameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener)
		{
			mListener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(mContext, mAction, mParameters, mListener);
		}
	}

	private WebDialog(Context context, String action, Bundle parameters, final OnCompleteListener listener)
	{
		super(context);
		LinearLayout lines = new LinearLayout(context);
		lines.setOrientation(LinearLayout.VERTICAL);
		addLine(lines, action);
		for (String key : parameters.keySet())
		{
			addLine(lines, key + ": " + parameters.getString(key));
		}
		setContentView(lines);
		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				if (listener != null)
				{
					listener.onComplete(null, new FacebookOperationCanceledException("Dialog closed"));
				}
			}
		});
	}

	private static void addLine(LinearLayout lines, String text)
	{
		TextView line = new TextView(lines.getContext());
		line.setText(text);
		lines.addView(line);
	}
}
