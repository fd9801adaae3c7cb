/*
 * Passes every response call on to the wrapped response while keeping a copy of the status text
 * and headers for the log. Header setters and adders fill two parallel lists that the recorder's
 * writeResponseHeaders later reads. Status methods overwrite one status string, and redirects to
 * error.html mark the recorder for review. The inner stream wrapper starts with no target and gets
 * the real servlet stream on the first getOutputStream call. On its first write, print, flush or
 * close it logs the status and headers once, then copies each value into the recorder before
 * sending it on.
 */
package com.solrilio.serverextensions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Обертка ответ 
 *
 */

public class LogResponseWrapper extends HttpServletResponseWrapper {

  /**
   * Записывает данные запроса
   *
   */
  private LogRequestResponseRecorder recorder; 
  /**
   * Обертка записываемого потока
   *
   */
  private ServletOutputStreamWrapper outputStream; 
  /**
   * кода состояния ответа
   *
   */
  private String statusLine = "";  
  /**
   * headerNames entry i and headerValues entry i describe one header; every method that adds to
   * one list adds to the other, so the indexes stay paired.
   */
  private Vector headerNames = new Vector();
  private Vector headerValues = new Vector();

  /**
   * Конструктор. 
   *
   */
  public LogResponseWrapper(HttpServletResponse response, LogRequestResponseRecorder recorder) throws IOException {
      super(response);

      this.recorder = recorder;
      // поток ответа берется при первом использовании, чтобы страница могла взять вместо него writer
      this.outputStream = new ServletOutputStreamWrapper(null, this.recorder, this);
  }

  /**
   * Аддитивное заголовка ответа 
   *
   */
  public void addIntHeader(String name, int value) {
    this.headerNames.add(name);
    this.headerValues.add(Integer.toString(value));
    super.addIntHeader(name, value);
  }

  /**
   * Аддитивное заголовка ответа 
   *
   */
  public void addDateHeader(String name, long value) {
    this.headerNames.add(name);
    // The logged text is SimpleDateFormat's locale-dependent default rendering of the millisecond
    // value.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
    this.headerValues.add(simpleDateFormat.format(new Date(value)));
    super.addDateHeader(name, value);
  }

  /**
   * Аддитивное заголовка ответа 
   *
   */
  public void addHeader(String name, String value) {
    this.headerNames.add(name);
    this.headerValues.add(value);
    super.addHeader(name, value);
  }
  
  /**
   * Устанавливает заголовок 
   *
   */
  public void setHeader(String name, String value) {
    // Set methods go through setHeaderInternal, so setting a header again replaces its logged
    // value instead of adding a second line.
    setHeaderInternal(name, value);
    super.setHeader(name, value);
  }

  /**
   * Устанавливает дату заголовка 
   *
   */
  public void setDateHeader(String name, long value) {
    setHeaderInternal(name, new SimpleDateFormat().format(new Date(value)));
    super.setDateHeader(name, value);
  }
  /**
   * Устанавливает Int заголовок
   *
   */
  public void setIntHeader(String name, int value) {
    setHeaderInternal(name, Integer.toString(value));
    super.setIntHeader(name, value);
  }

  /**
   * Устанавливаает длину содержимого. 
   *
   */
  public void setContentLength(int len) {
    setHeaderInternal("Content-Length", Integer.toString(len));
    super.setContentLength(len);
  }

  /**
   * Устанавливает тип содержимого.
   *
   */
  public void setContentType(String type) {
    setHeaderInternal("Content-Type", type);
    super.setContentType(type);
  }

  /**
   * Аддитивное куки
   *
   */
  public void addCookie(Cookie cookie) {
    this.headerNames.add("Set-cookie");
    // Only name=value is logged, under the header name Set-cookie; path, domain, max-age and other
    // cookie attributes are left out.
    this.headerValues.add(cookie.getName() + "=" + cookie.getValue());
    recorder.setCookie(true); 
    super.addCookie(cookie);
  }

   /**
   * Устанавливает код ответа
   *
   */
  public void setStatus(int sc) {
    // Each status call overwrites statusLine, so only the last one is logged; setStatus(404) then
    // sendError(500, "x") logs Error 500 x.
    this.statusLine = Integer.toString(sc);
    super.setStatus(sc);
  }

  /**
   * Устанавливает код ответа
   *
   */
  public void setStatus(int sc, String message) {
    this.statusLine = Integer.toString(sc) + " " + message;
    super.setStatus(sc, message);
  }

  /**
   * Посылает запрос ошибки
   *
   */
  public void sendError(int sc) throws IOException {
    this.statusLine = "Error " + Integer.toString(sc);
    super.sendError(sc);
  }

  /**
   * Посылает запрос ошибки
   *
   */
  public void sendError(int sc, String msg) throws IOException {
      this.statusLine = "Error " + Integer.toString(sc) + " " + msg;
      super.sendError(sc, msg);
  }

  /**
   * Посылает запрос перенаправления
   *
   */
  public void sendRedirect(String location) throws IOException {

      this.statusLine = "Redirect " + location;

      // The match is a plain suffix test: /error.html?code=1 does not end with error.html and is
      // not flagged.
      if (location.endsWith("error.html")) {
        this.recorder.setNeedReview(true);
      }
      
      super.sendRedirect(location);
  }

  /**<br> *************************** методы   *************************** */
  
  /**
   * Возвращает поток вывода
   *
   */
  public ServletOutputStream getOutputStream() throws IOException  {
    // The real stream is requested only on the first call; later calls return the same wrapper
    // without asking the wrapped response again.
    if (outputStream.stream == null)
      outputStream.stream = super.getOutputStream();
    return outputStream;
  }

  /**
   * Возвращает строку ответа
   *
   */
  public final String getStatusLine()
    {
      return statusLine;
    }

  /**
   * Возвращает заголовок ответа
   *
   */
  public final Vector getHeaderNames() {
    return headerNames;
  }

  /**
   * Возвращает значения заголовка ответа
   *
   */
  public final Vector getHeaderValues() {
    return headerValues;
  }

  /**
   * Вызываетс представителем ServletOutputStreamWrapper записывать заголовки до тo, как первый 
   * байт записывается в поток вывода.
   *
   */
  public final void checkWriteLogHeaders() {

    if (outputStream == null) {
      try {
        getOutputStream();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Delegating to the stream wrapper shares its headersLogged flag, so headers are logged at
    // most once, whichever path asks first.
    outputStream.checkWriteLogHeaders();
  }

  /**
   * Устанавливает заголовок
   *
   */
  private void setHeaderInternal(String name, String value) {
    // The name match is case-sensitive and stops at the first hit. addHeader("X","1"),
    // addHeader("X","2"), setHeader("X","3") leaves logged values 3 and 2, and content-type and
    // Content-Type stay separate entries.
    int headerIndex = -1;

    for (int iHeaders = 0; iHeaders < this.headerNames.size(); iHeaders++) {

      String headerName = (String) this.headerNames.elementAt(iHeaders);

      if (headerName.equals(name)) {
        headerIndex = iHeaders;
        break;
      }
    }

    if (headerIndex == -1) {
      this.headerNames.add(name);
      this.headerValues.add(value);
    } else {
      this.headerValues.set(headerIndex, value);
    }
  }

  /**
   * Класс обертка  выходящего потока
   *
   */
  class ServletOutputStreamWrapper extends ServletOutputStream {
 	 /**
 	  * Null until the outer getOutputStream assigns it; the outer class reaches this private field
 	  * directly.
 	  */
 	 private ServletOutputStream stream;
 	 private LogRequestResponseRecorder recorder;
 	 /**
 	  * Set on first output and never cleared, so headers changed after the first byte do not
 	  * appear in the log.
 	  */
 	 private boolean headersLogged;

	/**
	 * Писатель для ответа. 
	 *
	 */
 	 private LogResponseWrapper response;

 	 /**
 	 * Конструктор 
 	 *
 	 */
 	 public ServletOutputStreamWrapper(ServletOutputStream stream, LogRequestResponseRecorder recorder, LogResponseWrapper response) {
 	     this.stream = stream;
 	     this.recorder = recorder;
 	     this.headersLogged = false;
       
 	     this.response = response;
 	 }

 	 public final void checkWriteLogHeaders()
      {
        if (!headersLogged) {
          headersLogged = true;
          recorder.writeResponseHeaders(response);
        }
      }

	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(boolean value) throws IOException {
 	     // Logging headers before the value keeps the header block ahead of the body text in the
 	     // recorder's buffer.
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(char value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(double value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(float value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(int value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(long value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void print(String value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     stream.print(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println() throws IOException {
 	     checkWriteLogHeaders();
 	     // The recorder ends the line with the system line separator, which may differ from the
 	     // line ending the servlet stream writes.
 	     recorder.writeln();
 	     stream.println();
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(boolean value) throws IOException {
          checkWriteLogHeaders();
          recorder.write(value);
          recorder.writeln();
          stream.println(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(char value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     recorder.writeln();
 	     stream.println(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(double value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     recorder.writeln();
 	     stream.println(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(float value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     recorder.writeln();
 	     stream.println(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(int value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     recorder.writeln();
 	     stream.println(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(long value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     recorder.writeln();
 	     stream.println(value);
 	}

 	/**
 	 * Печатает значения 
 	 *
 	 */
 	public void println(String value) throws IOException {
 	     checkWriteLogHeaders();
 	     recorder.write(value);
 	     recorder.writeln();
 	     stream.println(value);
 	}

 	/**
 	 * Закрывает поток 
 	 *
 	 */
 	public void close() throws IOException {
 	    // Headers are logged even if nothing was written, so a response with an empty body still
 	    // gets its header block.
 	    checkWriteLogHeaders();
 		stream.close();
 	}

 	/**
 	 * Очищает поток вывода 
 	 *
 	 */
	public void flush() throws IOException {
 	    checkWriteLogHeaders();
 		stream.flush();
 	}

	/**
 	 * Записывает байтовый массив 
 	 *
 	 */
 	public void write(byte[] b) throws java.io.IOException {
	    // The recorder's byte overloads flush pending text first, so the logged bytes keep their
	    // order after any printed text.
	    checkWriteLogHeaders();
	    recorder.write(b);
 		stream.write(b); 	
 	}

 	
 	/**
 	 * Записывает байтовый массив 
 	 *
 	 */
	public void write(byte[] b,	int off,int len) throws java.io.IOException {
	    checkWriteLogHeaders();
 	    recorder.write(b, off, len);
 		stream.write(b, off, len);
 	}
 	
 	/**
 	 * Записывает байт 
 	 *
 	 */
 	public void write(int b) throws java.io.IOException {
        checkWriteLogHeaders();
        // The cast keeps the low 8 bits, as OutputStream.write(int) does; 300 is logged as byte
        // 44.
        recorder.write((byte) b);
 		stream.write(b);
 	}
 }
}
