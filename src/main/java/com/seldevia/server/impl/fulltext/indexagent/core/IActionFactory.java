package com.seldevia.server.impl.fulltext.indexagent.core;

/**
 * IActionFactory is a factory of IAction objects.
 * Object of this class is the one responsible to instantiate action objects in 
 * work items.
 */
public interface IActionFactory {

	/**
	 * Create a new action object.
	 * 
	 * @return a new object of a class which implements a Action interface.
	 */
	public IAction makeAction();
}
