package oracle.sysman.emcp.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copies everything a reader gives to a writer until the end of the input, on its own thread;
 * used to drain the output streams of a child process. The writer is flushed, not closed.
 */
public class StreamPipeThread extends Thread
{
  private static Logger m_logger = EMCALogManager.getLogger();

  private Reader m_in;
  private Writer m_out;

  public StreamPipeThread(Reader in, Writer out)
  {
    m_in = in;
    m_out = out;
  }

  public void run()
  {
    char[] buf = new char[4096];
    int n;
    try
    {
      while ((n = m_in.read(buf)) != -1)
      {
        m_out.write(buf, 0, n);
      }
      m_out.flush();
    }
    catch (IOException e)
    {
      m_logger.log(Level.CONFIG, "Error copying a stream", e);
    }
    finally
    {
      try
      {
        m_in.close();
      }
      catch (IOException e)
      {
        // ignore
      }
    }
  }
}
