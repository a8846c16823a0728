/*
 * A one-method contract that lets the call keeping the view's context sit in a class loaded
 * separately.
 */
package com.ea.game.madden;

import com.ea.blast.MainView;

/**
 * Keeps the GL view's context over a pause. MaddenMainActivity loads the implementation by name.
 */
public interface ContextPreserverInterface
{
	void preserve(MainView view);
}
