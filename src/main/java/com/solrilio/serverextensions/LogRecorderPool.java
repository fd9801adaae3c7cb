package com.solrilio.serverextensions;

import java.util.Vector;

/**
 * Пул для повторного использования объектов LogRequestResponseRecorder.
 *
 */



public class LogRecorderPool {

  private static Vector pool = new Vector();
  /**
   * At most 20 recorders are kept; extra returned ones are left to the garbage collector.
   */
  private static final int POOL_VOLUME = 20;

  /**
   * Возвращает объект LogRequestResponseRecorder из пула. Если нет объектов в пуле  - создает
   * новый.
   *
   */
  public static final LogRequestResponseRecorder getRecorder() {
      LogRequestResponseRecorder lrr = null;

      // The check and the removal must happen under one lock so two callers cannot take the same
      // element.
      synchronized (pool) {
          if (pool.size() > 0) {
              lrr = (LogRequestResponseRecorder) pool.elementAt(0);
              pool.removeElementAt(0);
          }
      }

      if (lrr == null)
        lrr = new LogRequestResponseRecorder();

      return lrr;
  }

  /**
   * Возвращает объект LogRequestResponseRecorder в пул.
   *
   */
  public static final void addRecorder(LogRequestResponseRecorder lrr) {
      // Cleared before pooling so the next caller gets an empty recorder.
      lrr.clear();

      synchronized (pool) {
          if (pool.size() < POOL_VOLUME)
            pool.add(lrr);
      }
  }
}
