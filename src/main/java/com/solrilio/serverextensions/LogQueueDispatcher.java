package com.solrilio.serverextensions;

/**
 * Потоковый воркер, который отсылает данные данные на обработку. Сообщения логгируются в файлы
 * и возвращаются в пул. Эта деятельность выполняется в отдельном потоке для того, чтобы не
 * тормозить веб приложение при файловых операциях.
 *
 */

public class LogQueueDispatcher {

  /** Признак запущенности потока */
  private static volatile boolean started = false;
  
  /** Поток */
  private static Thread dispatchThread = null;

  /**
   * Возвращает признак запущенности воркер потока.
   *
   */
  public static final synchronized boolean getStarted() {
      // Synchronized on the class, so it reads the flag under the same lock that start and stop
      // hold.
      return started;
  }

  /**
   * Запускает воркер поток для диспетчеризации сообщений в очереди.
  */
  public static final synchronized void start() {

    if (!started) {

      // Set before the thread starts so the run loop finds it true on its first check.
      started = true;

      dispatchThread = new Thread(new Dispatcher());
      // A daemon thread does not keep the JVM alive at shutdown.
      dispatchThread.setDaemon(true);
      dispatchThread.start();
    }
  }

  /**
   * Останавливает воркер поток.
  */
  public static final synchronized void stop() {

    if (started) {
      if (dispatchThread != null)
        dispatchThread.interrupt();

      try {
        // Waits at most 5 seconds, one sleep period of the dispatcher.
        dispatchThread.join(5000);
      } catch (InterruptedException e) {
      } // ignore

      dispatchThread = null;

      started = false;
    }
  }

  /**
   * диспетчер. Посылает данные в логгер, затем возвращает в пул.
  */
  public static class Dispatcher implements Runnable {

    public Dispatcher() {
    }

    public void run() {

      while (started) {

        // подождать 5 секунд

        try {
          // An interrupt from stop ends the sleep early, and the queue is drained at once.
          Thread.sleep(5000);
        } catch (InterruptedException e) {}

        // отправить набранные данные логгеру

        LogRequestResponseRecorder lrr = null;

        // The catch keeps the thread alive after a failed save.
        try {

          // Drains the whole queue per wake-up; null means the queue is empty.
          while ((lrr = LogQueue.dequeue()) != null) {

            // записать в файл
            LogFilesController.save(lrr);

            // вернуть в пул
            LogRecorderPool.addRecorder(lrr);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // повтор

      } // while
    }
  }
}
