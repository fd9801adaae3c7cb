/*
 * Writes one log entry for each session creation and destruction, each in a pooled recorder that
 * the finally block hands to LogQueue even when writing throws.
 */
package com.solrilio.serverextensions;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Обработчик событий начала и конца сессий.
 *
 */

public class LogSessionListener implements HttpSessionListener {

  /**
   * Обрабатывает событие создания новой сессии
   *
   */
  public void sessionCreated(HttpSessionEvent evt) {

    // возьмем из пула
    LogRequestResponseRecorder recorder = LogRecorderPool.getRecorder();

    try {
      // web_session fills the address and user fields, since a session event carries no request.
      recorder.setRemoteAddress("web_session");
      recorder.setUser("web_session");
      recorder.writeSessionCreated(evt.getSession().getId());
    } catch (Exception e) {
      recorder.writeException(e);
    } finally {
      LogQueue.enqueue(recorder);
    }
  }

  /**
   * Обрабатывает событие уничтожения сессии
   *
   */
  public void sessionDestroyed(HttpSessionEvent evt) {

    // возьмем из пула
    LogRequestResponseRecorder recorder = LogRecorderPool.getRecorder();

    try {
      recorder.setRemoteAddress("web_session");
      recorder.setUser("web_session");
      String id = evt.getSession().getId();
      recorder.writeSessionDestroyed(id);
      // Removes the id from the recorder's static large-session table.
      LogRequestResponseRecorder.notifyDestroySession(id);
    } catch (Exception e) {
      recorder.writeException(e);
    } finally {
      LogQueue.enqueue(recorder);
    }
  }
}
