package wsd.common.base.invoker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class InvokerUti {

  // Base URL of the server (ends with '/'): the system property wsd.common.base.server, else the
  // app's server setting wsd.card.server.
  public static String ROOT_URL = System.getProperty("wsd.common.base.server",
      System.getProperty("wsd.card.server", "http://127.0.0.1:8000/"));

  // ROOT_URL + fun, with the parameters (if any) as a url-encoded query
  public static String getRequestURL(String fun, Map<String, String> paras) {
    StringBuilder sb = new StringBuilder(ROOT_URL).append(fun);
    if (paras != null && paras.size() > 0) {
      char sep = '?';
      for (Map.Entry<String, String> entry : paras.entrySet()) {
        sb.append(sep).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        sep = '&';
      }
    }
    return sb.toString();
  }

  private static String encode(String str) {
    try {
      return URLEncoder.encode(str == null ? "" : str, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return str;
    }
  }
}
