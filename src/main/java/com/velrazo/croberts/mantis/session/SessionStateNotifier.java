/*
 * Fans start, score and end events out to the listeners of one lazily created instance, calling
 * each listener in list order. No registration method is declared here, so listeners only get in
 * through this class's own code.
 */
package com.velrazo.croberts.mantis.session;

import java.util.ArrayList;

public class SessionStateNotifier {

  private static SessionStateNotifier instance;
  private ArrayList<StateListener> listeners = new ArrayList<>();

  public static SessionStateNotifier getInstance() {
    if (instance == null) {
      instance = new SessionStateNotifier();
    }
    return instance;
  }

  public void notifyScore(int score) {
    for (StateListener listener : listeners) {
      listener.onScore(score);
    }
  }

  public void notifyStart() {
    for (StateListener listener : listeners) {
      listener.onStart();
    }
  }

  public void notifyEnd() {
    for (StateListener listener : listeners) {
      listener.onEnd();
    }
  }

  public interface StateListener {
    public void onStart();

    public void onScore(int score);

    public void onEnd();
  }
}
