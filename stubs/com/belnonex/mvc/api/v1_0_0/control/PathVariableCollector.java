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
   * The value of the first template, in the map's order, that matches the path segment by segment;
   * its variables are kept.
   */
  public <T> T collect(Map<String, T> templates, String path) {
    String[] actual = path.split("/", -1);
    for (Map.Entry<String, T> entry : templates.entrySet()) {
      String[] expected = entry.getKey().split("/", -1);
      Map<String, String> found = new HashMap<String, String>();
      boolean match = expected.length == actual.length;
      for (int i = 0; match && i < expected.length; i++) {
        if (expected[i].startsWith("{") && expected[i].endsWith("}")) {
          found.put(expected[i].substring(1, expected[i].length() - 1), actual[i]);
        }
        else {
          match = expected[i].equals(actual[i]);
        }
      }
      if (match) {
        variables.putAll(found);
        return entry.getValue();
      }
    }
    return null;
  }
}
