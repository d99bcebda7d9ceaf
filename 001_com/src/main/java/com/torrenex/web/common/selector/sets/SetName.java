/*
 * Bean holding a set's name, empty at first; NAME is its property key.
 */
package com.torrenex.web.common.selector.sets;

public class SetName {
  private String name = "";
  public static final String NAME = "name";
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
