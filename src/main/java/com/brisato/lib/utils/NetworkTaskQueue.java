package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This queue runs network tasks one at a time in order from taskQueue. Downloads run apart, on up
 * to three threads, and are tracked in downloadList.
 */
class NetworkTaskQueue
{
  static final Object lock = new Object();
  private static Object listLock = new Object();
  private ExecutorService cachedExecutor = Executors.newCachedThreadPool();
  List completeListeners;
  private ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);
  protected final ArrayList downloadList = new ArrayList();
  private KeyProviderFactory keyProvider;
  private Handler mHandler;
  protected LinkedList taskQueue = new LinkedList();
  List taskListeners;
  private List statusListeners;

  public NetworkTaskQueue(Context paramContext, Handler paramHandler, KeyProviderFactory paramKeyProviderFactory)
  {
    this(paramContext, paramHandler);
    this.keyProvider = paramKeyProviderFactory;
  }

  private NetworkTaskQueue(Context paramContext, Handler paramHandler)
  {
    this.mHandler = paramHandler;
    this.taskListeners = new ArrayList();
    this.completeListeners = new ArrayList();
    this.statusListeners = new ArrayList();
  }

  public static boolean isFastNetwork(Context paramContext)
  {
    NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo();
    if (localNetworkInfo == null)
      return false;
    // wifi, wimax or LTE
    return (localNetworkInfo.isConnected()) && ((localNetworkInfo.getType() == 1) || (localNetworkInfo.getType() == 9) || (localNetworkInfo.getSubtype() == 13));
  }

  public static boolean isNetworkConnected(Context paramContext)
  {
    NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo();
    if (localNetworkInfo == null)
      return false;
    return localNetworkInfo.isConnected();
  }

  /**
   * This returns true only if the task was at the head, meaning the running one, so the caller
   * knows to start the next task. A task removed from elsewhere returns false.
   */
  public boolean removeFromQueues(NetworkTask paramNetworkTask)
  {
    synchronized (lock)
    {
      if (this.taskQueue != null)
      {
        NetworkTask localNetworkTask = (NetworkTask)this.taskQueue.peek();
        if (localNetworkTask == paramNetworkTask)
        {
          GlobalLog.v("remove head");
          this.taskQueue.poll();
          return true;
        }
        GlobalLog.v("remove NO head");
        this.taskQueue.remove(paramNetworkTask);
      }
      if (this.downloadList.remove(paramNetworkTask))
        GlobalLog.v("remove from downloadlist");
      return false;
    }
  }

  private synchronized boolean removeTask(NetworkTask paramNetworkTask)
  {
    synchronized (lock)
    {
      if (this.taskQueue != null)
        this.taskQueue.remove(paramNetworkTask);
      if (this.downloadList != null)
        this.downloadList.remove(paramNetworkTask);
    }
    return true;
  }

  /**
   * A task is rejected if it is already listed, or if another live task has the same token.
   * paramBoolean puts it at the front. It runs at once only when the queue was empty, since
   * otherwise the head is still running.
   */
  public synchronized void addTask(NetworkTask paramNetworkTask, boolean paramBoolean)
  {
    if ((paramNetworkTask != null) && (this.taskQueue != null) && (this.cachedExecutor != null))
    {
      if ((!this.taskQueue.contains(paramNetworkTask)) && (!this.downloadList.contains(paramNetworkTask)) && (!hasTask(paramNetworkTask.token)))
      {
        synchronized (lock)
        {
          if (paramBoolean)
            this.taskQueue.addFirst(paramNetworkTask);
          else
            this.taskQueue.addLast(paramNetworkTask);
          paramNetworkTask.queued = true;
          GlobalLog.d("ADD TASK: " + paramNetworkTask + " LIST SIZE: " + this.taskQueue.size());
          // When size is 1, the task just added is the head and nothing else is running.
          if (this.taskQueue.size() == 1)
            startNextTask();
        }
      }
      else
      {
        GlobalLog.e("REPEAT TASK: " + paramNetworkTask);
      }
    }
  }

  public void addCompleteListener(KeymapResultListener paramKeymapResultListener)
  {
    this.completeListeners.add(paramKeymapResultListener);
  }

  public void addListener(DownloadListener paramDownloadListener)
  {
    this.taskListeners.add(paramDownloadListener);
  }

  public void addStatusListener(StatusListener paramStatusListener)
  {
    this.statusListeners.add(paramStatusListener);
  }

  /**
   * Cancels run on a copy, because a cancel may call back into this queue and change downloadList.
   */
  public void cancelDownloads()
  {
    if ((this.downloadList != null) && (this.downloadList.size() > 0))
      synchronized (lock)
      {
        ArrayList localArrayList = new ArrayList();
        localArrayList.addAll(this.downloadList);
        Iterator localIterator = localArrayList.iterator();
        while (localIterator.hasNext())
          ((DownloadTask)localIterator.next()).cancel();
        if (this.downloadList.size() != 0)
          this.downloadList.clear();
        return;
      }
  }

  public synchronized void cancelQueuedTasks()
  {
    if ((this.taskQueue != null) && (this.taskQueue.size() > 0))
      synchronized (lock)
      {
        ArrayList localArrayList = new ArrayList();
        localArrayList.addAll(this.taskQueue);
        Iterator localIterator = localArrayList.iterator();
        while (localIterator.hasNext())
          ((NetworkTask)localIterator.next()).cancel();
        if (this.taskQueue.size() != 0)
          this.taskQueue.clear();
        return;
      }
  }

  /**
   * Only a queued head removal advances the queue. Download tasks have queued set to false, so
   * cancelling one never starts a queued task.
   */
  public synchronized void cancelTask(NetworkTask paramNetworkTask)
  {
    ArrayList localArrayList = new ArrayList();
    localArrayList.addAll(this.taskQueue);
    localArrayList.addAll(this.downloadList);
    synchronized (listLock)
    {
      int i = localArrayList.indexOf(paramNetworkTask);
      if (i >= 0)
      {
        NetworkTask localNetworkTask = (NetworkTask)localArrayList.get(i);
        if (localNetworkTask != null)
        {
          localNetworkTask.cancel();
          if ((localNetworkTask.queued) && (removeFromQueues(localNetworkTask)))
            startNextTask();
          removeTask(localNetworkTask);
        }
      }
    }
  }

  /**
   * A match whose state is -2, 103, 0 or -1 has ended. It returns false and lets the same token be
   * added again. Only the first match by token is checked.
   */
  public boolean hasTask(String paramString)
  {
    if (paramString != null)
    {
      ArrayList localArrayList = new ArrayList();
      localArrayList.addAll(this.downloadList);
      localArrayList.addAll(this.taskQueue);
      Iterator localIterator = localArrayList.iterator();
      while (localIterator.hasNext())
      {
        NetworkTask localNetworkTask = (NetworkTask)localIterator.next();
        if ((localNetworkTask.token != null) && (localNetworkTask.token.equals(paramString)))
          // a task in a finished or failed state does not count
          return (localNetworkTask.state != -2) && (localNetworkTask.state != 103) && (localNetworkTask.state != 0) && (localNetworkTask.state != -1);
      }
      return false;
    }
    return false;
  }

  public NetworkTask findTask(String paramString)
  {
    if (paramString != null)
    {
      ArrayList localArrayList = new ArrayList();
      localArrayList.addAll(this.downloadList);
      localArrayList.addAll(this.taskQueue);
      Iterator localIterator = localArrayList.iterator();
      while (localIterator.hasNext())
      {
        NetworkTask localNetworkTask = (NetworkTask)localIterator.next();
        if ((localNetworkTask.token != null) && (localNetworkTask.token.equals(paramString)))
          return localNetworkTask;
      }
      return null;
    }
    return null;
  }

  /**
   * Listeners are called on the handler thread from a copy, so they may remove themselves during
   * the callback.
   */
  public void notifyDownloadResult(final DownloadTask paramDownloadTask)
  {
    Handler handler = this.mHandler;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          ArrayList localArrayList = new ArrayList();
          localArrayList.addAll(NetworkTaskQueue.this.taskListeners);
          Iterator localIterator = localArrayList.iterator();
          while (localIterator.hasNext())
          {
            DownloadListener localDownloadListener = (DownloadListener)localIterator.next();
            if (localDownloadListener != null)
            {
              int i = paramDownloadTask.type;
              int j = paramDownloadTask.state;
              long l = paramDownloadTask.totalSize;
              int k = paramDownloadTask.progress;
              localDownloadListener.onDownloadResult(i, j, paramDownloadTask);
            }
          }
        }
      });
  }

  /**
   * The ended states are -3, -2, -1, 0 and 103. Only queued tasks advance the queue, because
   * downloads never sit in it.
   */
  public void onTaskStateChanged(int paramInt, NetworkTask paramNetworkTask)
  {
    switch (paramNetworkTask.state)
    {
    case -3:
    case -2:
    case -1:
    case 0:
    case 103:
      // the task has ended, so it leaves the queue and the next one starts
      removeFromQueues(paramNetworkTask);
      if (paramNetworkTask.queued)
        startNextTask();
      break;
    default:
      break;
    }
    Handler handler = this.mHandler;
    if ((paramNetworkTask instanceof DownloadTask))
    {
      notifyDownloadResult((DownloadTask)paramNetworkTask);
    }
    else if (handler != null)
    {
      // A copy is posted so that listeners see the state as it was at this call, even if the task
      // changes later.
      final NetworkTask localNetworkTask = new NetworkTask(paramNetworkTask);
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          ArrayList localArrayList = new ArrayList();
          localArrayList.addAll(NetworkTaskQueue.this.completeListeners);
          Iterator localIterator = localArrayList.iterator();
          while (localIterator.hasNext())
          {
            KeymapResultListener localKeymapResultListener = (KeymapResultListener)localIterator.next();
            if (localKeymapResultListener != null)
              localKeymapResultListener.onServerTimeReceived(localNetworkTask.type, localNetworkTask.getResponse(), localNetworkTask.state, localNetworkTask);
          }
        }
      });
    }
  }

  /**
   * After release, addTask and startDownload do nothing, because the executors are null. Listeners
   * and the handler are also dropped.
   */
  public void release()
  {
    cancelQueuedTasks();
    cancelDownloads();
    if (this.cachedExecutor != null)
    {
      this.cachedExecutor.shutdown();
      this.cachedExecutor = null;
    }
    if (this.downloadExecutor != null)
    {
      this.downloadExecutor.shutdown();
      this.downloadExecutor = null;
    }
    if (this.taskListeners != null)
      this.taskListeners.clear();
    if (this.completeListeners != null)
      this.completeListeners.clear();
    if (this.statusListeners != null)
      this.statusListeners.clear();
    this.mHandler = null;
  }

  public void removeCompleteListener(KeymapResultListener paramKeymapResultListener)
  {
    this.completeListeners.remove(paramKeymapResultListener);
  }

  public void removeListener(DownloadListener paramDownloadListener)
  {
    this.taskListeners.remove(paramDownloadListener);
  }

  /**
   * This starts the head but does not remove it. The head leaves only when onTaskStateChanged sees
   * an ended state.
   */
  public synchronized void startNextTask()
  {
    if (this.taskQueue != null)
    {
      synchronized (lock)
      {
        NetworkTask localNetworkTask = (NetworkTask)this.taskQueue.peek();
        if ((localNetworkTask != null) && (this.cachedExecutor != null) && (!this.cachedExecutor.isShutdown()) && (!this.cachedExecutor.isTerminated()))
        {
          if ((localNetworkTask.key == null) && (this.keyProvider != null))
            localNetworkTask.key = this.keyProvider.create(localNetworkTask.type);
          localNetworkTask.setParam("sdk_version", "250");
          localNetworkTask.setParam("driver", SdkState.getInstance().driverInstalled ? "1" : "0");
          localNetworkTask.attach(this);
          GlobalLog.v("============= PREPARE TO START TASK ============== " + this.taskQueue.size());
          GlobalLog.v(localNetworkTask.toString());
          this.cachedExecutor.execute(localNetworkTask);
        }
        else
        {
          GlobalLog.d("task is list is empty");
        }
      }
    }
  }

  /**
   * This returns false for a duplicate or after release. Downloads skip taskQueue and run at once
   * on the download pool.
   */
  public synchronized boolean startDownload(DownloadTask paramDownloadTask)
  {
    boolean bool = false;
    if ((paramDownloadTask != null) && (this.downloadList != null) && (this.downloadExecutor != null) && (!this.downloadExecutor.isShutdown()))
    {
      if ((!this.downloadList.contains(paramDownloadTask)) && (!this.taskQueue.contains(paramDownloadTask)) && (!hasTask(paramDownloadTask.token)))
      {
        paramDownloadTask.queued = false;
        paramDownloadTask.setParam("sdk_version", "250");
        paramDownloadTask.setParam("driver", SdkState.getInstance().driverInstalled ? "1" : "0");
        paramDownloadTask.attach(this);
        synchronized (lock)
        {
          this.downloadList.add(paramDownloadTask);
        }
        this.downloadExecutor.execute(paramDownloadTask);
        bool = true;
      }
      else
      {
        GlobalLog.e("REPEAT DOWNLOAD TASK: " + paramDownloadTask);
      }
    }
    return bool;
  }
}
