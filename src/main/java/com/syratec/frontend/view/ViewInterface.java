package com.syratec.frontend.view;

/**
 * Marker interface implemented by the view objects.
 */
public interface ViewInterface {

}
