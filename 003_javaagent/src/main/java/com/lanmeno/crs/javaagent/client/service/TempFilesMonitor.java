package com.lanmeno.crs.javaagent.client.service;

import com.lanmeno.crs.javaagent.client.PerformanceMetrics;
import com.lanmeno.crs.javaagent.client.Utils;
import com.lanmeno.crs.javaagent.client.safeguards.Reference;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages temp files allocated by {@link TempFilesFactory}.
 */
public class TempFilesMonitor extends MonitorService {
	/**
	 * Runs retries after a temp file is deleted. When null, retries run on the deleting thread.
	 */
	final private ExecutorService executorService;
	final private long maxLimit;
	final private long maxQueueSize;
	final private boolean waitAllJarRequests;
	
	/**
	 * Bytes still free out of maxLimit. Every live temp file reduces it, and deleting the file
	 * gives the bytes back.
	 */
	final private AtomicLong currentLimit;

	/**
	 * Always null. It completes zero-size requests.
	 */
	private final TempFilesFactory.TempFile dummy = null;

	//Queue used to save requests for temp file if there is no available disk space.
	final private Reference<Queue<TempFileRequest>> queue;
	final private Logger logger;


	private boolean fullQueueErrorSent;

	
    /**
     * A single request for temp file.
     */
    private static class TempFileRequest {
		/**
		 * The size of the requested temp file.
		 */
		public final long size;
		/**
		 * Creation time, used to measure how long a request waited.
		 */
		public final long ms;

		/**
		 * Object, which will be completed when the requested temp file will be created.
		 */
		private final CompletableFuture<TempFilesFactory.TempFile> future;

		public TempFileRequest(long size, CompletableFuture<TempFilesFactory.TempFile> future) {
			this.size = size;
			this.future = future;
			this.ms = Utils.currentTimeMillis();
		}
		@Override
		public String toString() {
			return "TempFileRequest[" + size + "]";
		}

		/**
		 * Complete execution of the current temp file request.
		 * @param tempFile Required temp file.
		 */
		public void complete(TempFilesFactory.TempFile tempFile) {
			PerformanceMetrics.logJarWaitingTime(Utils.currentTimeMillis() - this.ms);
			future.complete(tempFile);
		}

		/**
		 * Complete the current request with exception.
		 * @param throwable {@link Throwable}
		 */
		public void completeExceptionally(Throwable throwable) {
			PerformanceMetrics.logJarWaitingTime(Utils.currentTimeMillis() - this.ms);
			future.completeExceptionally(throwable);
		}
	};

	public TempFilesMonitor(ExecutorService executorService, ReferenceFactory referenceFactory, 
							long fileCacheSize, long maxQueueSize, boolean waitAllJarRequests) {

		this.logger = Logger.getLogger(getClass());
		this.fullQueueErrorSent = false;
		this.executorService = executorService;
		this.maxLimit = fileCacheSize;
		this.maxQueueSize = maxQueueSize;
		this.waitAllJarRequests = waitAllJarRequests;
		this.currentLimit = new AtomicLong(maxLimit);
		this.queue = referenceFactory.createNewReference(new ConcurrentLinkedQueue<>());
	}

	@Override
	public void start() {
		//NO-OP
	}

	@Override
	public synchronized void stop(Utils.Deadline deadline) {
		// Every queued request fails with CancellationException. Temp files already handed out are
		// left alone.
		logger.trace("stop (ntd) finished, exiting, deadline=%s, unfinished temp file requests=%d, current limit=%d",
			deadline , queue.get().size(), this.currentLimit.get());

		for (TempFileRequest queueElement : queue.get()) {
            queueElement.completeExceptionally(new CancellationException("TempFileRequest has been cancelled because of the stop"));
        }

		queue.get().clear();
	}
	@Override
	public void terminate() {
		cancel();
	}
	@Override
	public void cancel() {
		//NO-OP
	}

	/**
	 * Create a new temp file with the requested {@code size}.
	 * @param size is a {@code long} value representing the size of the temp file to be created.
	 * @return object of created temp file or null if there is no available disk space.
	 * @throws IOException if the call of {@code TempFilesFactory.createTempJarFile} fails.
	 */
	private TempFilesFactory.TempFile createTempFile(long size) throws IOException {
		// Space is reserved before the file is created. Example: limit 100, a 60-byte file, then a
		// 50-byte request. The limit drops to -10, the 50 bytes are added back, and null is
		// returned.
		long cl = currentLimit.addAndGet(-size);
		if (cl < 0) {
			currentLimit.addAndGet(size);
			return  null;
		}


		// On deletion the bytes are returned and queued requests are retried, on the executor when
		// one is given.
		TempFilesFactory.TempFile tempFile;
		try {
			tempFile = TempFilesFactory.createTempJarFile(t -> {
				logger.trace("on tempfile delete: %s [%d]", Objects.toString(t), size);
				PerformanceMetrics.logJarCacheDeleted(size);
				currentLimit.addAndGet(size);

				try {
					if (executorService != null) {
						executorService.execute(() -> retryPostponed());
					} else {
						retryPostponed();
					}
				} catch (Exception e) {
					logger.error("onRelease method failed: %s", e);
				}
			});
		} catch (IOException e) {
			// The file was not created, so the reservation is released.
			currentLimit.addAndGet(size);
			throw e;
		}
		if (tempFile != null) {
			PerformanceMetrics.logJarCacheCreated(size);
		} else {
			// Creation failed, so the reservation is released.
			currentLimit.addAndGet(size);
		}
		return tempFile;
	}

	/**
	 * Check whether we are still waiting for temp file requests.
	 * @return true if {@code waitAllJarRequests} is set and {@code queue} is not empty, else - false.
	 */
	public synchronized boolean expectingRequests() {
		return waitAllJarRequests && queue.get().size() > 0;
	}

	/**
	 * Get current limit.
	 * @return value of {@code currentLimit}.
	 */
	public long getCurrentLimit() {
		return currentLimit.get();
	}

	/**
	 * Function for {@code TempFile} onRelease method.
	 * It processes all postponed temp file requests, creating temp files or completing them exceptionally accordingly.
	 */
	private synchronized void retryPostponed() {
		TempFileRequest te  = null;
		List<TempFileRequest> postponed = new ArrayList<>();

		// Each queued request is tried once per pass. Those that still do not fit are re-added in
		// order, and any that hit an IOException are failed and dropped.
		while ( null != (te = queue.get().poll())) {

			try {
				TempFilesFactory.TempFile tempFile = createTempFile(te.size);
				if (tempFile != null) {
					te.complete(tempFile);
				} else {
					//postpone
					postponed.add(te);
				}
			} catch (IOException e) {
				te.completeExceptionally(new MonitorServiceException("can not allocate tmpFile (size=" + te.size + "): ", e));
			}
		}

		//push back all postponed
		queue.get().addAll( postponed );
		
	}

	/**
	 * Do TempFile allocation.
	 * @param size is a {@code long} value representing size (bytes) of temp file.
	 * @return a future completed with the temp file, or completed exceptionally on failure.
	 */
	public synchronized CompletableFuture<TempFilesFactory.TempFile> allocate(long size) {
		logger.trace("requested temp file with size %d", size);

		// A zero-size request completes at once with null and leaves the limit unchanged.
		if (size  == 0 ) {
			return CompletableFuture.completedFuture(dummy);
		}
		CompletableFuture<TempFilesFactory.TempFile> future = new CompletableFuture<>();
		// A request larger than maxLimit could never fit, so it fails now rather than waiting
		// forever.
		if ( size > this.maxLimit ) {
			future.completeExceptionally(new InsufficientTempfsLimitException("Requested size=" + size + " is bigger than max limit=" + this.maxLimit));
			return future;
		}

		TempFileRequest te = new TempFileRequest(size, future);
		try {
			TempFilesFactory.TempFile tempFile = createTempFile(size);
			if (tempFile != null) {
				te.complete(tempFile);
			} else {
				// store into queue only if service queue is not too large
				if (queue.get().size() >= maxQueueSize) {
					if (!fullQueueErrorSent) {
						logger.error("TempFilesMonitor queue limit has been reached (%d)", maxQueueSize);
						fullQueueErrorSent = true;
					}
					te.completeExceptionally( new MonitorServiceException("limit reached: TempFilesMontor.queue.size[" + queue.get().size() + "] > maxQueueSize[" + maxQueueSize + "]"));
				} else {
					PerformanceMetrics.logJarLoadPostponedDueToNoSpaceYet();
					queue.get().add(te);
				}
			}
		} catch (IOException e) {
			te.completeExceptionally(new MonitorServiceException("can not allocate tmpFile (size=" + size + "): ", e));
		}
		return future;
	}

}
