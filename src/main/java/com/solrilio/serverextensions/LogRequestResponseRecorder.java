/*
 * Builds one log entry for a request, a response or a lifecycle event in an in-memory byte buffer.
 * Text goes in through a character writer and raw bytes go straight into the buffer. The
 * higher-level write methods build separator lines, timestamps, request and response headers,
 * session attributes and call stacks out of the primitive write and writeln overloads. Some steps
 * set needReview: a Location header ending in error.html or accessDenied.html, or a session first
 * seen with more than 30 attributes. writeToFile copies the bytes out, and clear empties the
 * buffer and flags so a pooled instance can be reused.
 */
package com.solrilio.serverextensions;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Записывает данные отладки и ошибок.
 *
 */



public class LogRequestResponseRecorder {

  /**<br> *************************** строки разделители   *************************** */


  // разделитель групп строк
  private static final String groupSeparationLine;
  // разделитель частей данных
  private static final String partSeparationLine;

  /** Системный разделитель строк */
  private static final String newLine = System.getProperty("line.separator");
  /**<br> *************************** переменные   *************************** */
  
  /** Форматированное время */
  private SimpleDateFormat simpleDateFormat; 

  /** Записываемые данные */
  private ByteArrayOutputStream buffer;

  /** записываемые данные */
  private OutputStreamWriter bufferWriter;

  /** Удаленный адрес  и пользовательские переменные сессии для использования в файловых  записях */
  private String remoteAddress = "";
  /**
   * clear does not touch remoteAddress or user, so a reused instance keeps the previous values
   * until the setters run again.
   */
  private String user = "";

  /** признак необходимости пометки для просмотра */
  private boolean needReview;
  /** Признак печати cookie */
  private boolean cookie;

  /** известные большие сессии (о которых уже писали) */
  private static Hashtable largeSessions = new Hashtable();

  /**<br> *************************** конструкторы   *************************** */  
  
  /**
   * Конструктор
   *
   */
  public LogRequestResponseRecorder() {
    // hh with a gives a 12-hour clock and an AM/PM marker, so 14:05:09 prints as 02:05:09 PM. Each
    // instance owns its formatter because SimpleDateFormat is not thread-safe.
    simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");

    buffer = new ByteArrayOutputStream();
    // Text is encoded in the platform default charset and reaches buffer only when flushed; raw
    // byte writes flush first so both kinds land in call order.
    bufferWriter = new OutputStreamWriter(buffer);
    
    cookie = false;
  }

  /** Очистить данные перед повторным использованием */
  public void clear() {
    // The new writer is made before reset so characters still pending in the old writer's encoder
    // are dropped rather than flushed later into the emptied buffer.
    bufferWriter = new OutputStreamWriter(buffer);
    buffer.reset();
    needReview = false;
    cookie = false;
    
  }
  
  /**
   * Возвращает количество записанных байт
   *
   */
  public int getLength() {
      // The flush makes pending characters count; without it the size would lag behind the text
      // already written.
      try {
        bufferWriter.flush();
      } catch (IOException e) {
        e.printStackTrace();
      } // ignore

      return buffer.size();
  }
  
  /**
   * Возвращает удаленный адрес
   *
   */
  public String getRemoteAddress() {
      return remoteAddress;
  }

  /**
   * Устанавливает удаленный адрес (переменная "класса")
   *
   */
  public void setRemoteAddress(String s) {
    remoteAddress = s;
  }

  /**
   * Возвращает удаленного пользователя
   *
   */
  public String getUser() {
    return user;
  }

  /**
   * Устанавливает удаленного пользователя. Это переменная "класса", используемая для логгинга во
   * внешний файл.
   *
   */
  public void setUser(String s) {
    user = s;
  }

  /**
   * Возвращает признак необходимости просмотра
   *
   */
  public boolean getNeedReview() {
    return needReview;
  }

  /**
   * Устанавливает признак необходимости пометки для просмотра
   *
   */
  public void setNeedReview(boolean b) {
    needReview = b;
  }

  /**
   * Возвращает присутствие cookie
   *
   */
  public boolean getCookie() {
      return cookie;
  }

  /**
   * Устанавливает признак наличия cookie
   *
   */
  public void setCookie(boolean cookie) {
      this.cookie = cookie;
  }
  
  /**
   * Записывает данные сессии в новой строке.
   *
   */
  public void writeNeedReviewData(HttpSession session) {
    writeln();
    write(groupSeparationLine);
    writeln();
    write("Previous request/response pair was market to review.");
    writeln();
    writeSessionData(session);
  }

  /**
   * Записывает, что сессия невалидна и включает заголовки запроса.
   *
   */
  public void writeSessionInvalid(HttpServletRequest req) {
    // This entry starts with no leading writeln, and the request header block sits between the
    // date and the message.
    write(groupSeparationLine);
    writeln();
    write("Date: ");
    write(simpleDateFormat.format(new java.util.Date()));
    writeln();
    writeRequestHeaders(req);
    writeln();
    write("Invalid Session cookie!");
    writeln();
  }

  public void writeSessionChanged(String oldSessionID, String sessionID) {
    writeln();
    write(">>> Session id changed!!!!! OldId: " + oldSessionID + ", NewId: " + sessionID);
    writeln();
  }
  
  /**
   * Записывается исключение
   *
   */
  public void writeException(Exception e) {
    StringWriter stringWriter = new StringWriter();
    PrintWriter writer = new PrintWriter(stringWriter);
    e.printStackTrace(writer);
    writer.close();

    write("An exception was thrown: ");
    // trim drops the trailing line separator of the trace, so the writeln below ends the entry
    // with exactly one.
    write(stringWriter.toString().trim());
    writeln();
  }

  /**
   * Записывает, что приложение было запущено.
   *
   */
  public void writeAppStarted() {
    write(partSeparationLine);
    writeln();
    write("Application started");
    writeln();
    write("Date: ");
    write(simpleDateFormat.format(new java.util.Date()));
    writeln();
    writeStackTrace();
  }

  /**
   * Записывает, что приложение остановилось
   *
   */
  public void writeAppStopped() {
    write(partSeparationLine);
    writeln();
    write("Application stopped");
    writeln();
    write("Date: ");
    write(simpleDateFormat.format(new java.util.Date()));
    writeln();
    writeStackTrace();
  }

  /**
   * Записывает, что создана сессия.
   *
   */
  public void writeSessionCreated(String id) {
    write(partSeparationLine);
    writeln();
    write("Session created: ");
    write(id);
    writeln();
    write("Date: ");
    write(simpleDateFormat.format(new java.util.Date()));
    writeln();
    writeStackTrace();
  }

  /**
   * Записывает, что сессия уничтожена, включая стэк вызовов.
   *
   */
  public void writeSessionDestroyed(String id) {
    write(partSeparationLine);
    writeln();
    write("Session destroyed: ");
    write(id);
    writeln();
    write("Date: ");
    write(simpleDateFormat.format(new java.util.Date()));
    writeln();
    writeStackTrace();
  }

  /**
   * Записывает короткую информацию о запросе
   *
   */
  public void writeShortInfo(HttpSession session, HttpServletRequest req) {
    writeln();
    write(groupSeparationLine);
    writeln();
    write(simpleDateFormat.format(new java.util.Date()));
    write(" - ");
    write(req.getMethod());
    write(' ');
    write(req.getRequestURI());
    String query = req.getQueryString();
    // An empty query string is skipped here, while writeRequestHeaders still writes '?' for it.
    if (query != null && !query.equals("")) {
      write('?');
      write(query);
    }
    // The entry ends with no line break, so whatever is written next continues on this line.
    write(" (SessesionId=" + session.getId() + ")");
  }

  /**
   *  Записывает короткий комментарий и состояние сессии.  
   *
   */
  public void writeProlog(HttpSession session, HttpServletRequest req) {

    writeln();
    write(groupSeparationLine);
    writeln();
    write("User: ");
    write(user);
    write(" (remote port: " + Integer.toString(req.getRemotePort()) + ")");
    writeln();
    write("Date: ");
    write(simpleDateFormat.format(new java.util.Date()));
    writeln();
    writeSessionData(session);
  }

  /**
   * Записывает значения заголовков HTTP-запроса, включая запрос URL в первой строке.
   *
   */
  public void writeRequestHeaders(HttpServletRequest req) {

    write(partSeparationLine);
    writeln();

    write(req.getMethod());
    write(' ');
    write(req.getRequestURI());
    String query = req.getQueryString();
    // Only null is tested, so an empty query still adds a trailing '?' to the URL line.
    if (query != null) {
      write('?');
      write(query);
    }

    writeln();

    for (Enumeration eRequestHeaderNames = req.getHeaderNames(); eRequestHeaderNames.hasMoreElements();) {

      String requestHeaderName = (String) eRequestHeaderNames.nextElement();
      write(requestHeaderName);
      write(": ");
      // getHeader yields only the first value of a header sent several times.
      write(req.getHeader(requestHeaderName));
      writeln();
    }

    // The blank line closes the header block, so request body bytes copied in by the request
    // wrapper start on their own line.
    writeln();
  }

  /**
   * Записывает значения HTTP-ответа.
   *
   */
  public void writeResponseHeaders(LogResponseWrapper res) {

    writeln();
    write(partSeparationLine);
    writeln();

    String statusLine = res.getStatusLine();
    // An empty status line means no setStatus, sendError or sendRedirect reached the wrapper, so
    // the servlet default 200 is logged.
    if (statusLine.length() == 0) {
      write("200 OK");
    } else {
      write(statusLine);
    }

    writeln();

    Vector headerNames = res.getHeaderNames();
    Vector headerValues = res.getHeaderValues();

    // The two vectors are parallel: entry i of one pairs with entry i of the other.
    for (int iHeaders = 0; iHeaders < headerNames.size(); iHeaders++) {

      String headerName = (String) headerNames.elementAt(iHeaders);
      String headerValue = (String) headerValues.elementAt(iHeaders);

      write(headerName);
      write(": ");
      write(headerValue);
      writeln();

      if (headerName.equalsIgnoreCase("Location") && (headerValue.endsWith("error.html") || headerValue.endsWith("accessDenied.html"))) {
        setNeedReview(true);
      }
    }

    writeln();
  }

  /**
   * Записывает данные буфера в поток
   *
   */
  public void writeToFile(FileOutputStream out) {
    try {
      // The flush pushes pending text into buffer first. The buffer is not reset here, so a second
      // call writes the same bytes again. IOException from the file is swallowed.
      bufferWriter.flush();
      out.write(buffer.toByteArray());
    } catch (IOException e) {}; // ignore
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(boolean value) {
    try {
      bufferWriter.write(value ? "true" : "false");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(char value) {
    try {
      bufferWriter.write(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(int value) {
    try {
      bufferWriter.write(Integer.toString(value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Данные в буфер
   *
   */
  public void write(long value) {
    try {
      bufferWriter.write(Long.toString(value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(float value) {
    try {
      bufferWriter.write(Float.toString(value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Данные в буфер
   *
   */
  public void write(double value) {
    try {
      bufferWriter.write(Double.toString(value));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(String value) {
    try {
      bufferWriter.write(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(byte value) {
    try {
      // The flush puts text written earlier ahead of this byte; write("A") then write((byte) 66)
      // yields bytes A then B.
      bufferWriter.flush();
      buffer.write(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(byte[] value) {
    try {
      bufferWriter.flush();
      buffer.write(value);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает данные в буфер
   *
   */
  public void write(byte[] value, int offset, int len) {
    try {
      bufferWriter.flush();
      buffer.write(value, offset, len);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывает новую строку
   *
   */
  public void writeln() {
    try {
      // The line.separator property gives CRLF on Windows and LF on Unix-like systems.
      bufferWriter.write(newLine);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Записывается Id и данные содержащиеся в сессии. Если сессия огромна (большой размер)  - пометка для просмотра.
   *
   */
  private void writeSessionData(HttpSession session) {
    int attributesCount = 0;

    write("Session (Id " + session.getId() + "):");
    writeln();

    try {
      // getAttributeNames and getAttribute throw IllegalStateException once the session is
      // invalidated; the catch writes a marker and keeps the attributes already listed.
      for (Enumeration eSessionAttributeNames = session.getAttributeNames(); eSessionAttributeNames.hasMoreElements();) {

        String attributeName = (String) eSessionAttributeNames.nextElement();

        write("    ");
        write(attributeName);
        write(" = ");

        Object attributeValue = session.getAttribute(attributeName);

        if (attributeValue == null) {
          write("(null)");
        } else if (attributeValue instanceof String) {
          // Only String values are printed; other objects show as (object), so their toString is
          // never called.
          write((String) attributeValue);
        } else {
          write("(object)");
        }

        writeln();

        attributesCount++;
      }
    } catch (java.lang.IllegalStateException e) {
      // эксепшен из-за закрытой сессии
      write("(IllegalStateException: " + e.getMessage() + ")");
      writeln();
      e.printStackTrace();
    }

    writeln();

    // With 31 attributes the first dump for a session id marks review and records the id. Later
    // dumps of that session add nothing, and exactly 30 never marks. Attributes listed before an
    // exception still count.
    if (attributesCount > 30) {
      synchronized (largeSessions) {
        if (!largeSessions.containsKey(session.getId())) {
          setNeedReview(true);
          largeSessions.put(session.getId(), "");
        }
      }
    }
  }

  /**
   * Сессия уничтожена
   *
   */
  public static void notifyDestroySession(String sessionID) {
    synchronized (largeSessions) {
      // Without this removal every large session id would stay in the static table for the life of
      // the class.
      largeSessions.remove(sessionID);
    }
  }

  /**
   * Записывает стэк вызовов в текущем потоке. 
   *
   */
  private void writeStackTrace() {
    // A new Exception, never thrown, captures the current thread's call stack.
    StringWriter stringWriter = new StringWriter();
    PrintWriter printWriter = new PrintWriter(stringWriter);
    (new Exception("Dummy exception to Stack trace exception")).printStackTrace(printWriter);
    printWriter.close();
    String stackTrace = stringWriter.toString().trim();
    // игнорировать exception название
    int firstNewLine = stackTrace.indexOf('\n');
    // The first line is the exception's own toString, cut off after the first '\n'; with CRLF the
    // '\r' stays on the removed line, and the frame lines keep their indentation.
    if (firstNewLine != -1)
      stackTrace = stackTrace.substring(firstNewLine + 1);
    // вывод
    write("Stack:");
    writeln();
    write(stackTrace);
    writeln();
  }

  /**
   *  Инициализирует строки разделители 
   *
   */
  static {
    StringBuffer groupSeparationLineBuffer = new StringBuffer();
    // Each separator is 79 copies of its character.
    for (int i = 0; i < 79; i++) {
      groupSeparationLineBuffer.append('*');
    }
    groupSeparationLine = groupSeparationLineBuffer.toString();

    StringBuffer partSeparationLineBuffer = new StringBuffer();
    for (int i = 0; i < 79; i++) {
      partSeparationLineBuffer.append('-');
    }
    partSeparationLine = partSeparationLineBuffer.toString();
  }
}
