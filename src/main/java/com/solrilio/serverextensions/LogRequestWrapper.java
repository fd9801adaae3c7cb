package com.solrilio.serverextensions;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Обертка входящего потока
 *
 */
public class LogRequestWrapper extends HttpServletRequestWrapper {

  /**
   * Записывает создаваемые данные  
   *
   */
  private LogRequestResponseRecorder recorder;

  /**
   * Конструктор
   *
   */
  public LogRequestWrapper(HttpServletRequest request, LogRequestResponseRecorder recorder) {
      super(request);

      this.recorder = recorder;
  }

  /**
   * Возвращает входной поток
   *
   */
  public ServletInputStream getInputStream() throws IOException  {
      // Each call wraps the container stream anew, but every wrapper feeds the same recorder, so
      // bytes are recorded once, in the order they are consumed, whichever wrapper reads them.
      return new ServletInputStreamWrapper(super.getInputStream(), this.recorder);
  }

  /**
   * Класс обертка входного потока. 
   *
   */
  class ServletInputStreamWrapper extends ServletInputStream { 	

	private ServletInputStream stream;
	private LogRequestResponseRecorder recorder;

	/**
	 *  Конструктор 
 	 *
 	 */
	public ServletInputStreamWrapper(ServletInputStream stream, LogRequestResponseRecorder recorder){
	  this.stream = stream;
	  this.recorder = recorder;
	}

	/**
	 * Возвращает строку ввода  
	 *
	 */
	public int readLine(byte[] b, int off, int len) throws IOException {
	  int value = stream.readLine(b, off, len);
	  // Only bytes actually delivered are recorded, starting at off. A return of 0 or -1 (end of
	  // stream) records nothing.
	  if (value > 0)
  	    recorder.write(b, off, value);
	  return value;
	}

	/**
	 * Возвращает число байт, доступных для чтения без блокировки. 
	 *
	 */
  	public int available() throws IOException {
      return stream.available();
  	}

	/**
 	 * Закрывает входной поток и освобожает все системные ресурсы. 
	 *
	 */
  	public void close() throws IOException {
      stream.close();
    }

	/**
	 * Помечает текущую позицию в потоке(только по определению.) 
	 *
	 */
	public void mark(int readlimit) {
      stream.mark(readlimit);  	
	}

	/**
	 * Проверяет поддерживает ли потока mark. 
	 *
	 */
	public boolean markSupported() {
      return stream.markSupported();
	}

	/**
	 * Считывает следующий байт данных 
	 *
	 */
	public int read() throws IOException {
  	  int value = stream.read(); 	
  	  // -1 means end of stream and is not data. Any other value is 0..255 and is narrowed to one
  	  // byte for the recorder.
  	  if (value != -1)
        recorder.write((byte) value); 	
  	  return value;
  	}

	/**
	 * Считывает некоторое число байтов. 
	 *
	 */
  	public int read(byte[] b) throws IOException {
      int value = stream.read(b);
      if (value > 0)
        recorder.write(b, 0, value);
      return value; 
  	}

	/**
	 * Считывает некоторое число байт и сохраняет в байтовый массив. 
	 *
	 */
  	public int read(byte[] b, int off, int len) throws IOException {
      int value = stream.read(b, off, len);
      if (value > 0)
        recorder.write(b, off, value);
      return value;
  	}

	/**
	 * Перемещает входной поток в позицию, которая была перед последним вызовом метода mark.
	 *
	 */
  	public void reset()	 throws IOException {
      // Bytes read again after a reset are passed to the recorder a second time.
      stream.reset();
  	}

	/**
	 * Пропускает некоторое число байт 
	 *
	 */
  	public long skip(long n) throws IOException {
      // Skipped bytes never reach the recorder, so the recorded body can be shorter than the body
      // the client sent.
      return	stream.skip(n); 	
  	}

 } 

}
