package com.pelvalin.newadi;

/**
 * IdAllocator that returns IDs which identify the items in ascending order.
 */
public class BasicIdAllocator implements IdAllocator {

  private int counter = 0;
  
  /**
   * Raises the counter to 'value' if it is lower.
   */
  public void updateId(int value) {

    if (counter < value) {
      counter = value;
    }
  }
  
  
  /**
   * Returns the next ID.
   */
  public int allocateId() {

    // Pre-increment: the first ID is 1, and after updateId(41) the next is 42.
    return ++counter;
  }
  

}
