// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.control;

import java.util.HashMap;
import java.util.Map;

public class PathVariableCollector {

  private Map<String, String> variables = new HashMap<String, String>();

  public String get(String name) {
    return variables.get(name);
  }

  /**
   * Matches the template against the path segment by segment; on a match, keeps the variables.
   */
  public boolean collect(String template, String path) {
    String[] expected = template.split("/", -1);
    String[] actual = path.split("/", -1);
    if (expected.length != actual.length) {
      return false;
    }
    Map<String, String> found = new HashMap<String, String>();
    for (int i = 0; i < expected.length; i++) {
      if (expected[i].startsWith("{") && expected[i].endsWith("}")) {
        found.put(expected[i].substring(1, expected[i].length() - 1), actual[i]);
      }
      else if (!expected[i].equals(actual[i])) {
        return false;
      }
    }
    variables.putAll(found);
    return true;
  }
}
