/*
 * Interface for stepping through items, with begin, next and end steps and sort settings.
 */
package com.pelvalin.newadi;

public interface Sequencer {
  void begin() throws ResourceException;
  void end() throws ResourceException;
  boolean next() throws ResourceException;
  void setSort(String sort);
  void setAscending(boolean ascending);
}
