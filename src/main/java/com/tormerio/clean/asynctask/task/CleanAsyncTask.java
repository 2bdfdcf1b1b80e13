/*
 * Re-implements the AsyncTask pattern on a private thread pool. executeOnExecutor runs
 * onPreExecute on the caller's thread, then submits mFuture, whose worker runs doInBackground at
 * display priority. Results and progress travel as TaskMessage objects to one static handler on
 * the main looper, which calls finish or onProgressUpdate there, so this class invokes
 * onPostExecute, onCancelled and onProgressUpdate on the main thread. mStatus moves from PENDING
 * to RUNNING to FINISHED, and each instance can run once. cancel sets mCancelled, so finish picks
 * onCancelled over onPostExecute.
 */
package com.tormerio.clean.asynctask.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.tormerio.commons.utils.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CleanAsyncTask<Params, Progress, Result> {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum sizes both equal the CPU count, so on 4 cores at most 4 bodies run at once
     * and the rest wait in sPoolWorkQueue.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT;
    private static final int MAXIMUM_POOL_SIZE = CORE_POOL_SIZE;
    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;
    private static final int MESSAGE_ALL_FINISHED = 0x3;
    private static final MainThreadHandler sInternalHandler = new MainThreadHandler();//主线程handler

    private static TaskListener sGlobalListener;
    /**
     * Shared by the pools of all instances and bounded at 1024 pending runnables. Once it is full,
     * the default rejection policy makes execute throw RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(1024);//阻塞队列
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 across all pools, because the counter lives in the one
            // static factory.
            int number = threadNumber.getAndIncrement();
            return new Thread(r, "New Thread #" + number);
        }
    };

    /**
     * Each instance builds its own executor, and execute() reaches it through mSerialExecutor.
     */
    public final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 60,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Set as soon as the worker body starts, so done() can tell whether call() has already posted
     * a result and avoid posting a second one.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private volatile AsyncTask.Status mStatus = AsyncTask.Status.PENDING;
    private volatile Executor mSerialExecutor = mExecutor;
    private final TaskWorker<Params, Result> mWorker = new TaskWorker<Params, Result>() {
        @Override
        public Result call() {
            mTaskInvoked.set(true);
            Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
            // Posts the result to the main handler before returning, so finish runs even though
            // done() then skips posting.
            return postResult(CleanAsyncTask.this.doInBackground(params));
        }
    };

    private final FutureTask<Result> mFuture = new FutureTask<Result>(mWorker) {
        @Override
        protected void done() {
            try {
                // get() throws ExecutionException when the body threw, which then posts null.
                Result result = get();
                if (!mTaskInvoked.get()) {
                    postResult(result);
                }
            } catch (InterruptedException e) {
                Logger.log("FutureTask InterruptedException:" + getClass().getName() + " msg:" + e.getMessage());
            } catch (ExecutionException e) {
                Logger.log("FutureTask ExecutionException:" + getClass().getName() + " msg:" + e.getMessage());
                postResult(null);
            } catch (CancellationException e) {
                // A task cancelled before its body started has posted nothing, so null is posted
                // here and finish routes it to onCancelled(null). A body that already ran has
                // posted its own result.
                if (!mTaskInvoked.get()) {
                    postResult(null);
                }
            }
        }
    };

    public CleanAsyncTask() {
        // Lets even core threads die after the 60-second keep-alive, so an idle task's pool holds
        // no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    private Result postResult(Result result) {
        // The main-looper handler passes this to finish, unpacking the one-element varargs array
        // as data[0].
        sInternalHandler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage<Result>(this, result)).sendToTarget();
        return result;

    }

    private void finish(Result result) {
        // Example: cancel while doInBackground is running still lets the body post its result,
        // which arrives here as onCancelled(result). Cancel before the body starts arrives as
        // onCancelled(null).
        if (isCancelled()) {
            onCancelled(result);
            if (sGlobalListener != null) {
                sGlobalListener.onStart();
            }
        } else {
            onPostExecute(result);
            if (sGlobalListener != null) {
                sGlobalListener.onEnd();
            }
        }
        // Set only here, on the main thread, after the chosen hook has run.
        mStatus = AsyncTask.Status.FINISHED;
    }


    public final CleanAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        if (mStatus != AsyncTask.Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        // Marked before onPreExecute, so a re-entrant execute from that hook hits the RUNNING
        // check.
        mStatus = AsyncTask.Status.RUNNING;

        onPreExecute();

        // Stored before submission, so call() on the worker thread reads these params.
        mWorker.params = params;
        exec.execute(mFuture);

        return this;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {

    }

    protected void onPostExecute(Result result) {

    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Flagged before the future is cancelled. Whichever path then posts the result, finish
        // sees the cancellation, and publishProgress stops sending.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    protected void onCancelled(Result result) {

    }

    protected void onProgressUpdate(Progress... values) {

    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    public final CleanAsyncTask<Params, Progress, Result> execute(Params... params) {
        // Runs on this instance's own pool, because mSerialExecutor is initialised to mExecutor.
        return executeOnExecutor(mSerialExecutor, params);
    }

    protected final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped instead of being queued to the main thread.
        if (!isCancelled()) {
            sInternalHandler.obtainMessage(MESSAGE_POST_PROGRESS, new TaskMessage<Progress>(this, values)).sendToTarget();
        }
    }

    private static abstract class TaskWorker<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class TaskMessage<Data> {
        final CleanAsyncTask<?, ?, ?> task;
        /**
         * A result message carries one element, and a progress message carries the whole varargs
         * array.
         */
        final Data[] data;

        TaskMessage(CleanAsyncTask<?, ?, ?> task, Data... data) {
            super();
            this.task = task;
            this.data = data;
        }
    }

    private static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            // Bound to the main looper, so every message is handled on the UI thread whichever
            // thread posted it.
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void handleMessage(Message msg) {
            TaskMessage result = (TaskMessage) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                case MESSAGE_ALL_FINISHED:
                    if (sGlobalListener != null) {
                        sGlobalListener.onEnd();
                    }
                    break;
            }
        }

    }

    enum QueueOrder {
        LIFO, FIFO
    }

    public static abstract class TaskListener {
        public void onStart() {
        }

        public void onEnd() {
        }
    }
}
