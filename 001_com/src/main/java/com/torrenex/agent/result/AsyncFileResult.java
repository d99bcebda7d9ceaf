/*
 * Produces a snapshot file in the background: prepare starts the work and stores its Future, and
 * finish blocks on that Future and records either the file or an error message, so prepare must
 * run before finish.
 */
package com.torrenex.agent.result;

import com.torrenex.agent.base.util.log.LogCategory2;
import com.torrenex.agent.util.LogFacade;
import com.torrenex.agent.serialization.ProtocolContext;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Base class for results whose file is produced asynchronously */
public abstract class AsyncFileResult extends SnapshotTransferResult
{
	protected volatile Future<File> future;

	protected abstract Future<File> createFuture(ProtocolContext context);

	protected abstract String getMissingMessage();

	@Override
	public void prepare(ProtocolContext context)
	{
		future = createFuture(context);
	}

	@Override
	public void finish(ProtocolContext context)
	{
		try
		{
			// Blocks until the background work ends.
			snapshotFile = future.get();
			if (snapshotFile == null)
				errorMessage = getMissingMessage();
		}
		catch (Throwable e)
		{
			// An ExecutionException only wraps the real failure, so its cause is what gets
			// reported and logged.
			if (e instanceof ExecutionException && e.getCause() != null)
				e = e.getCause();
			errorMessage = e.toString();
			LogFacade.log(LogCategory2.COMMON, 0, true, e);
		}
	}
}
