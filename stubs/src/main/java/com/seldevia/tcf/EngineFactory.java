/*
 * Stand-in for the task framework: the factory of task engines. The project's code only declares a field of it.
 */
package com.seldevia.tcf;

public class EngineFactory
{
}
