package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/**
 * @class ExecutorExecutor
 * Hands an ExecutorFilter's tasks to a shared executor (e.g. a vhost's transport pool).
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		// Runs on the wrapped executor's threads; a null executor fails here, not at construction.
		executor.execute(command);
	}
}
