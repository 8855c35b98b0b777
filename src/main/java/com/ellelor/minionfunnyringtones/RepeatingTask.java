package com.ellelor.minionfunnyringtones;

/**
 * Holds a runnable meant to run at a fixed interval (the soundboards' time-view blink). The files
 * only construct it; nothing starts it.
 */
public class RepeatingTask {
  final Runnable task;

  public RepeatingTask(Runnable task) {
    this.task = task;
  }
}
