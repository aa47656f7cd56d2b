// Stand-in for React Native's EventDispatcher; the app only keeps a reference to it.
package com.facebook.react.uimanager.events;

/**
 * Empty here, while React Native's EventDispatcher has dispatchEvent for sending view events.
 */
public class EventDispatcher {
}
