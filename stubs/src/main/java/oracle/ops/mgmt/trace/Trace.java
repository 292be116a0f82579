package oracle.ops.mgmt.trace;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Stand-in for the cluster ware's Trace: once enabled, the cluster stand-in writes what it does
 * to the file given, a line each. The stand-in has one trace level, so enableDebugTracing and
 * traceEnabled(true) both turn it on.
 */
public class Trace
{
  private static String s_file = null;
  private static boolean s_enabled = false;

  public static void enableDebugTracing()
  {
    s_enabled = true;
  }

  /** Appends the trace to the file from now on */
  public static void enableLogging(String file)
  {
    s_file = file;
  }

  public static void traceEnabled(boolean enabled)
  {
    s_enabled = enabled;
  }

  /**
   * Writes a line to the trace file, when tracing is on and a file is given (used by the
   * stand-in itself).
   */
  public static synchronized void out(String message)
  {
    if (!s_enabled || s_file == null)
    {
      return;
    }
    try (PrintWriter out = new PrintWriter(new FileWriter(s_file, true)))
    {
      out.println(new Date() + " " + message);
    }
    catch (IOException e)
    {
      // A trace that cannot be written is lost; the operation goes on.
    }
  }
}
