package com.mirabex.tunekast3.modules;

/**
 * Injected into screens for test hooks; the screens call nothing on it yet.
 */
public class TestingHelper {
}
