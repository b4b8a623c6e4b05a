/*
 * Runs network tasks one at a time from a queue on a cached thread pool, and runs downloads side
 * by side on a fixed pool of three threads. addTask starts the head only when the queue was empty,
 * and startNextTask attaches the head to this queue before handing it to the executor.
 * onTaskStateChanged removes a task whose state has ended and starts the next head. Every state
 * change is posted to the Handler: download tasks go to DownloadListeners, and other tasks go to
 * KeymapResultListeners. The static lock guards changes to taskQueue and downloadList, and token
 * checks stop two live tasks with one token from both being accepted.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class NetworkTaskQueue
{
  /**
   * Static, so it is shared by every instance; it is held wherever this class changes taskQueue or
   * downloadList.
   */
  static final Object lock = new Object();
  /**
   * Static, and used only by cancelTask.
   */
  private static Object listLock = new Object();
  private ExecutorService cachedExecutor = Executors.newCachedThreadPool();
  List<KeymapResultListener> completeListeners;
  /**
   * Three threads, so at most three downloads run at once; any more wait inside the executor.
   */
  private ExecutorService downloadExecutor = Executors.newFixedThreadPool(3);
  /**
   * Downloads are handed to downloadExecutor as they are added, so every entry here runs at once,
   * unlike taskQueue.
   */
  protected final ArrayList<DownloadTask> downloadList = new ArrayList<DownloadTask>();
  private KeyProviderFactory keyProvider;
  private Handler mHandler;
  /**
   * The head is the task that is running or about to run; later entries wait until it ends.
   */
  protected LinkedList<NetworkTask> taskQueue = new LinkedList<NetworkTask>();
  List<DownloadListener> taskListeners;
  private List<StatusListener> statusListeners;

  public NetworkTaskQueue(Context context, Handler handler, KeyProviderFactory keyProvider)
  {
    this(context, handler);
    this.keyProvider = keyProvider;
  }

  private NetworkTaskQueue(Context context, Handler handler)
  {
    this.mHandler = handler;
    this.taskListeners = new ArrayList<DownloadListener>();
    this.completeListeners = new ArrayList<KeymapResultListener>();
    this.statusListeners = new ArrayList<StatusListener>();
  }

  /**
   * Wi-Fi and Ethernet always count as fast; on mobile networks only the LTE subtype counts.
   */
  public static boolean isFastNetwork(Context context)
  {
    NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (networkInfo == null)
      return false;
    return (networkInfo.isConnected()) && ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) || (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE));
  }

  public static boolean isNetworkConnected(Context context)
  {
    NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (networkInfo == null)
      return false;
    return networkInfo.isConnected();
  }

  /**
   * Returns true only when the task was the queue head, which tells callers that a new head must
   * be started. The head is compared by identity (==); a task found elsewhere in the queue, or in
   * downloadList, is removed by equals and false is returned.
   */
  public boolean removeFromQueues(NetworkTask task)
  {
    synchronized (lock)
    {
      if (this.taskQueue != null)
      {
        NetworkTask head = this.taskQueue.peek();
        if (head == task)
        {
          GlobalLog.v("remove head");
          this.taskQueue.poll();
          return true;
        }
        GlobalLog.v("remove NO head");
        this.taskQueue.remove(task);
      }
      if (this.downloadList.remove(task))
        GlobalLog.v("remove from downloadlist");
      return false;
    }
  }

  /**
   * Removes the task from both lists wherever it was, and always returns true.
   */
  private synchronized boolean removeTask(NetworkTask task)
  {
    synchronized (lock)
    {
      if (this.taskQueue != null)
        this.taskQueue.remove(task);
      if (this.downloadList != null)
        this.downloadList.remove(task);
    }
    return true;
  }

  /**
   * A task is rejected if it is already listed, or if another live task has the same token.
   * atFront puts it at the front. It runs at once only when the queue was empty, since
   * otherwise the head is still running.
   */
  public synchronized void addTask(NetworkTask task, boolean atFront)
  {
    if ((task != null) && (this.taskQueue != null) && (this.cachedExecutor != null))
    {
      // Example: a second task with token "a" is refused while the first is live, and accepted
      // once hasTask sees the first in state 0, -1, -2 or 103.
      if ((!this.taskQueue.contains(task)) && (!this.downloadList.contains(task)) && (!hasTask(task.token)))
      {
        synchronized (lock)
        {
          if (atFront)
            this.taskQueue.addFirst(task);
          else
            this.taskQueue.addLast(task);
          // queued marks tasks from the serial queue, so that their end starts the next head;
          // startDownload clears it for downloads.
          task.queued = true;
          GlobalLog.d("ADD TASK: " + task + " LIST SIZE: " + this.taskQueue.size());
          if (this.taskQueue.size() == 1)
            startNextTask();
        }
      }
      else
      {
        GlobalLog.e("REPEAT TASK: " + task);
      }
    }
  }

  public void addCompleteListener(KeymapResultListener listener)
  {
    this.completeListeners.add(listener);
  }

  public void addListener(DownloadListener listener)
  {
    this.taskListeners.add(listener);
  }

  public void addStatusListener(StatusListener listener)
  {
    this.statusListeners.add(listener);
  }

  /**
   * Cancels each task from a copy, so the loop holds even if cancel() changes downloadList, and
   * then empties the list.
   */
  public void cancelDownloads()
  {
    if ((this.downloadList != null) && (this.downloadList.size() > 0))
      synchronized (lock)
      {
        ArrayList<DownloadTask> downloads = new ArrayList<DownloadTask>();
        downloads.addAll(this.downloadList);
        Iterator<DownloadTask> iterator = downloads.iterator();
        while (iterator.hasNext())
          iterator.next().cancel();
        if (this.downloadList.size() != 0)
          this.downloadList.clear();
        return;
      }
  }

  /**
   * The running head is cancelled too, and no next task starts because the queue is emptied.
   */
  public synchronized void cancelQueuedTasks()
  {
    if ((this.taskQueue != null) && (this.taskQueue.size() > 0))
      synchronized (lock)
      {
        ArrayList<NetworkTask> tasks = new ArrayList<NetworkTask>();
        tasks.addAll(this.taskQueue);
        Iterator<NetworkTask> iterator = tasks.iterator();
        while (iterator.hasNext())
          iterator.next().cancel();
        if (this.taskQueue.size() != 0)
          this.taskQueue.clear();
        return;
      }
  }

  /**
   * Finds the task by equals in a snapshot of both lists and cancels the listed instance; if it
   * was the queued head, the next head is started, and removeTask then clears any entry left over.
   */
  public synchronized void cancelTask(NetworkTask task)
  {
    ArrayList<NetworkTask> tasks = new ArrayList<NetworkTask>();
    tasks.addAll(this.taskQueue);
    tasks.addAll(this.downloadList);
    synchronized (listLock)
    {
      int index = tasks.indexOf(task);
      if (index >= 0)
      {
        NetworkTask listed = tasks.get(index);
        if (listed != null)
        {
          listed.cancel();
          if ((listed.queued) && (removeFromQueues(listed)))
            startNextTask();
          removeTask(listed);
        }
      }
    }
  }

  /**
   * Only the first task with a matching token decides the result, and downloads are searched
   * before the queue; for example, a download in state 103 hides a queued task in state 101 with
   * the same token.
   */
  public boolean hasTask(String token)
  {
    if (token != null)
    {
      ArrayList<NetworkTask> tasks = new ArrayList<NetworkTask>();
      tasks.addAll(this.downloadList);
      tasks.addAll(this.taskQueue);
      Iterator<NetworkTask> iterator = tasks.iterator();
      while (iterator.hasNext())
      {
        NetworkTask task = iterator.next();
        if ((task.token != null) && (task.token.equals(token)))
          // a task in a finished or failed state does not count
          return (task.state != -2) && (task.state != 103) && (task.state != 0) && (task.state != -1);
      }
      return false;
    }
    return false;
  }

  /**
   * Returns the first match whatever its state, searching downloads before the queue.
   */
  public NetworkTask findTask(String token)
  {
    if (token != null)
    {
      ArrayList<NetworkTask> tasks = new ArrayList<NetworkTask>();
      tasks.addAll(this.downloadList);
      tasks.addAll(this.taskQueue);
      Iterator<NetworkTask> iterator = tasks.iterator();
      while (iterator.hasNext())
      {
        NetworkTask task = iterator.next();
        if ((task.token != null) && (task.token.equals(token)))
          return task;
      }
      return null;
    }
    return null;
  }

  /**
   * Listeners get the task object itself from a copied listener list, so a listener may unregister
   * during the call; nothing is posted once release has cleared the handler.
   */
  public void notifyDownloadResult(final DownloadTask task)
  {
    Handler handler = this.mHandler;
    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
          listeners.addAll(NetworkTaskQueue.this.taskListeners);
          Iterator<DownloadListener> iterator = listeners.iterator();
          while (iterator.hasNext())
          {
            DownloadListener listener = iterator.next();
            if (listener != null)
              listener.onDownloadResult(task.type, task.state, task);
          }
        }
      });
  }

  public void onTaskStateChanged(int type, NetworkTask task)
  {
    switch (task.state)
    {
    case -3:
    case -2:
    case -1:
    case 0:
    case 103:
      // the task has ended, so it leaves the queue and the next one starts
      removeFromQueues(task);
      // The next head is started whether or not the ended task was the head: if B was put at the
      // front while A ran, giving [B, A], the end of A removes A and then starts B.
      if (task.queued)
        startNextTask();
      break;
    default:
      break;
    }
    Handler handler = this.mHandler;
    if ((task instanceof DownloadTask))
    {
      notifyDownloadResult((DownloadTask)task);
    }
    else if (handler != null)
    {
      // Other tasks go to completeListeners on the Handler's thread with a new NetworkTask built
      // from the task; this happens on every state change, not only on endings.
      final NetworkTask copy = new NetworkTask(task);
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          ArrayList<KeymapResultListener> listeners = new ArrayList<KeymapResultListener>();
          listeners.addAll(NetworkTaskQueue.this.completeListeners);
          Iterator<KeymapResultListener> iterator = listeners.iterator();
          while (iterator.hasNext())
          {
            KeymapResultListener listener = iterator.next();
            if (listener != null)
              listener.onServerTimeReceived(copy.type, copy.getResponse(), copy.state, copy);
          }
        }
      });
    }
  }

  /**
   * Cancels and clears both lists before shutting down the executors. Once these are null,
   * addTask, startDownload and startNextTask do nothing, and with mHandler null no further results
   * are posted.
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

  public void removeCompleteListener(KeymapResultListener listener)
  {
    this.completeListeners.remove(listener);
  }

  public void removeListener(DownloadListener listener)
  {
    this.taskListeners.remove(listener);
  }

  /**
   * Submits the head without removing it; it stays at the head until removeFromQueues takes it
   * off. Callers start it only when the queue has just gone from empty to one entry, or when an
   * ended task has just been removed.
   */
  public synchronized void startNextTask()
  {
    if (this.taskQueue != null)
    {
      synchronized (lock)
      {
        NetworkTask head = this.taskQueue.peek();
        if ((head != null) && (this.cachedExecutor != null) && (!this.cachedExecutor.isShutdown()) && (!this.cachedExecutor.isTerminated()))
        {
          // A key is created from the task's type only when none is set yet.
          if ((head.key == null) && (this.keyProvider != null))
            head.key = this.keyProvider.create(head.type);
          head.setParam("sdk_version", "250");
          // The driver flag is read from SdkState when the task starts, not when it was queued.
          head.setParam("driver", SdkState.getInstance().driverInstalled ? "1" : "0");
          head.attach(this);
          GlobalLog.v("============= PREPARE TO START TASK ============== " + this.taskQueue.size());
          GlobalLog.v(head.toString());
          this.cachedExecutor.execute(head);
        }
        else
        {
          GlobalLog.d("task is list is empty");
        }
      }
    }
  }

  /**
   * Returns false for a null task, after release, or when the task or its token is already live.
   * queued = false keeps the end of a download from starting the next queue task.
   */
  public synchronized boolean startDownload(DownloadTask task)
  {
    boolean started = false;
    if ((task != null) && (this.downloadList != null) && (this.downloadExecutor != null) && (!this.downloadExecutor.isShutdown()))
    {
      if ((!this.downloadList.contains(task)) && (!this.taskQueue.contains(task)) && (!hasTask(task.token)))
      {
        task.queued = false;
        task.setParam("sdk_version", "250");
        task.setParam("driver", SdkState.getInstance().driverInstalled ? "1" : "0");
        task.attach(this);
        synchronized (lock)
        {
          this.downloadList.add(task);
        }
        this.downloadExecutor.execute(task);
        started = true;
      }
      else
      {
        GlobalLog.e("REPEAT DOWNLOAD TASK: " + task);
      }
    }
    return started;
  }
}
