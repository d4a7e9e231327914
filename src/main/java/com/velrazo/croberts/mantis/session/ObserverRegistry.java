/*
 * Holds one shared, lazily created list of Observer objects; addObserver appends without checking
 * for duplicates.
 */
package com.velrazo.croberts.mantis.session;

import java.util.ArrayList;

public class ObserverRegistry {

    private static ObserverRegistry instance;
    private ArrayList<Observer> observers = new ArrayList<>();

    public static ObserverRegistry getInstance() {
        if (instance == null) {
            instance = new ObserverRegistry();
        }
        return instance;
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public interface Observer {

    }
}
